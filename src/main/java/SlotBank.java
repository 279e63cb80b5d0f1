/*
 * Wraps an array of SlotData records and exposes their fields: copyTo writes five stats of a slot
 * into IntValue boxes, and isActive reads the active flag of the slot at current. loadFrame picks
 * a PNG by level through MainCanvas.loadImage. getValue and buildKey assemble a string from the
 * slot's label or codeName, and getLimit's result comes from MainCanvas.getVersion().
 */
import javax.microedition.lcdui.Image;

public final class SlotBank {
  protected int      current;
  protected SlotData[] slots;

  public SlotBank() {
    // Only one slot exists, so current or any bankID other than 0 throws
    // ArrayIndexOutOfBoundsException.
    slots   = new SlotData[1];
    current = 0;

    for (int i = 0; i < 0 + 1; i++) {
      slots[i] = new SlotData();
    }
  }

  final boolean   isActive()        { return(slots[current].active); }

  static Image loadFrame(int slot, int level){
              Image ret = null;

              // Slots from 6 up load nothing. Any level of 5 or more shares "a5.png", and level 2
              // gives "a2.png".
              if (slot >= 6) return null;

              String suf = (level < 5) ? "a" + level + ".png":"a5.png";
              // Requests a garbage collection before decoding so heap from released images can be
              // reused.
              System.gc();
              ret =  MainCanvas.loadImage(suf);

              return ret;
  }

  private int getValue(int offset, char letter, int textId) {
    String str = "";

    // With hasCode the label is used behind '0', otherwise codeName behind 'N'; letter 'L' and
    // label "x" give "0Lx".
    if (slots[offset].hasCode) {
      str = "0" + letter + (slots[offset]).label;
    } else {
      str = "N" + letter + (slots[offset]).codeName;
    }

    // The value returned does not depend on offset, letter or textId.
    int v = MainCanvas.getVersion();

    return(v);
  }

  private void buildKey(int offset, char letter, int value) {
    String str = "";

    if (slots[offset].hasCode) {
      str = "0" + letter + (slots[offset]).label;
    } else {
      str = "N" + letter + (slots[offset]).codeName;
    }
  }

  final int  getLimit(int bankID)          {return getValue(bankID, 'L', 0);}

  /**
   * Each box receives the matching field of slot bankID, so all five must be non-null.
   */
  final void copyTo(int bankID, IntValue brave, IntValue bluff,IntValue luck, IntValue smart, IntValue playerLuck) {
    brave.value = (slots[bankID]).brave;
    bluff.value = (slots[bankID]).bluff;
    luck.value = (slots[bankID]).luck;
    smart.value = (slots[bankID]).smart;
    playerLuck.value = (slots[bankID]).playerLuck;
  }

  final void buildLKey(int bankID, int value) {buildKey(bankID, 'L', value);}
  final void buildSKey(int bankID, int value) {buildKey(bankID, 'S', value);}
  final void buildGKey(int bankID, int value) {buildKey(bankID, 'G', value);}
  final void buildPKey(int bankID, int value) {buildKey(bankID, 'P', value);}
  final void buildCKey(int bankID, int value) {buildKey(bankID, 'C', value);}
  final void buildMKey(int bankID, int value) {buildKey(bankID, 'M', value);}
  final void buildHKey(int bankID, int value) {buildKey(bankID, 'H', value);}
 }
