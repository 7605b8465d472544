/*
 * Runtime exception whose message is word-wrapped at 100 columns before being stored. The code,
 * title and user-error flag are plain fields set after construction, and only subclasses can
 * change userError.
 */
package eye.util;

public class UtilException extends RuntimeException {
	String fullMessage;
	
	private String title;
	
	protected boolean userError = false;
	private String code;
	
	public UtilException(String x) {
		super(StringUtil.wordWrap(x, 100));
	}
	
	public UtilException(String x, Throwable e) {
		super(StringUtil.wordWrap(x, 100), e);
	}
	
	/**
	 * No wrapping here; RuntimeException builds the message from the cause.
	 */
	public UtilException(Throwable t) {
		super(t);
	}

	public String getCode() {
		return this.code;
	}
	
	public String getTitle() {
	    return this.title;
	}
	
	public boolean isUserError() {
		return userError;
	}
	
	public void setCode(String x) {
		code = x;
	}
	
	public void setTitle(String newTitle) {
	    this.title = newTitle;
	}
}
