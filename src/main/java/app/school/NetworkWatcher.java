/*
 * Watches the network while an annual licence is active, so the app's trusted time can be
 * refreshed: it listens for a network coming up and checks every 15 minutes, both on its own
 * handler thread, and runs one refresh at a time. scanning is true while a refresh runs; stopped
 * ends the checks.
 */
package app.school;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;

import com.amintech.demo.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkWatcher {
    public final MainActivity activity;
    public final Handler handler;
    public volatile boolean scanning;
    public volatile boolean stopped;

    public NetworkWatcher(MainActivity activity) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread("network-watcher");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    // Listens for a network and starts the periodic check (PeriodicTask kind 0).
    public void start() {
        activity.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new NetworkAvailabilityCallback(this));
        handler.post(new PeriodicTask(this, 0));
    }

    // A network came up.
    public void refresh() {
        if (!stopped) checkNetwork();
    }

    // Starts a refresh when a network with internet access is up and none is running.
    public void checkNetwork() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (stopped || scanning || caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
        submit(null);
    }

    // Refreshes the trusted time; a given panel is told the outcome (TaskRunnable2 kind 1).
    // The time is the "Date" of the ministry server's answer (the school server setting), kept
    // with the elapsed time and boot count of that moment as MainActivity.currentTrustedTime reads it.
    public void submit(SchoolPanelTask panel) {
        if (stopped || scanning) return;
        scanning = true;
        handler.post(() -> {
            boolean updated = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(activity.getPrefs().getString("schoolApiUrl", "https://studaapi.emis.gov.eg")).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.getResponseCode();
                long serverTime = conn.getHeaderFieldDate("Date", 0L);
                long elapsed = SystemClock.elapsedRealtime();
                conn.disconnect();
                if (serverTime > 0L) {
                    updated = activity.getStatePrefs().edit().putLong("trustedTime", serverTime).putLong("trustedElapsed", elapsed)
                            .putInt("trustedBoot", Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1)).commit();
                }
            } catch (Exception e) {
                updated = false;
            }
            activity.runOnUiThread(new TaskRunnable2(this, panel, updated, 1));
        });
    }
}
