/**
 * Mutable short box whose public field callers read and overwrite directly.
 */
public final class ShortValue {
  public short value;
  
  public ShortValue(short s) {
    value = s;
  }
}
