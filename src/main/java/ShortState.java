public final class ShortState {
  protected short   current = 0;
  protected boolean flag    = false;
  /**
   * Reads baseValue, which class initialization sets before any instance exists.
   */
  protected short   start   = baseValue;

  private static short counter = 0;
  /**
   * The static block runs once: baseValue takes counter's first value, 0, and counter ends at 4.
   */
  static final short baseValue;

  static {
    baseValue = counter++;
    counter++;
    counter++;
    counter++;
  }

  public ShortState(){
    current = 0;
    flag    = false;
    start   = baseValue;
  }

  /**
   * Copies all three fields from s.
   */
  public ShortState(ShortState s) {
    current = s.current;
    flag    = s.flag;
    start   = s.start;
  }

  public final short  getCurrent() {
    return current;
  }

  public final short  getStart() {
    return start;
  }

  public final void   toggleFlag() {
    flag = !flag;
  }

  public final void   setFlag(boolean newFlag) {
    flag = newFlag;
  }

  public final boolean  isFlag() {
    return flag;
  }

  public final void   setCurrent(short s) {
    current = s;
  }

  public final void   setStart(short s) {
    start = s;
  }
}
