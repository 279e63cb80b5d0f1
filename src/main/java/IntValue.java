/**
 * Mutable int box; copyTo writes results into its public field.
 */
public final class IntValue {
  public int value;
  
  public IntValue(int i) {
    value = i;
  }
}
