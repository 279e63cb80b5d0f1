/**
 * Per-slot data. hasCode picks whether label or codeName goes into the slot's key.
 */
public final class SlotData {  
  public String          label;  
  
  public int             param2  = 0;       
  public int             param1   = 0;
  public int        	 param3;
  public int             param4   = 0;
  public int             param5   = 0;
  
  public boolean         hasCode = false;
  public boolean         active  = false;
  public String          codeName;
}
