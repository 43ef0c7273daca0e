/*
 * Finishes one of three jobs chosen by kind: recording an update-check result on an UpdateManager,
 * ending a network scan on a NetworkWatcher, or opening the absence list in MainActivity. The
 * fields target and argument are untyped and are cast inside run according to kind, so the
 * constructor arguments must match the kind. The three-argument constructor always builds kind 2,
 * which falls into the default branch.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class TaskRunnable2 implements Runnable {

    public final int kind;

    public final Object target;

    public final boolean flag;

    public final Object argument;

    public TaskRunnable2(MainActivity activity, boolean loadDetail, String absenceSchool) {
        this.kind = 2;
        this.target = activity;
        this.flag = loadDetail;
        this.argument = absenceSchool;
    }

    public TaskRunnable2(Object target, Object argument, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public void run() {
        // kind 0: update check finished, 1: network scan finished, any other: open the absence list
        switch (kind) {
        case 0: {
            UpdateManager self = (UpdateManager) target;
            UpdateInfo latest = (UpdateInfo) argument;
            boolean visible = flag;
            // Clears inProgress before updateButton runs, so the button is redrawn with the check
            // already over.
            self.inProgress = false;
            self.pendingUpdate = latest;
            self.updateButton();
            // The "no newer version" message appears only for a visible check with a null result,
            // so a background check that finds nothing stays silent.
            if (visible && latest == null) { self.showMessage("نسختك " + self.getVersionName() + " · مفيش إصدار أحدث منشور."); }
        } break;
        case 1: {
            NetworkWatcher self = (NetworkWatcher) target;
            SchoolPanelTask panel = (SchoolPanelTask) argument;
            boolean timerScan = flag;
            self.scanning = false;
            // scanning is cleared in every case, but the toast needs a watcher that is not stopped
            // and a non-null panel.
            if (!self.stopped && panel != null) { panel.showUpdateToast(timerScan); }
        } break;
        default: {
            MainActivity activity = (MainActivity) target;
            String code = (String) argument;
            // A true flag does nothing here. With a false flag, absentClasses is tried with an
            // ActionRunnable of kind 14, and only a true return loads the cached school's week
            // details and opens the list.
            if (!flag && activity.absentClasses(code, new ActionRunnable(activity, code, 14))) { CachedBatch cached = activity.getCachedSchool(code); activity.loadWeekDetails(cached, code); activity.openAbsenceList(code); }
        } break;
        }
    }

}
