/*
 * The app's settings from the maker's service, such as the offer feed's address.
 */
package app.school;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class AppConfig {
    // Empty until loadConfig has read it.
    public static String feedUrl = "";
    // The maker's service, from MainActivity's "makerApiUrl" setting (read at start); its default
    // is the address this build's update feed names.
    public static String serverUrl = UpdateChecker.baseUrl;

    // Reads the settings the maker's service gives (GET /config): the offer feed's address.
    public static void loadConfig(MainActivity activity) throws Exception {
        JSONObject reply = CryptoUtils.request("GET", "/config", null);
        if (reply.optInt("status") != 200) throw new Exception(CryptoUtils.refusal(reply));
        feedUrl = new JSONObject(reply.getString("body")).optString("feedUrl");
    }
}
