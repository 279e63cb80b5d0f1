/**
 * Plain record of one slot: a label or codeName, five int stats, and hasCode and active flags.
 */
public final class SlotData {  
  public String          label;  
  
  public int             bluff      = 0;
  public int             brave      = 0;
  public int        	 luck;
  public int             smart      = 0;
  public int             playerLuck = 0;
  
  public boolean         hasCode = false;
  public boolean         active  = false;
  public String          codeName;
}
