/*
 * Runs one of three steps on an admission request. Action 0 continues it, and 1 offers a choice
 * between LicenseRequestTask modes 0 and 2. Any other value reloads the license, clears the
 * activation draft and opens the license screen.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class DeferredAction implements Runnable {
    public final int action;
    public final AdmissionRequest owner;

    public DeferredAction(AdmissionRequest admissionRequest, int mode) {
        this.action = mode;
        this.owner = admissionRequest;
    }

    @Override
    public final void run() {
        int  i = this.action;
        AdmissionRequest request = this.owner;
        switch (i){
            case 0:request.proceed();break;
            case 1:request.showChoice(new LicenseRequestTask(request,0),new LicenseRequestTask(request,2));break;
            // The request's host context must be a MainActivity, or this cast throws
            // ClassCastException.
            default:MainActivity activity=((MainActivity)request.host.context);activity.loadLicense();activity.activationDraft=null;activity.showLicenseScreen();break;
        }
        
    }
}
