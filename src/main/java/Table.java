/*
 * Holds one game table: the deck, the opponent settings read from the slot bank for
 * MainCanvas.bankSlot, the streak, and a background picture that changes with level. Pictures for
 * levels below 5 go into two buffers; each is loaded into the idle buffer, which then becomes
 * active. Level 5 frees both buffers and loads one finalImage. draw paints the current picture, or
 * white if it is missing, and paints nothing while pending is set, which lasts until the first
 * loadNextImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Table {
    public Deck deck;
    public boolean over;
    protected int streak;
    protected int chips;
    protected int level;
    protected IntValue brave;
    protected IntValue bluff;
    protected IntValue luck;
    protected IntValue playerLuck;
    protected IntValue smart;
    protected int frame;
    protected int active;
    protected Image[] buffers;
    protected Image finalImage;
    protected boolean pending;
    private MainCanvas screen;

    public Table(MainCanvas link) {
        brave = new IntValue(0);
        bluff = new IntValue(0);
        luck = new IntValue(0);
        playerLuck = new IntValue(0);
        smart = new IntValue(0);
        buffers = new Image[2];
        finalImage = null;
        screen = link;
        deck = new Deck();
        streak = 0;
        chips = 0;
        level = 0;
        brave.value = 0;
        bluff.value = 0;
        luck.value = 0;
        playerLuck.value = 0;
        frame = 0;
        active = 0;
        // Fills the five table settings. A luck of -1 is turned into 0 with playerLuck 2.
        link.slotBank.copyTo(MainCanvas.bankSlot, brave, bluff, luck, smart, playerLuck);
        if (luck.value == -1) {
            luck.value = 0;
            playerLuck.value = 2;
        }

        over = false;
        pending = true;
    }

    /**
     * Drops all three images and requests collection; loadNextImage must run again before draw
     * shows a picture.
     */
    public final void releaseImages() {
        buffers[0] = null;
        buffers[1] = null;
        finalImage = null;
        System.gc();
    }

    final void loadNextImage() {
        // Both buffers are dropped before the final image loads, since draw does not use them at
        // level 5 or above. Levels above 5 load nothing.
        if (level == 5) {
            buffers[0] = null;
            buffers[1] = null;
            System.gc();
            Thread.yield();
            finalImage = SlotBank.loadFrame(MainCanvas.bankSlot, level);
        } else if (level < 5) {
            // load into the inactive buffer, then switch to it
            buffers[(active + 1) % 2] = null;
            // The old image is released and collection requested before the load, so its memory
            // can be reclaimed first.
            System.gc();
            buffers[(active + 1) % 2] = SlotBank.loadFrame(MainCanvas.bankSlot, level);
            // The first load also clears pending, which lets draw start painting; both branches
            // switch to the new buffer.
            if (pending) {
                active = (active + 1) % 2;
                pending = false;
                return;
            }

            active = (active + 1) % 2;
        }

    }

    final int getBrave() {
        return brave.value;
    }

    final int getBluff() {
        return bluff.value;
    }

    final int getSmart() {
        return smart.value;
    }

    final int getLuck() {
        return luck.value;
    }

    final int getPlayerLuck() {
        return playerLuck.value;
    }

    final void setStreak(int idx) {
        // Streaks outside -3..3 are ignored.
        if (idx <= 3 && idx >= -3) {
            streak = idx;
        } else {
            return;
        }
    }

    final String randomLabel() {
        int row;
        // -3..-1 map to rows 0..2 and 0..3 to rows 2..5, so -1 and 0 share row 2. Streak 3 picks
        // entries 204..228, all below 235.
        if (streak < 0) {
            row = streak + 3;
        } else {
            row = streak + 2;
        }

        // Each row starts 24 entries after the previous one but spans 25, so adjacent rows share
        // one entry; streak -3 picks from 84..108.
        return StringLoader.strings[84 + row * 24 + randomAbs() % 25];
    }

    private static int randomAbs() {
        return Math.abs(Flags.random.nextInt());
    }

    final boolean isWon() {
        return screen.slotBank.isActive();
    }

    public final void draw(Graphics g) {
        if (!pending) {
            Image img;
            // Level 5 and above draws finalImage at the top-left, while lower levels draw the
            // active buffer 22 px down. A missing image leaves the screen filled white (16777215
            // is 0xFFFFFF).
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
