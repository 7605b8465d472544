/*
 * Lists position states: four settled and four pending kinds, each with a display label. isLong
 * and isShort divide all eight into two sides: a closed COVERED stays short and a closed SOLD
 * stays long. getValue parses stored strings, including the aliases "Short" and "Long".
 */
package eye.service.stock;

import eye.util.ExceptionUtil;

public enum PosType {

    SHORTING("Shorting"), COVERED("Covered"), BOUGHT("Holding"), SOLD("Sold"),
    PENDING_SELL("Pending Sell"), PENDING_SHORT("Pending Short"), PENDING_BUY("Pending Buy"), PENDING_COVER("Pending Cover");

    /**
     * Null gives null. "Short" gives SHORTING and "Long" gives BOUGHT. Any other string must match
     * a constant name exactly, such as "PENDING_BUY" rather than a label like "Holding"; otherwise
     * valueOf throws IllegalArgumentException.
     */
    public static PosType getValue(String type){
        if(type == null) 
            return null;
        if(type.equals("Short")){
            return SHORTING;
        }
        if(type.equals("Long")){
            return BOUGHT;
        }
        return PosType.valueOf(PosType.class, type);
    }

    /**
     * Accepts a String to parse, a PosType, or null, which counts as not short. Any other type
     * throws IllegalStateException.
     */
    public static boolean isShort(Object valueAt) {
        if(valueAt instanceof String){
            PosType type = getValue((String) valueAt);
            return type. isShort();
        }
        if(valueAt instanceof PosType){
            return ((PosType) valueAt).isShort();
        }
        if(valueAt == null)
            return false;
        throw new IllegalStateException(valueAt.getClass() + " not supported in isShort");
    }

	/**
	 * Only the two holding states BOUGHT and SHORTING have an exit action; every other state
	 * throws.
	 */
	public String emitExitButton() {
	    switch (this) {
        case BOUGHT : return "Sell ";
        case SHORTING: return "Cover ";
        default: throw ExceptionUtil.throwUnsupported(this);
	    }
	}

	private String label;

    public String emitHeld() {
        if (isShort()) return "shorted";
        return "held";
    }

    public String getLabel() {
		return label;
	}

    public boolean isLong(){
		return this == PENDING_SELL || this == PENDING_BUY || this == BOUGHT || this == SOLD;
	}


    public boolean isPending(){
		return this == PENDING_SELL || this == PENDING_BUY || this == PENDING_COVER || this == PENDING_SHORT;
	}

    public boolean isShort(){
		return this == SHORTING || this == PENDING_SHORT || this == COVERED || this == PENDING_COVER;
	}

    /**
     * The two open, non-pending states, one on each side.
     */
    boolean isHolding() {
        return this == SHORTING || this == BOUGHT;
    }

    private PosType(String label) {
		this.label = label;
    }

}
