/*
 * Re-renders the room/school menu for the same text and ListPair, first moving the activity's
 * shared pageIndex one step for code 0 (back) or code 1 (forward); every other code redraws in
 * place.
 */
package app.school;

public final class RetryTask implements java.lang.Runnable {
  public final int action;
  public final ListPair payload;
  public final java.lang.String text;
  public final com.amintech.demo.MainActivity activity;

  @java.lang.Override public final void run() {
    switch(action){
        case 0:
            // pageIndex changes without a range check here, and the step comes before the redraw
            // so the menu renders the new page.
            activity.pageIndex--;
            activity.showRoomSchoolMenu(text, payload);
            break;
        case 1:
            activity.pageIndex++;
            activity.showRoomSchoolMenu(text, payload);
            break;
        case 2:
            activity.showRoomSchoolMenu(text, payload);
            break;
        default:
            activity.showRoomSchoolMenu(text, payload);
            break;
    }
  }

  public RetryTask(com.amintech.demo.MainActivity activity, java.lang.String text,
      ListPair payload, int action) {
    this.action = action;
    this.activity = activity;
    this.text = text;
    this.payload = payload;
  }
}
