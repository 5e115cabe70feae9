/**
 * Holds one menu entry: its name, label, numeric id and enabled flag from the constructor, plus a
 * layout box and flags that setLayout fills in later, whose first argument is the height rather
 * than x.
 */
public final class MenuOption {
    public String name;
    public String label;
    public int id;
    public boolean enabled = false;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int flags = 0;

    public MenuOption(String name, String label, int id, boolean enabled) {
        this.name = name;
        this.label = label;
        this.id = id;
        this.enabled = enabled;
    }

    public final void setLayout(int height, int x, int y, int width, int flags) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }
}
