/*
 * Forwards ConnectivityManager's onAvailable to the owner's handler as UiFollowUp kind 1, so
 * the reaction runs on the handler's thread instead of the callback thread.
 */
package app.school;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {

    public final NetworkWatcher owner;

    public NetworkAvailabilityCallback(NetworkWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        owner.handler.post(new UiFollowUp(this, 1));
    }

}
