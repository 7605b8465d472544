/*
 * Service for backtest bookkeeping. It builds the table layout of status, label and start time,
 * and reads errors and statuses back out of such tables or maps.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;

public class BacktestService extends EyeService
{
   public BacktestService()
   {
      setGlobalService(true);
   }

   public static BacktestService get()
   {
      return ServiceUtil.reqService(BacktestService.class);
   }

   /**
    * Expects the table to hold an "errors" entry of EyeData keyed by label; require is used for
    * both lookups.
    */
   public static String getError(EyeTable table, String label)
   {
      EyeData errors = (EyeData) table.require("errors");
      return (String) errors.require(label);
   }

   public EyeTable createBacktestTable()
   {
      EyeTable table = new EyeTable();
      table.addColumn("status", EyeType.String);
      table.addColumn("label", EyeType.String);
      table.addColumn("started", EyeType.DateTime);
      return table;
   }

   public void populate(String tableText)
   {
   }

   @Override
   protected void init()
   {

   }

   /**
    * Names are stored as text and read back with valueOf, so renaming a constant breaks stored
    * values.
    */
   public enum Status
   {
      ready,
      waiting, // have sent it to remote, waiting for the chart to appear
      error, // exception of some sort
      askAgain; // need to fix something, suggested solutions are presented

      public static Status getValue(EyeTable table, int row)
      {
         // Column 0 is the "status" column created by createBacktestTable.
         String value = (String) table.getValueAt(row, 0);
         return Status.valueOf(value);
      }

      public static Status getValue(LinkedEyeMap<Object> value)
      {
         String status = (String) value.require("status");
         return Status.valueOf(status);
      }

      /**
       * Ready and error both count as available, so a backtest that failed can be run again.
       */
      public boolean isAvailable()
      {
         return this == ready || this == error;
      }
   }
}
