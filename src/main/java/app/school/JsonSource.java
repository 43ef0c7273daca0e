/*
 * Supplies one JSON object on demand through fetch().
 */
package app.school;

import org.json.JSONObject;

public interface JsonSource {
  JSONObject fetch();
}
