/*
 * A type name set explicitly, or else derived once from the class through ClassUtil.getRoot and
 * the subclass's type suffix, and then cached. The suffix itself is used when getRoot yields an
 * empty string. Subclasses must override getTypeSuffix, because the base version throws.
 */
package eye.util;

public abstract class TypedObject implements HasType {

	private String type;

	public String getDefaultType() {
		String x = ClassUtil.getRoot(getClass(), getTypeSuffix());
		if (x.length() == 0) {
			return getTypeSuffix();
		} else {
			return x;
		}
	}
	
	public final String getRawType() {
		// Unlike getType, this never fills in the default, so it can return null.
		return type;
	}
	
	@Override
	 public final String getType() {
		if (type == null) {
			type = getDefaultType();
		}
		return type;
	}
	
	
	public boolean isTypeNull() {
		return type == null;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	 public String toString() {
		 return getType() + " instance";
	}
 
 protected boolean assertRequired(String type, Object value) {
		// Checked only when assertions are enabled; always returns true.
		assert value != null : this + " cannot have a null " + type;
		return true;
  }
  
	protected boolean assertRequired(String type, String value) {
			assert value != null && value.trim().length() > 0 : this + " cannot have a null or empty " + type;
			return true;
	 }

	protected String getTypeSuffix() {
		throw ExceptionUtil.throwUnsupported();
	}
	
}
