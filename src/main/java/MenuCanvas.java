/*
 * Shows a help screen: four topics in a centred list, with a box around the selected one. The
 * right key or FIRE sets textVisible, and paint then wraps the topic's help text into a panel over
 * the list until any key clears it. Each option's id picks its text from helpTexts. paint
 * recomputes every option's position on each call, and loadResources must run before paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Help: a list of topics; choosing one shows its text in the game panel.
 */
public final class MenuCanvas extends Canvas {

    private MobilePet midlet = null;
    private GameContext context = null;
    public BackgroundScene background = null;
    private Image titleImage = null;
    private Image panelImage = null;
    /**
     * Index into options; UP and DOWN wrap it between 0 and options.length - 1.
     */
    public int selectedIndex = 0;
    private boolean textVisible = false;
    /**
     * Each id here must be a valid index into helpTexts, where paint looks up the topic's text.
     */
    private MenuOption[] options = {new MenuOption("pet", "Your Pet", 0, true),
                                    new MenuOption("drugs", "Drugs", 1, true),
                                    new MenuOption("dealer", "Dealer", 2, true),
                                    new MenuOption("sms", "Communicate", 3, true)};
    /**
     * Indexed by each option's id.
     */
    private String[] helpTexts = {
        "Your drug addict is asleep when the game starts and wakes up while you watch him. "
        + "Name him in 'Show Pet'. His mood changes every 10 seconds while you watch.",
        "Each drug is a minigame that raises his drug level and pays money. He won't take "
        + "every drug when he is paranoid, on a comedown or losing it.",
        "The dealer sells items for 10 money each. A sports towel makes rolling a joint easier.",
        "Enter your phone number and your drug addict will send you an SMS about how he feels."};

    public MenuCanvas(MobilePet midlet, ResourceLoader loader, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.context = context;
    }

    public final void loadResources() {
        if (this.context.debug) {
            this.context.log("MenuCanvas.loadResources()", true);
        }
        this.titleImage = GameContext.loadImage("/help_title.png");
        this.panelImage = GameContext.loadImage("/game_panel.png");
    }

    public final void purgeResources() {
        this.titleImage = null;
        this.panelImage = null;
    }

    public final boolean isResourcesPurged() {
        // Both images are set and cleared together, so checking one is enough.
        return this.titleImage == null;
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            this.background.draw(g);
        }
        Image panel = this.context.backgroundImage;
        int y = (getHeight() - panel.getHeight()) / 2;
        g.drawImage(panel, (getWidth() - panel.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.titleImage, (getWidth() - this.titleImage.getWidth()) / 2,
                    Math.max(2, y - this.titleImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        y += 40;
        GameFont font = this.context.font;
        for (int i = 0; i < this.options.length; i++) {
            MenuOption option = this.options[i];
            int width = font.stringWidth(option.label);
            // Layout is redone on every paint from the current font and screen width, centring the
            // label; the x, y, width and height read back below are what the label and its box are
            // drawn from.
            option.setLayout(font.lineHeight, (getWidth() - width) / 2, y, width, 0);
            font.drawString(g, option.label, option.x, option.y);
            if (i == this.selectedIndex) {
                // The box reaches 4 pixels beyond the label on each side and 2 above and below.
                g.drawRect(option.x - 4, option.y - 2, option.width + 8, option.height + 4);
            }
            // The 8 pixels between rows leave room for the box around the selected one.
            y += font.lineHeight + 8;
        }
        if (this.textVisible) {
            g.drawImage(this.panelImage, (getWidth() - this.panelImage.getWidth()) / 2,
                        (getHeight() - this.panelImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // wrap breaks at spaces to 130 pixels and keeps the text's own line breaks, so "\n\n"
            // leaves one blank row before "Press Any Key"; splitting at "\n" turns the result back
            // into rows.
            String[] lines = StringUtils.split("\n", font.wrap(
                    this.helpTexts[this.options[this.selectedIndex].id] + "\n\nPress Any Key", 130));
            // Centres the block: 8 rows of a 16-pixel font on a 320-pixel screen start at (320 - 8
            // * 19) / 2 = 84.
            y = (getHeight() - lines.length * (font.lineHeight + 3)) / 2;
            for (int i = 0; i < lines.length; i++) {
                font.drawString(g, lines[i], (getWidth() - font.stringWidth(lines[i])) / 2, y);
                y += font.lineHeight + 3;
            }
        } else {
            this.context.drawLeftKey(g, this, "Back");
            this.context.drawRightKey(g, this, "Select");
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.textVisible) {
            // Any key only closes the text.
            this.textVisible = false;
        } else if (this.context.altKeys == false && keyCode == -6
                   || this.context.altKeys && (keyCode == -21 || keyCode == 21)) {
            this.midlet.openStats();
            return;
        } else if (this.context.altKeys == false && keyCode == -7
                   || this.context.altKeys && (keyCode == -22 || keyCode == 22)
                   || getGameAction(keyCode) == Canvas.FIRE) {
            // FIRE opens the text just as the right key does.
            this.textVisible = true;
        } else if (getGameAction(keyCode) == Canvas.UP) {
            // From 0, UP goes to options.length - 1, which is 3.
            this.selectedIndex = (this.selectedIndex == 0 ? this.options.length : this.selectedIndex) - 1;
        } else if (getGameAction(keyCode) == Canvas.DOWN) {
            // From 3, DOWN gives (3 + 1) % 4 = 0.
            this.selectedIndex = (this.selectedIndex + 1) % this.options.length;
        }
        repaint();
    }
}
