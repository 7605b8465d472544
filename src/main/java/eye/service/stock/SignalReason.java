/*
 * Names the reasons behind a signal, each with a display label, and converts stored reason strings
 * into readable text. `toPrettyString` joins several reasons with ", ". Id strings are resolved
 * through `ServiceEnv`, known reason names become their labels, and other text is kept as it is.
 */
package eye.service.stock;

import eye.service.ServiceEnv;
import eye.transfer.EyeData;
import eye.util.logging.Log;

/** Reasons for a signal. */
public enum SignalReason {
  unwhitelisted("<HTML>No longer passes your Buy criteria.\nUse <b>Keep</b> to continue to hold."), 
  holding("Holding the stock"), infilters("Passes buy criteria"), blacklist("Blacklisted"), whitelist("Included manually"), 
  tradingmodel("Failed Trading Model"), orderBy("No longer a top result");
  public String label;
      
  SignalReason(String label) {
    this.label = label;
  }

  /**
   * An unknown name makes `valueOf` throw. The catch fires an assertion when assertions are on;
   * otherwise it returns the raw string.
   */
  public static String getLabel(String reason) {
    try {      
      return valueOf(reason).label;
    }
    catch (Throwable e) {
      assert false : reason + " should be a signal reason";
      return reason;
    }
  }
  
  /**
   * Linear scan by exact name, used to test before calling `valueOf`; a null name returns false.
   */
  public static boolean isReason(String name) {
    for (SignalReason value : values()) {
      if (value.name().equals(name))
        return true;
    }
    return false;
  }

  /**
   * Example: {"holding", "custom"}, where "custom" is not an id, gives "Holding the stock,
   * custom". The comma goes in before every entry except the first.
   */
  public static String toPrettyString(String[] value) {
    StringBuilder accum = new StringBuilder();
    for (String reason : value) {
      if (accum.length() != 0) 
        accum.append(", ");
      // The id test runs first, so a string that passes `EyeData.isId` is always looked up as an
      // id and never treated as a reason name.
      if (EyeData.isId(reason)) {
        String label = ServiceEnv.get().getLabelForId(Long.parseLong(reason));
        accum.append(label);
      }
      else if (isReason(reason)) {
        try {
          accum.append(valueOf(reason).label);
        }
        catch (Exception e) {
          Log.warning(e);
          accum.append(reason);
        }
      }
      else
        accum.append(reason);
    }
    return accum.toString();
    
  }
  
  public boolean equals(String other) {
    return name().equals(other);
  }
}
