/*
 * Bounded, newest-first buffer of HTML fragments. emit prepends each item and drops the oldest
 * once limit is reached. A Throwable becomes its message for a UserException, otherwise an HTML
 * stack trace.
 */
package eye.util.collection;

import eye.util.ExceptionUtil;
import eye.util.UserException;

import java.util.Vector;

public class HtmlMessageQueue {
  public Vector<CharSequence> list = new Vector<>();

  public int limit = 100;

  public void clear() {
    list.clear();
  }

  public synchronized void emit(CharSequence item) {
    if (list.size() == limit) {
      list.remove(list.size() - 1);
    }
    list.add(0, item);
  }

  public void emit(Throwable e) {
    if (e instanceof UserException) {
      emit(e.getMessage());
    } else {
      emit(ExceptionUtil.toHTMLWithStackTrace(e));
    }
    // The rule is prepended after the message, so in newest-first order it sits above it.
    emit("<hr>");
  }

  public void emitLine(CharSequence item) {
    emit(item + "</br>");
  }

  public int size() {
    return list.size();
  }

  public String toString(String sep) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        b.append(sep);
      }
      b.append(list.get(i));
    }
    return b.toString();
  }
}
