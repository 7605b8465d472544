/*
 * An exception type for user-facing stock-service errors.
 */
package eye.service.stock;

import eye.util.UserException;

public class UserStockServerException extends UserException 
	{

	public UserStockServerException(String msg, boolean important)
		{
		super(msg,important);
		}

	}
