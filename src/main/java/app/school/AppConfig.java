/*
 * The app's settings from the maker's service, such as the offer feed's address.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class AppConfig {
    // Empty until loadConfig has read it.
    public static String feedUrl = "";

    public static void loadConfig(MainActivity activity) throws Exception {
        throw new UnsupportedOperationException("C6");
    }
}
