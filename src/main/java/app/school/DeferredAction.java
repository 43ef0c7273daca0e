/*
 * Runs one of three steps on an admission request. Action 0 continues it, and 1 offers a choice
 * between LicenseRequestTask modes 0 and 2. Any other value reloads the license, clears the
 * activation draft and opens the license screen.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class DeferredAction implements Runnable {
    public final int action;
    public final RequestHub owner;

    public DeferredAction(RequestHub admissionRequest, int mode) {
        this.action = mode;
        this.owner = admissionRequest;
    }

    @Override
    public final void run() {
        int  i = this.action;
        RequestHub request = this.owner;
        switch (i){
            case 0:request.proceed();break;
            case 1:request.submit(new LicenseRequestTask(request,0),new LicenseRequestTask(request,2));break;
            // The hub's holder activity must be a MainActivity, or this cast throws
            // ClassCastException.
            default:MainActivity activity=((MainActivity)request.holder.activity);activity.loadLicense();activity.activationDraft=null;activity.showLicenseScreen();break;
        }
        
    }
}
