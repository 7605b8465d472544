/*
 * Default methods over a nullable String-to-Object map supplied by getMetadata and setMetadata.
 * Reads treat a missing map or a missing key as absent and return false or the given default.
 * setMeta creates the map lazily and calls onChangeMeta only when the stored value changes, so
 * equal writes fire nothing.
 */
package eye.util.charactoristic;

import eye.util.BooleanUtil;
import eye.util.ObjectUtil;

import java.util.HashMap;

public interface HasMeta {
  default boolean getBooleanMeta(String key) {
    if (getMetadata() == null) {
      return false;
    }
    Object value = getMetadata().get(key);
    if (value == null) {
      return false;
    }
    return BooleanUtil.toBoolean(value);
  }

  default <T> T getMeta(String key) {
    return getMeta(key, null);
  }

  default <T> T getMeta(String key, T defaultValue) {
    if (getMetadata() == null) {
      return defaultValue;
    }
    // Unchecked cast: if T is wrong, the ClassCastException appears at the caller's assignment,
    // not here.
    T value = (T) getMetadata().get(key);
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }

  HashMap<String, Object> getMetadata();

  default void onChangeMeta() {
  }

  default <T> T requireMeta(String key) {
    T t = getMeta(key);
    if (t == null) {
      throw new IllegalStateException(key + " is required");
    }
    return t;
  }

  default void setMeta(String key, Object value) {
    if (getMetadata() == null) {
      setMetadata(new HashMap());
    }
    HashMap<String, Object> meta = getMetadata();
    if (ObjectUtil.equals(meta.get(key), value)) {
      return;
    }
    meta.put(key, value);
    onChangeMeta();
  }

  void setMetadata(HashMap<String, Object> metadata);
}
