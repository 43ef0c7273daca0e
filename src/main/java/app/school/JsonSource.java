/*
 * Supplies one JSON object on demand through read().
 */
package app.school;

import org.json.JSONObject;

public interface JsonSource {
  JSONObject read();
}
