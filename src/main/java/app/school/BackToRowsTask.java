/*
 * Runs the back and new-list buttons of result pages for a school code; the integer code picks the
 * branch. Report pages go back to the reports menu, the grade pages of the class-sheets and review
 * flows reload their grades list through SchoolActionTask3 (13 and 11), a batch lookup starts a new
 * list, an unverified download result goes back to the school, and the languages result goes back
 * to the student affairs menu.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class BackToRowsTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public BackToRowsTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 5:
                activity.showGroupSearch(argument);
                break;
            case 11:
                activity.showReports(argument);
                break;
            case 13:
                activity.showReports(argument);
                break;
            case 15:
                new SchoolActionTask3(activity, argument, 13).run();
                break;
            case 17:
                new SchoolActionTask3(activity, argument, 13).run();
                break;
            case 18:
                new SchoolActionTask3(activity, argument, 11).run();
                break;
            case 19:
                activity.selectSchool(argument);
                break;
            default:
                // 20, the back button of the languages result.
                activity.showGraduationReportMenu(argument);
                break;
        }
    }
}
