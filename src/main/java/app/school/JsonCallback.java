/*
 * Receives one JSON response on the UI thread through accept(JSONObject).
 */
package app.school;

import org.json.JSONObject;

public interface JsonCallback {
    void accept(JSONObject response);
}
