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

import com.amintech.demo.MainActivity;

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
    public void submit(SchoolPanelTask panel) {
        throw new UnsupportedOperationException("B3");
    }
}
