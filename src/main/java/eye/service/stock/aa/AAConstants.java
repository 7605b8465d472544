/*
 * Holds the storage path prefix and master-table column layout for factor sets.
 */
package eye.service.stock.aa;

public class AAConstants {
	public static final String PATH_PREFIX = "factor-sets/";
	public static final String MASTER_TABLE_COLUMNS = "ticker:String, begin:Date, end:Date, table:String";
}
