/*
 * Carries one log entry (message, level, category, thrown exception and time) as an event whose
 * associated type is LogHandler, so dispatch hands it to a handler's onLog. Every field has a
 * setter, and saveCopy produces a separate event holding the same values.
 */
package eye.util.logging;

import eye.util.event.AbstractEyeEvent;

import java.util.Date;
import java.util.logging.Level;

public class LogEvent extends AbstractEyeEvent<LogHandler> {

  /**
   * Returned by getAssociatedType as the handler type this event is dispatched to.
   */
  private static Class<LogHandler> TYPE = LogHandler.class;

  private String message;
  private Level level;
  private String category;
  private Throwable thrown;

  private Date time;

  public LogEvent() {
  }

  public LogEvent(String message, Level level, String category,
      Throwable thrown, Date time) {
    setMessage(message);
    this.level = level;
    this.category = category;
    this.thrown = thrown;
    this.time = time;
  }

  @Override
  public void dispatch(LogHandler handler) {
    handler.onLog(this);

  }

  @Override
  public Class<LogHandler> getAssociatedType() {
    return TYPE;
  }

  public String getCategory() {
    return category;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getThrown() {
    return thrown;
  }

  public Date getTime() {
    return time;
  }

  /**
   * The new event shares the same references: the throwable and the Date are not duplicated.
   */
  public LogEvent saveCopy() {
    return new LogEvent(message, level, category, thrown, time);
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setThrown(Throwable thrown) {
    this.thrown = thrown;
  }

  public void setTime(Date time) {
    this.time = time;
  }
}
