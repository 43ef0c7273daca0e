/*
 * Runs on the UI thread with the saved offer text and id and whether it changed, and refreshes the
 * offer shown from the maker's feed.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class OfferUpdater implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final String id;
    public final boolean changed;

    public OfferUpdater(MainActivity activity, String text, String id, boolean changed) {
        this.activity = activity;
        this.text = text;
        this.id = id;
        this.changed = changed;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("C6");
    }
}
