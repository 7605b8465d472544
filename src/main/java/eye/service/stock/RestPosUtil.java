/*
 * Reads and edits rows of a positions table through column indexes cached in static fields.
 * `updateColumns` must run before any other accessor. Its first call looks up each column by name
 * and stores the index. Later calls only assert that the new table has those columns at the same
 * indexes, so every table passed in must share one layout. `getOpenPositions` calls
 * `updateColumns` itself. `getType` turns a row's start type, end type and share sign into a
 * `PosType`.
 */
package eye.service.stock;

import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** DUP w/ SimPosUtil.....*/
public class RestPosUtil {

	// TODO: need to rename these and move these constants away from here.
	public static final String SHARES_COL = "Shares";
	public static final String ANNUALIZED_RETURNS = "average-yearly-returns";
	/**
	 * Public, shared by every caller, and filled only by the first `updateColumns` call; a table
	 * with a different column order would be read through stale indexes.
	 */
	public static int tickerX, sharesX, startTypeX, endTypeX, startDateX, endDateX, startPriceX;
	private static int endPriceX, valueX, startValueX, endValueX;
	/**
	 * Set once by `updateColumns` and never reset, so the first table's layout stays in force.
	 */
	private static boolean INITED;
	

  public static Date getEndDate(Object[] row) {
		assert INITED;
		return DateUtil.toDate(row[endDateX]);  
	}

	/** Returns the holding or pending rows, keyed by ticker id. */  
	public static Map<String, Object[]> getOpenPositions(EyeTable pythonTable) {
		updateColumns(pythonTable);
		HashMap<String,Object[]> open = new HashMap();
		for (Object[] row : pythonTable.getRows()) {
			if (isHolding(row[endTypeX]) || isPending(row)) {				
			  String id = (String) row[tickerX];
				// Two open rows for one ticker break the one-position-per-ticker rule this map
				// relies on.
				assert open.get(id) == null;
				open.put(id, row);
			}
		}
		return open;
	}
  
  /**
   * Drops the sign, so a short row with -50 shares reports a quantity of 50.
   */
  public static double getQuantity(Object[] row) {	
		assert INITED;
    return Math.abs(getShares(row));
	}
	
  public static double getShares(Object[] row) {
		assert INITED;
    return NumberUtil.toDouble(row[sharesX]);
	}
  	
	public static Date getStartDate(Object[] row) {
		assert INITED;
		return DateUtil.toDate(row[startDateX]);  
	}
	
	/**
	 * Day count from the start-date cell to the end-date cell, both parsed by `DateUtil` and
	 * counted by `DateUtil.getDays`.
	 */
	public static int getTimeHeld(Object[] row) {		
		Date start = getStartDate(row);
		Date end = getEndDate(row);
		return DateUtil.getDays(start, end);
	}
	
	public static PosType getType(Object[] row) {
		assert INITED;
    String startType = (String) row[startTypeX];
    String endType = (String) row[endTypeX];
    double shares = NumberUtil.toDouble(row[sharesX]);
    return getType(startType, endType, shares);
	}
	
	/**
	 * Negative shares mean a short. Traces: a pending start with 10 shares gives PENDING_BUY, and
	 * with -10 gives PENDING_SHORT. A non-pending start with a "pending" end and -10 shares gives
	 * PENDING_COVER. A non-pending start, "still holding" end and 10 shares gives BOUGHT. Any
	 * other end with 10 shares gives SOLD. `safeContains` takes null types, and a null end type
	 * counts as closed.
	 */
	public static PosType getType(String startType, String endType, double shares) {
		final boolean shorted = shares < 0;
		final boolean pendingOpen =  StringUtil.safeContains(startType, "pending");
    final boolean pendingClose = StringUtil.safeContains(endType, "pending");
    // A pending start forces not-closed whatever the end type says. Otherwise a pending end, or
    // any end other than exactly "still holding", means closed.
    final boolean closed = !pendingOpen && (pendingClose || !"still holding".equals(endType));

    PosType type;
		if (pendingOpen || pendingClose) {
		  if (closed && shorted) 
		    type = PosType.PENDING_COVER;
      else if (closed) 
        type = PosType.PENDING_SELL;
      else if (shorted)
        type = PosType.PENDING_SHORT;
      else
        type = PosType.PENDING_BUY;
		}
		else {
      if (closed && shorted) 
        type = PosType.COVERED;
      else if (closed) 
        type = PosType.SOLD;
      else if (shorted)
        type = PosType.SHORTING;
      else 
        type = PosType.BOUGHT;
		}
		return type;
	}
	
	/**
	 * Exact, case-sensitive match; a null end type throws `NullPointerException`.
	 */
	public static boolean isHolding(Object endType) {
		return ((String)endType).equals("still holding");
		
	}
	
  public static boolean isPending(EyeTable trades, int row) {
  	return isPending(trades.getRow(row));
  }
  
  public static boolean isPending(Object type) {
  	return ((String)type).contains("pending");
  }

  /**
   * Reads the cached indexes without asserting `INITED`, so `updateColumns` must already have run.
   */
  public static boolean isPending(Object[] row) {
		return isPending(row[startTypeX]) || isPending(row[endTypeX]);
	}  
  
  public static boolean isPendingStart(Object[] row) {
		assert INITED;
    String startType = (String) row[startTypeX];
    return startType.contains("pending");
	}
  
	
	public static boolean isPosition(EyeTable table) {
		return table.containsColumn("Start_Date") && table.containsColumn("End_Date")
		    && table.containsColumn("start-value") && table.containsColumn("end-value");
	}

  public static boolean isShort(Object[] row) {
		return getShares(row) < 0;
	}
	
	/**
	 * Every end type that mentions neither "pending" nor "still holding" counts as sold, covered
	 * shorts included.
	 */
	public static boolean isSold(Object endType) {
		String end = (String) endType;
		return !end.contains("pending") && !end.contains("still holding");
	}
	

	public static void setPendingEnd(Object[] row) {						
		assert INITED;
		row[endTypeX] = "pending";		
	}
	
	/**
	 * Keeps the existing sign. With shares at -20 and d of 5, shares become -5. The value cell is
	 * then shares times the end-price cell, which must hold a `Double`, or the cast fails.
	 */
	public static void setQuantity(Object[] row, double d) {	
		assert INITED;
		double shares = getShares(row);
		if (shares < 0) {
			setShares(row, d * -1); 
		}			
		else {
			setShares(row, d); 
		}
    row[valueX] = getShares(row) * (Double)row[endPriceX];
	}

	public static void setShares(Object[] row, double shares) {
		assert INITED;
		row[sharesX] = shares;
	}

  /**
   * The first call records the indexes and later calls only verify them. The price and shares
   * lookups are not asserted, so a missing column is stored without a check.
   */
  public static void updateColumns(EyeTable table) {
		if (!INITED) {
			INITED = true;	
			tickerX = table.findColumn("TickerId");
			assert tickerX >= 0;
			startTypeX = table.findColumn("Start_Type");
			assert startTypeX >= 0;
			endTypeX = table.findColumn("End_Type");
			assert endTypeX >= 0;
			startDateX = table.findColumn("Start_Date");
			assert startTypeX >= 0;
			endDateX = table.findColumn("End_Date");
			assert endDateX >= 0;
			startPriceX = table.findColumn("Start_Price");
			endPriceX = table.findColumn("End_Price");;
			sharesX = table.findColumn(SHARES_COL);			
			startValueX = table.findColumn("start-value");
			assert startValueX > 0;
			endValueX = table.findColumn("end-value");
      assert endValueX > 0;
			
			// The index is used only for the assertion and is not kept.
			int returnX = table.findColumn("score");
      assert returnX > 0;

		}
		else {
			assert tickerX == table.findColumn("TickerId");
			assert sharesX == table.findColumn(SHARES_COL) : sharesX + " vs " + table.findColumn( SHARES_COL);		
			assert startTypeX == table.findColumn("Start_Type") : "Start type moved from " + startTypeX + " to " + table.findColumn("Start_Type") + "\n" +
					"All columns:" + table.getColumnNames();
			assert endTypeX == table.findColumn("End_Type");
			assert startDateX == table.findColumn("Start_Date");
			assert endDateX == table.findColumn("End_Date");
			assert startPriceX == table.findColumn("Start_Price");
			assert startValueX == table.findColumn("start-value");
			assert endValueX == table.findColumn("end-value");			
		}		
	}
	
	
	
	/**
	 * Instance method, unlike the rest of the class, so callers need an instance. Matches
	 * "holding" anywhere in the end type.
	 */
	public boolean isClosed(Object[] row) {
		assert INITED;
		String type = (String)row[endTypeX];
		return !type.contains("pending") && !type.contains("holding");
	}

}
