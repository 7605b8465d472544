/*
 * Abstract receiver of one value; errors are logged by default, then rethrown wrapped.
 */
package eye.util.charactoristic;

import eye.util.ExceptionUtil;
import eye.util.logging.Log;

public abstract class Callback<T> {

  public abstract void call(T value);

  // override to handle error
  public void onError(Throwable e) {
    Log.report(e);
    throw ExceptionUtil.wrap(e);
  }
}
