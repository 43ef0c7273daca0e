/*
 * Self-rescheduling timer task. Kind 0 polls a NetworkWatcher every 900000 ms, and any other kind
 * ticks MainActivity every second to refresh the clock view and recheck the license.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                NetworkWatcher networkWatcher = (NetworkWatcher) obj;
                if (!networkWatcher.stopped) {
                    networkWatcher.checkNetwork();
                    // Reposts itself only while the watcher is not stopped, so setting stopped
                    // ends the loop after the current run.
                    networkWatcher.handler.postDelayed(this, 900000L);
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.updateTrustedClockView();
                // A failing check sets licenseCheckFailed before calling onLicenseExpired, so this
                // path runs the expiry handler at most once and later ticks only update the clock.
                if (!mainActivity.licenseCheckFailed && LicenseUtils.isValid(mainActivity.licenseJson)) {
                    try {
                        mainActivity.checkLicenseValidity();
                    } catch (Exception e) {
                        mainActivity.licenseCheckFailed = true;
                        mainActivity.onLicenseExpired();
                    }
                }
                // Rescheduling stops once the activity is finishing.
                if (!mainActivity.isFinishing()) {
                    mainActivity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
        }
    }
}
