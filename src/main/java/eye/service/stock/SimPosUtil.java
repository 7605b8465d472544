/*
 * Reads, classifies and edits rows of a positions table through column indexes held in static
 * fields. Unlike a fixed one-time lookup, `updateColumns` reloads every index on each call. On its
 * first call it also saves the column names; on later calls it first asserts that no column has
 * moved, and a moved column's message prints the original and current column lists.
 * `createOpenPositions` builds `EyePosition` objects from rows whose type is holding.
 * `fillAnnualizedReturn` fills a per-year returns column from each row's score and dates.
 */
package eye.service.stock;

import eye.service.ServiceEnv;
import eye.service.stock.report.FinanceUtil;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimPosUtil {

  public static final String SHARES_COL = "Shares";
  public static final String VALUE_COL = "PositionSize";
  // TODO: need to rename these and move these constants away from here OR use these and rename similar functions to reuse these.
  public static final String POS_TABLE_NAME = "tradeTable";
  public static final String ANNUALIZED_RETURNS = "average-yearly-returns";
  /**
   * Public, non-final statics, so any caller can change them for everyone.
   */
  public static String WEIGHT_BY_COUNT = "Count", WEIGHT_BY_INVESTMENT = "By Investment",
      WEIGHT_BY_VALUE = "Current Value";
  /**
   * Column names of the first table seen; used only in `assertCheck` messages.
   */
  private static ArrayList<String> originalColumns;
  public static int tickerX, sharesX, startTypeX, endTypeX, startDateX, endDateX, startPriceX;
  private static int endPriceX, valueX, returnX, startValueX, endValueX;
  private static boolean INITED;

  /**
   * Needs a non-empty brokerage. Each row whose `PosType` is holding becomes one `EyePosition`
   * carrying ticker, shares, start date, average cost, brokerage and type. A row that fails is
   * reported and skipped, and the other rows still load.
   */
  public static NamedMap<EyePosition> createOpenPositions(EyeTable table, String brokerage) {
    if (StringUtil.isEmpty(brokerage)) {
      throw new UserException("How did we end up with a null brokerage?", false);
    }
    updateColumns(table);
    Log.config("Start position update with " + table.size() + " orders and brokerage "
        + brokerage, "data.analysis");
    NamedMap<EyePosition> newPos = new NamedMap();
    for (int rowX = 0; rowX < table.size(); rowX++) {
      PosType type = SimPosUtil.getType(table.getRow(rowX));
      if (type.isHolding()) {
        EyePosition pos = new EyePosition();
        try {
          pos.setTicker((String) table.get(rowX, tickerX));
          pos.setShares(table.getDouble(rowX, sharesX));
          pos.start = table.getDate(rowX, startDateX);
          pos.avgCost = table.getDouble(rowX, startPriceX);
          pos.setBrokerage(brokerage);
          pos.setType(type);
          pos.validate();
          newPos.put(pos);
        }
        catch (Throwable e) {
          ServiceEnv.report(new UserException("Cannot import trade for " + pos.getTicker(),
              e));
        }
      }
    }
    return newPos;
  }

  /**
   * Example: a text score gives 0.0. A score of 20 held 200 days, or any score below -100, is
   * copied unchanged. A score held 365 days or more is turned from a percent into a growth factor,
   * annualized over the two dates by `FinanceUtil`, then turned back into a percent.
   */
  public static void fillAnnualizedReturn(EyeTable table) {
    updateColumns(table);

    int col = table.getColumnIndex(ANNUALIZED_RETURNS);
    table.get(ANNUALIZED_RETURNS);
    table.addColumnDescription(ANNUALIZED_RETURNS,
        "Average yearly returns.  <br> "
            + "Note: Only positions held for more then one year are averaged.");

    // Index 0 is not accepted; the column must exist and not be the first one.
    assert col > 0;
    for (Object[] row : table.getRows()) {
      if (row[returnX] instanceof String) {
        row[col] = 0.0;
      }
      else {
        double score = (Double) row[returnX];
        Date startDate = SimPosUtil.getStartDate(row);
        Date endDate = SimPosUtil.getEndDate(row);
        int days = DateUtil.getDays(startDate, endDate);
        if (score < -100 || days < 365) {
          row[col] = score;
        }
        else {
          score = NumberUtil.toGeoFromPercent(score);
          double result = FinanceUtil.adjustToAnnual(startDate, endDate, score);
          result = NumberUtil.toPercentFromGeo(result);
          row[col] = result;
        }
      }
    }
  }

  public static Date getEndDate(Object[] row) {
    assert INITED;
    return DateUtil.toDate(row[endDateX]);
  }

  /**
   * Returns the still-holding rows, keyed by ticker id.
   */
  public static Map<String, Object[]> getOpenPositions(EyeTable pythonTable) {
    updateColumns(pythonTable);
    HashMap<String, Object[]> open = new HashMap();
    for (Object[] row : pythonTable.getRows()) {
      if (isHolding(row[endTypeX])) {
        String id = (String) row[tickerX];
        assert open.get(id) == null : id + " has multiple open positions?\n";
        open.put(id, row);
      }
    }
    return open;
  }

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
   * Traces: a pending start with 10 shares gives PENDING_BUY. A non-pending start, "pending" end
   * and -5 shares gives PENDING_COVER. A "still holding" end with -5 shares gives SHORTING. Any
   * other non-pending end with 10 shares gives SOLD.
   */
  public static PosType getType(String startType, String endType, double shares) {
    final boolean shorted = shares < 0;
    final boolean pendingOpen = StringUtil.safeContains(startType, "pending");
    final boolean pendingClose = StringUtil.safeContains(endType, "pending");
    // A pending start is never closed. Otherwise a pending end, or any end but exactly "still
    // holding", means closed.
    final boolean closed = !pendingOpen
        && (pendingClose || !"still holding".equals(endType));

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

  public static boolean isHolding(Object endType) {
    return ((String) endType).equals("still holding");

  }

  public static boolean isPending(EyeTable trades, int row) {
    return isPending(trades.getRow(row));
  }

  public static boolean isPending(Object type) {
    return ((String) type).contains("pending");
  }

  /**
   * Does not assert `INITED`; the cached indexes must already be set by `updateColumns`.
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
   * Anything neither pending nor still holding counts as sold, covered shorts included.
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
   * Keeps the sign: shares of -20 with d of 5 become -5. The `PositionSize` cell becomes shares
   * times the end-price cell, which must be a `Double`.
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
    row[valueX] = getShares(row) * (Double) row[endPriceX];
  }

  public static void setShares(Object[] row, double shares) {
    assert INITED;
    row[sharesX] = shares;
  }

  /**
   * The checks compare the previous table's indexes with the new table before they are reloaded. A
   * moved column therefore fails the assertion, and with assertions off it is silently accepted.
   */
  public static void updateColumns(EyeTable table) {
    if (!INITED) {
      INITED = true;
      originalColumns = table.getColumnNames();
    }
    else {
      assert originalColumns != null;
      // `assertCheck` returns true only to sit inside an assert, so with assertions disabled none
      // of these lookups run.
      assert assertCheck(tickerX, "TickerId", table);
      assert assertCheck(sharesX, "Shares", table);
      assert assertCheck(startTypeX, "Start_Type", table);
      assert assertCheck(endTypeX, "End_Type", table);
      assert assertCheck(startDateX, "Start_Date", table);
      assert assertCheck(endDateX, "End_Date", table);
      assert assertCheck(startPriceX, "Start_Price", table);
      assert assertCheck(startValueX, "start-value", table);
      assert assertCheck(endValueX, "end-value", table);
    }
    // Reloaded on every call, so the cached indexes always follow the most recent table.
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
    endPriceX = table.findColumn("End_Price");
    sharesX = table.findColumn(SHARES_COL);
    valueX = table.findColumn(VALUE_COL);
    startValueX = table.findColumn("start-value");
    assert startValueX > 0;
    endValueX = table.findColumn("end-value");
    assert endValueX > 0;
    returnX = table.findColumn("score");
    assert returnX > 0;

  }

  /**
   * Fails with a message naming the moved column, its old and new positions, and both column
   * lists, tab-separated, for comparison.
   */
  private static boolean assertCheck(int col, String name, EyeTable table) {
    assert col == table
        .findColumn(name) : name + " was at position " + col + " and now is at position "
            + table.findColumn(name) + "\n Original vs Current:\n\t"
            + ListUtil.toString(originalColumns, "\t") + "\n\t"
            + ListUtil.toString(table.getColumnNames(), "\t");
    return true;
  }

  /**
   * Instance method, unlike the rest of the class. Treats any end type mentioning "pending" or
   * "holding" as open.
   */
  public boolean isClosed(Object[] row) {
    assert INITED;
    String type = (String) row[endTypeX];
    return !type.contains("pending") && !type.contains("holding");
  }

}
