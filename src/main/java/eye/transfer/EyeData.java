/*
 * Holds one record of keyed values in an insertion-ordered map and offers typed reads over it. The
 * plain getters cast whatever is stored, while getLong, getBoolean and the require methods convert
 * numbers and strings on read, and require throws when a key is absent or null. A per-process
 * instance id is made lazily under the class lock and kept until clear is called.
 */
package eye.transfer;

import eye.service.ConnectionService;
import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keyed data as it travels to and from the server. The contents map is what EyeYaml
 * writes and reads: nested maps come back as EyeData, tables as EyeTable.
 */
public class EyeData implements Namable, PrettyPrintable, Cloneable {

	public static final String WATCHLIST_ID = "watchlist.id";

	public static final String TRADING_MODEL_NAME = "tradingModel.name";

	public static final String TRADING_MODEL_ID = "tradingModel.id";

	/**
	 * Shared by every instance; only the synchronized static methods touch it, so they hold the
	 * class lock.
	 */
	private static String instanceId;

	/**
	 * getEntries and toPrettyString walk entries in the order keys were first put.
	 */
	LinkedHashMap<String, Object> contents = new LinkedHashMap<String, Object>();

	public EyeData() {
	}

	public EyeData(String name) {
		setName(name);
	}

	/**
	 * The given map is used as is, not copied, so later changes made through it show here.
	 */
	public EyeData(LinkedHashMap<String, Object> contents) {
		this.contents = contents;
	}

	/** forgets the instance id, so the next session gets a new one */
	public static synchronized void clear() {
		instanceId = null;
	}

	/** identifies this client instance to the server, e.g. for client task ids */
	public static synchronized String getInstanceId() {
		if (instanceId == null)
			instanceId = UUID.randomUUID().toString().substring(0, 8);
		return instanceId;
	}

	/** record ids travel as strings of digits */
	public static boolean isId(String key) {
		// The 18-digit cap keeps any passing string within long range, since Long.MAX_VALUE has 19
		// digits; e.g. "123" is true, "12a" and "" are false.
		if (key == null || key.isEmpty() || key.length() > 18)
			return false;
		for (int i = 0; i < key.length(); i++) {
			if (!Character.isDigit(key.charAt(i)))
				return false;
		}
		return true;
	}

	public <T> T get(String key) {
		// Unchecked cast: a wrong T fails only where the caller uses the value, with a
		// ClassCastException.
		return (T) contents.get(key);
	}

	public Long get(String key, long defaultValue) {
		Long value = getLong(key);
		return value == null ? defaultValue : value;
	}

	public Boolean getBoolean(String key) {
		Object value = contents.get(key);
		if (value == null || value instanceof Boolean)
			return (Boolean) value;
		// Text reads as true only for "true" in any case; e.g. " yes " gives false.
		return Boolean.valueOf(value.toString().trim());
	}

	public String getDataType() {
		return get("dataType");
	}

	public String getDescription() {
		return get("description");
	}

	public Iterable<Map.Entry<String, Object>> getEntries() {
		return contents.entrySet();
	}

	@Override
	public String getLabel() {
		return get("label");
	}

	public Long getLong(String key) {
		Object value = contents.get(key);
		if (value == null || value instanceof Long)
			return (Long) value;
		// Other numbers are truncated, e.g. 2.9 gives 2.
		if (value instanceof Number)
			return ((Number) value).longValue();
		// E.g. " 42 " gives 42; text that is not a whole number throws NumberFormatException.
		return Long.valueOf(value.toString().trim());
	}

	@Override
	public String getName() {
		return get("name");
	}

	public void remove(String key) {
		contents.remove(key);
	}

	public <T> T require(String key) {
		Object value = contents.get(key);
		// A key mapped to null counts as missing.
		if (value == null)
			throw new IllegalStateException(key + " is required, but " + toHandle() + " only has "
					+ contents.keySet());
		return (T) value;
	}

	public boolean requireBoolean(String key) {
		// Calling require first makes a missing key throw the descriptive exception instead of a
		// NullPointerException when unboxing.
		require(key);
		return getBoolean(key);
	}

	public Date requireDate(String key) {
		return DateUtil.toDate(require(key));
	}

	public double requireDouble(String key) {
		Object value = require(key);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return NumberUtil.parseDouble(value.toString());
	}

	public long requireLong(String key) {
		require(key);
		return getLong(key);
	}

	public void set(String key, Object value) {
		contents.put(key, value);
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setLabel(String label) {
		set("label", label);
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setType(String type) {
		set("dataType", type);
	}

	/** number of entries */
	public int size() {
		return contents.size();
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		for (Map.Entry<String, Object> entry : contents.entrySet()) {
			Object value = entry.getValue();
			b.append(prefix).append(entry.getKey()).append(": ");
			if (value instanceof PrettyPrintable)
				((PrettyPrintable) value).toPrettyString(prefix + "   ", b);
			else
				b.append(ObjectUtil.format(value));
		}
	}

	@Override
	public String toString() {
		String name = getName();
		// E.g. "EyeData AAPL [name, label]", or without the name when there is none.
		return getClass().getSimpleName() + (name == null ? "" : " " + name) + " " + contents.keySet();
	}

	public String toYaml() {
		return ConnectionService.getYaml().dumpData(this);
	}

	/** copies get their own contents map; the values are shared */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		EyeData copy = (EyeData) super.clone();
		// LinkedHashMap.clone is shallow, so both maps point at the same value objects.
		copy.contents = (LinkedHashMap<String, Object>) contents.clone();
		return copy;
	}
}
