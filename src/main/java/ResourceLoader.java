import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The pet and its record store. Each execute() is one step of the pet's life.
 */
public final class ResourceLoader implements BackgroundTask {

    /**
     * The dealer's items, in the order their counts are kept and saved.
     */
    public static final String[] ITEMS = {"cat shampoo", "skateboard", "toy mouse",
                                          "vegetable pie", "running shoes", "sports towel"};
    /**
     * One word per petState: 0 needy, 1 mashed, 2 paranoid, 3 losing it, 4 comedown, 5 content.
     */
    public static final String[] MOODS = {"Needy", "Mashed", "Paranoid", "Losing it",
                                          "Comedown", "Content"};

    public int petState = 5;
    // Drugs taken in all
    public int drugLevel = 0;
    public int money = 0;
    public String name = "";
    public int[] counts = new int[ITEMS.length];
    // The pet sleeps at every start; this is not saved.
    public boolean awake = false;
    private boolean stopped = false;
    private RecordStore store = null;
    private GameContext context = null;

    public ResourceLoader(GameContext context) {
        this.context = context;
    }

    public final void init() {
        try {
            this.store = RecordStore.openRecordStore("pet", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadCache() {
        try {
            if (this.store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
                this.name = in.readUTF();
                this.money = in.readInt();
                this.drugLevel = in.readInt();
                this.petState = in.readInt();
                for (int i = 0; i < this.counts.length; i++) {
                    this.counts[i] = in.readInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void saveAll() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.name);
            out.writeInt(this.money);
            out.writeInt(this.drugLevel);
            out.writeInt(this.petState);
            for (int i = 0; i < this.counts.length; i++) {
                out.writeInt(this.counts[i]);
            }
            byte[] data = bytes.toByteArray();
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void stopLoader() {
        this.stopped = true;
    }

    public final void closeLoader() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isAwake() {
        return this.awake;
    }

    public final boolean hasName() {
        return this.name.length() > 0;
    }

    public final int countOf(String item) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i].equals(item)) {
                return this.counts[i];
            }
        }
        return 0;
    }

    public final void recordScore(int score) {
        this.drugLevel += score;
        this.petState = 1;
    }

    public final void addMoney(int amount) {
        this.money += amount;
    }

    /**
     * Takes the price and adds one of the item, or returns false when the money is short.
     */
    public final boolean buy(String item, int price) {
        if (this.money < price) {
            return false;
        }
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i].equals(item)) {
                this.money -= price;
                this.counts[i]++;
                return true;
            }
        }
        return false;
    }

    /**
     * A sleeping pet wakes up; an awake one moves on: content becomes needy, mashed loses it,
     * losing it comes down, the comedown turns paranoid and paranoia makes it needy again.
     */
    public final synchronized void execute() {
        if (this.stopped) {
            return;
        }
        if (!this.awake) {
            this.awake = true;
        } else if (this.petState == 5 || this.petState == 2) {
            this.petState = 0;
        } else if (this.petState == 1) {
            this.petState = 3;
        } else if (this.petState == 3) {
            this.petState = 4;
        } else if (this.petState == 4) {
            this.petState = 2;
        }
        if (this.context.debug) {
            this.context.log("ResourceLoader.execute(): awake " + this.awake + ", petState " + this.petState, true);
        }
    }
}
