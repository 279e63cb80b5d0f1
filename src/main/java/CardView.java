/*
 * Animates and draws one playing card on the canvas. animateOpen and animateFlip are state
 * machines meant to be called once per frame. Each call moves the card by a step scaled by the
 * shared speed, sets MainCanvas.repaintNeeded, and holds the shared Flags.busy flag while a move
 * is in progress. draw turns the fixed-point position into pixels and paints either the back image
 * or one cell cut from the face sheets chosen by setCard. The three images are static, so every
 * CardView uses the sheets passed to the most recent constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardView {
    /**
     * Face sheet for suits 0 and 1, with one row per suit and one 29 px column per value.
     */
    static Image facesLow;
    static Image facesHigh;
    static Image cardBack;
    private boolean shown = false;
    private int face = 0;
    private int slot = 0;
    private int suit = 0;
    private int value = 14;
    // positions are fixed point with 8 fractional bits
    private int posX = 0;
    /**
     * Starts at 146 px (37376 >> 8), the row animateOpen deals from; the dealt row is 148 px
     * (37888).
     */
    private int posY = 37376;
    private int drawX = 0;
    private int drawY = 0;
    private MainCanvas owner = null;
    int state = 0;
    int tick = 0;
    int flipState = 0;
    /**
     * Step multiplier shared by all cards; at 0 nothing moves, so no animation can reach its end
     * state.
     */
    public static int speed = 0;
    int newFace = 0;

    public CardView(Image lowSheet, Image highSheet, Image back, MainCanvas link) {
        owner = link;
        facesLow = lowSheet;
        facesHigh = highSheet;
        cardBack = back;
    }

    /**
     * Slots outside 0..51 are ignored and the previous slot is kept; the slot fixes the target x
     * of the animations.
     */
    final void setSlot(int index) {
        if (index <= 51 && index >= 0) {
            slot = index;
        } else {
            return;
        }
    }

    final void animateOpen(boolean skip, boolean faceDown) {
        // Shift binds looser than +, so this is (8 + 33 * slot) << 8; slot 3 gives 107 px, which
        // is 27392 in fixed point.
        int targetX = 8 + 33 * slot << 8;
        if (tick == 0) {
            ++tick;
        }

        switch (state) {
            // First call: resets to the start point, sets the face, shows the card and takes
            // Flags.busy, then returns without moving.
            case 0:
                posX = 0;
                posY = 37376;
                if (faceDown) {
                    face = 1;
                } else {
                    face = 0;
                }

                shown = true;
                Flags.busy = true;
                ++state;
                return;
            case 1:
                boolean movingLeft = (targetX - 0 < 0);
                // skip puts the card on its dealt spot in one call and releases Flags.busy.
                if (skip) {
                    posX = targetX;
                    posY = 37888;
                    markDirty();
                    state = 0;
                    Flags.busy = false;
                    return;
                }

                Flags.busy = true;
                // Chooses the leftward state 2 for a negative target and the rightward state 3
                // otherwise.
                if (movingLeft) {
                    ++state;
                } else {
                    state += 2;
                }

                posX = 0;
                posY = 37376;
                markDirty();
                return;
            case 2:
                posX -= 55 * speed;
                posY += 38 * speed;
                // Each axis is clamped at its target so a step never carries past it; the move
                // ends only once both axes sit on target.
                if (posX < targetX) {
                    posX = targetX;
                }

                if (posY > 37888) {
                    posY = 37888;
                }

                markDirty();
                if (posX == targetX && posY == 37888) {
                    state = 0;
                    Flags.busy = false;
                    return;
                }
                break;
            case 3:
                // At speed 1 the card gains 55/256 px right and 38/256 px down per call, so y
                // reaches 148 px after 14 calls while x keeps moving until it clamps.
                posX += 55 * speed;
                posY += 38 * speed;
                if (posX > targetX) {
                    posX = targetX;
                }

                if (posY > 37888) {
                    posY = 37888;
                }

                markDirty();
                if (posX == targetX && posY == 37888) {
                    state = 0;
                    Flags.busy = false;
                    return;
                }
        }

    }

    /**
     * Sinks the card from 148 px to 204 px, swaps the face at the bottom, rises back, and releases
     * Flags.busy on the call after it lands.
     */
    final void animateFlip(boolean skip) {
        int targetX = 8 + 33 * slot << 8;
        switch (flipState) {
            case 0:
                // skip swaps the face at once and jumps to state 3, so the next call clears
                // Flags.busy.
                if (skip) {
                    newFace = (face + 1) % 2;
                    if (newFace == 0) {
                        face = newFace;
                    } else {
                        face = 1;
                    }

                    Flags.busy = true;
                    flipState = 3;
                    return;
                }

                Flags.busy = true;
                posY = 37888;
                posX = targetX;
                // No break here: the first non-skip call falls through into state 1 and takes a
                // step at once.
                ++flipState;
            case 1:
                posY += speed * 58;
                markDirty();
                if (posY > 52224) {
                    posY = 52224;
                    // face alternates between 0 and 1, so the card shows its other side on the way
                    // back up.
                    newFace = (face + 1) % 2;
                    face = newFace;
                    ++flipState;
                    return;
                }
                break;
            case 2:
                posY -= speed * 58;
                markDirty();
                if (posY < 37888) {
                    posY = 37888;
                    ++flipState;
                    return;
                }
                break;
            case 3:
                flipState = 0;
                Flags.busy = false;
        }

    }

    public final void draw(Graphics g) {
        // Shifting drops the 8 fractional bits, rounding toward negative infinity.
        drawX = posX >> 8;
        drawY = posY >> 8;
        if (shown) {
            // Face 1 draws the card back whole. Face 0 cuts one cell out of a sheet.
            if (face != 0) {
                if (cardBack != null) {
                    g.drawImage(cardBack, drawX, drawY, 20);
                }
            } else {
                int row = suit;
                if (suit > 1) {
                    row -= 2;
                }

                // Cells are 29 x 39 px; value 14 gives column 12, an x offset of 348. Suits 2 and 3
                // use rows 0 and 1 of facesHigh. The 27 x 37 clip trims a 1 px border.
                int offsetX = (value - 2) * 29;
                int offsetY = row * 39;
                // The clip is the card cell cut down to the 176 x 204 screen. The whole sheet is
                // drawn shifted by the offset, so only the chosen cell shows.
                g.setClip(drawX + 1, drawY + 1, 27, 37);
                g.clipRect(0, 0, 176, 204);
                if (suit > 1) {
                    g.drawImage(facesHigh, drawX - offsetX, drawY - offsetY, 20);
                } else {
                    g.drawImage(facesLow, drawX - offsetX, drawY - offsetY, 20);
                }
            }

            // Restores the full-screen clip for whatever is drawn next.
            g.setClip(0, 0, 176, 204);
        }

    }

    /**
     * suit picks the sheet and its row, value the column.
     */
    final void setCard(int suit, int value) {
        this.suit = suit;
        this.value = value;
    }

    /**
     * Toggles Flags.busy. When idle it hides the card and leaves it set; when set it
     * only clears the flag.
     */
    final void stop() {
        if (!Flags.busy) {
            Flags.busy = true;
            shown = false;
            markDirty();
        } else {
            Flags.busy = false;
        }
    }

    private void markDirty() {
        // Only raises the static flag shared with MainCanvas; nothing here clears it.
        MainCanvas.repaintNeeded = true;
    }

    final int getPosX() {
        return posX >> 8;
    }

    final int getPosY() {
        return posY >> 8;
    }
}
