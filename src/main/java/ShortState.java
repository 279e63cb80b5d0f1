/**
 * Holds a short value, a toggleable mark flag and a short suit that starts at baseValue; the copy
 * constructor duplicates all three fields. The static block sets baseValue to counter's initial 0
 * and leaves counter at 4, so every new instance starts with suit 0.
 */
public final class ShortState {
  protected short   value   = 0;
  protected boolean marked  = false;
  protected short   suit    = baseValue;

  private static short counter = 0;
  static final short baseValue;

  static {
    baseValue = counter++;
    counter++;
    counter++;
    counter++;
  }

  public ShortState(){
    value  = 0;
    marked = false;
    suit   = baseValue;
  }

  public ShortState(ShortState s) {
    value  = s.value;
    marked = s.marked;
    suit   = s.suit;
  }

  public final short  getValue() {
    return value;
  }

  public final short  getSuit() {
    return suit;
  }

  public final void   toggleMark() {
    marked = !marked;
  }

  public final void   setMarked(boolean newMarked) {
    marked = newMarked;
  }

  public final boolean  isMarked() {
    return marked;
  }

  public final void   setValue(short s) {
    value = s;
  }

  public final void   setSuit(short s) {
    suit = s;
  }
}
