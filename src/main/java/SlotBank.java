import javax.microedition.lcdui.Image;

/**
 * Holds a single SlotData, and current stays 0 as constructed.
 */
public final class SlotBank {
  protected int      current;
  protected SlotData[] slots;

  public SlotBank() {
    slots   = new SlotData[1];
    current = 0;

    for (int i = 0; i < 0 + 1; i++) {
      slots[i] = new SlotData();
    }
  }

  final boolean   isActive()        { return(slots[current].active); }

  static Image loadFrame(int a2, int a3){
              Image ret = null;

              // Values of a2 from 6 up load nothing. Any a3 of 5 or more shares "a5.png", and a3 =
              // 2 gives "a2.png".
              if (a2 >= 6) return null;

              String suf = (a3 < 5) ? "a" + a3 + ".png":"a5.png";
              // Asks for a collection first to free heap for the image.
              System.gc();
              ret =  MainCanvas.loadImage(suf);

              return ret;
  }

  /**
   * Returns MainCanvas.getVersion() whatever the slot, letter or textId.
   */
  private int getValue(int offset, char identifyByte1, int textId) {
    String str = "";

    // A slot with hasCode uses "0" plus label, and other slots use "N" plus codeName. For example,
    // 'L' with label "x" gives "0Lx".
    if (slots[offset].hasCode) {
      str = "0" + identifyByte1 + (slots[offset]).label;
    } else {
      str = "N" + identifyByte1 + (slots[offset]).codeName;
    }

    int v = MainCanvas.getVersion();

    return(v);
  }

  private void buildKey(int offset, char identifyByte1, int p3) {
    String str = "";

    if (slots[offset].hasCode) {
      str = "0" + identifyByte1 + (slots[offset]).label;
    } else {
      str = "N" + identifyByte1 + (slots[offset]).codeName;
    }
  }

  final int  getLimit(int bankID)          {return getValue(bankID, 'L', 0);}

  /**
   * Copies the slot's five params into the holders in order. bankID must be a valid slot index,
   * which is only 0 here.
   */
  final void copyTo(int bankID, IntValue annot1, IntValue annot2,IntValue annot3, IntValue annot4, IntValue annot5) {
    annot1.value = (slots[bankID]).param1;
    annot2.value = (slots[bankID]).param2;
    annot3.value = (slots[bankID]).param3;
    annot4.value = (slots[bankID]).param4;
    annot5.value = (slots[bankID]).param5;
  }

  /**
   * These builders differ only in the letter placed after the prefix.
   */
  final void buildLKey(int bankID, int ag) {buildKey(bankID, 'L', ag);}
  final void buildSKey(int bankID, int ag) {buildKey(bankID, 'S', ag);}
  final void buildGKey(int bankID, int ag) {buildKey(bankID, 'G', ag);}
  final void buildPKey(int bankID, int ag) {buildKey(bankID, 'P', ag);}
  final void buildCKey(int bankID, int ag) {buildKey(bankID, 'C', ag);}
  final void buildMKey(int bankID, int ag) {buildKey(bankID, 'M', ag);}
  final void buildHKey(int bankID, int ag) {buildKey(bankID, 'H', ag);}
 }
