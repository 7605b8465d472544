/*
 * Declares adding, reading and replacing a map of string query parameters.
 */
package eye.util.charactoristic;

import java.util.Map;

public interface HasQueryParams {

  void addQueryParam(String key, String value);

  Map<String, String> getQueryParams();

  void setQueryParams(Map<String, String> queryParam);
}
