import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a round's images. Levels below 5 swap between two buffers; level 5 loads one final frame.
 */
public final class Table {
    public Deck deck;
    public boolean over;
    protected int offset;
    protected int stage;
    protected int level;
    protected IntValue playerCount;
    protected IntValue tableCount;
    protected IntValue pairCount;
    protected IntValue handType;
    protected IntValue bestType;
    protected int frame;
    protected int active;
    protected Image[] buffers;
    protected Image finalImage;
    protected boolean pending;
    private MainCanvas screen;

    public Table(MainCanvas link) {
        playerCount = new IntValue(0);
        tableCount = new IntValue(0);
        pairCount = new IntValue(0);
        handType = new IntValue(0);
        bestType = new IntValue(0);
        buffers = new Image[2];
        finalImage = null;
        screen = null;
        screen = link;
        deck = new Deck();
        offset = 0;
        stage = 0;
        level = 0;
        playerCount.value = 0;
        tableCount.value = 0;
        pairCount.value = 0;
        handType.value = 0;
        frame = 0;
        active = 0;
        // Fills the five counters. A pairCount of -1 is turned into 0 with handType 2.
        link.renderer.copyTo(MainCanvas.pendingAction, playerCount, tableCount, pairCount, bestType, handType);
        if (pairCount.value == -1) {
            pairCount.value = 0;
            handType.value = 2;
        }

        over = false;
        // pending keeps draw blank until the first frame loads.
        pending = true;
    }

    public final void releaseImages() {
        buffers[0] = null;
        buffers[1] = null;
        finalImage = null;
        System.gc();
    }

    final void loadNextImage() {
        if (level == 5) {
            // Both buffers are released before the final frame so their memory can be reclaimed
            // first.
            buffers[0] = null;
            buffers[1] = null;
            System.gc();
            Thread.yield();
            finalImage = SlotBank.loadFrame(MainCanvas.pendingAction, level);
        } else if (level < 5) {
            // load into the inactive buffer, then switch to it
            buffers[(active + 1) % 2] = null;
            // Nulling the slot before gc lets its old image be reclaimed before the new one loads.
            System.gc();
            buffers[(active + 1) % 2] = SlotBank.loadFrame(MainCanvas.pendingAction, level);
            // Both paths switch active to the buffer just loaded; the first load also clears
            // pending.
            if (pending) {
                active = (active + 1) % 2;
                pending = false;
                return;
            }

            active = (active + 1) % 2;
        }

    }

    final int getPlayerCount() {
        return playerCount.value;
    }

    final int getTableCount() {
        return tableCount.value;
    }

    final int getBestType() {
        return bestType.value;
    }

    final int getPairCount() {
        return pairCount.value;
    }

    final int getHandType() {
        return handType.value;
    }

    final void setOffset(int idx) {
        // Offsets outside -3..3 are ignored.
        if (idx <= 3 && idx >= -3) {
            offset = idx;
        } else {
            return;
        }
    }

    final String randomLabel() {
        int row;
        // -3..-1 map to rows 0..2 and 0..3 to rows 2..5, so -1 and 0 share row 2. Offset 3 picks
        // entries 204..228, all below 235.
        if (offset < 0) {
            row = offset + 3;
        } else {
            row = offset + 2;
        }

        return StringLoader.strings[84 + row * 24 + randomAbs() % 25];
    }

    private static int randomAbs() {
        return Math.abs(Flags.random.nextInt());
    }

    final boolean isWon() {
        return screen.renderer.isActive();
    }

    public final void draw(Graphics g) {
        if (!pending) {
            Image img;
            // Level 5 draws full screen at y 0, lower levels 22 px down. A missing image fills the
            // screen white, 16777215 being 0xFFFFFF.
            if (level >= 5) {
                if ((img = finalImage) != null) {
                    g.setClip(0, 0, 176, 204);
                    g.drawImage(img, 0, 0, 20);
                    return;
                }

                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
                return;
            }

            if (level < 5) {
                if ((img = buffers[active]) != null) {
                    g.setClip(0, 0, 176, 204);
                    g.drawImage(img, 0, 22, 20);
                    return;
                }

                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
            }
        }

    }
}
