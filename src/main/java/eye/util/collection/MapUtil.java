package eye.util.collection;

import java.util.HashMap;

public class MapUtil {

	/** A map of one entry, e.g. the arguments of a server request */
	public static HashMap<String, String> create(String key, Object value) {
		HashMap<String, String> map = new HashMap<>();
		map.put(key, value == null ? null : value.toString());
		return map;
	}
}
