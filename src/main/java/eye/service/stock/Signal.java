/*
 * Lists the actions the UI can show for a security, each with a title, a status text, a button
 * label and a tooltip. In the label and tooltip, "XXX" is replaced by the security's label. `out`
 * uses the no-argument constructor, so all four of its texts are null; `hold` and `neverBuy` leave
 * some texts null. Predicate methods sort the constants into groups, and `isSame` maps them to
 * `OrderType` values.
 */
package eye.service.stock;

/** Pro-active to you; sell, buy, etc. */
public enum Signal {
  buy("Buy", "Waiting to buy", "I Bought XXX", "Tell us when you've bought XXX<br>(so we can let you know when to sell)"), 
  sell("Sell", "Waiting to sell", "I Sold XXX", "Tell us that you sold XXX <br>(so we'll stop nagging you to sell it"),
  hold("Hold", "No Pending Actions", null, null), out, userSell("Sell", "Holding", "Sell XXX", "I want to sell XXX"),
  neverBuy(null, null, "Never buy XXX", "Let us know you will <b>never</b> buy XXX<br>(so we'll stop asking you about it)"),
  whitelist("Keep", "Keep XXX","Keep XXX", "Keep XXX in <b>Stocks I bought </b> rather than selling it"),
  enterShort("Short", "Waiting to short", "I Shorted XXX", "Lets us know you shorted XXX so we will stop nagging you"),
  exitShort("Cover", "Waiting to cover", "I Covered XXX", "Registers that you Covered XXX so we will stop nagging you")
	;
	
  public String buttonLabel, tooltip, status, title;
  
  Signal() {
    
  }
  
  Signal(String title, String status, String buttonLabel, String tooltip) {
    this.title = title;
    this.status = status;
    this.buttonLabel = buttonLabel;
    this.tooltip = tooltip;
  }
  
	/**
	 * "bought" is mapped to `hold`. Any other text must match a constant name exactly, or
	 * `valueOf` throws `IllegalArgumentException`; a null text throws `NullPointerException`.
	 */
	public static Signal parse(String text) {
    if (text.equals("bought")) // TODO: remove
			text = "hold";
		return valueOf(text);
	}
	
	/**
	 * An overload rather than an override of `Object.equals`: it compares the constant's name with
	 * the string, and null gives false.
	 */
	public boolean equals(String name) {
	  if (name == null)
	    return false;
	  return name().equals(name);
	}
	

	/**
	 * Needs a non-null button label, which `hold` and `out` lack.
	 */
	public String getButtonLabel(String securityLabel) {
		String msg = buttonLabel.replace("XXX", securityLabel);
		return msg;
	}
	
	public Object getStatus() {
		return status;
	}
	
	public String getTitle() {
	  return title;
	}
	
	/**
	 * Adds the "<HTML>" prefix so Swing renders the markup. `replaceAll` reads "XXX" as a regex
	 * and `secLabel` as a replacement, so a "$" or "\" in the label has special meaning. Constants
	 * without a tooltip return null.
	 */
	public String getToolTip(String secLabel) {
		String msg = tooltip;
		if (tooltip == null)
			return null;
	  msg = "<HTML>" + msg.replaceAll("XXX", secLabel);
		return msg;
	}
	
  public boolean isCover() {
		return this == exitShort;
	}
  
  public boolean isEnter() {
		return this == buy || this == enterShort;
	}

	public boolean isExit() {
		return this == sell || this == exitShort;
	}
  
  public boolean isHeld() {
    return this == sell || this == hold;
  }

  public boolean isPending() {
    return this == buy || this == sell;
  }
	
  /**
   * `whitelist` counts as BOUGHT and `userSell` as SOLD. `hold`, `out` and `neverBuy` never match
   * any order type.
   */
  public boolean isSame(OrderType type) {
		switch (this) {
		case buy: case whitelist:
			return OrderType.BOUGHT == type;
		case enterShort:
			return OrderType.SHORTED == type;
		case exitShort:
			return OrderType.COVERED == type;		
		case sell: case userSell:
			return OrderType.SOLD == type;
		default:
			return false;
		}		
	}
}
