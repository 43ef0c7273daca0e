/*
 * Runs on the UI thread with the saved offer text and id and whether it changed, and refreshes the
 * offer shown from the maker's feed.
 */
package app.school;

import android.content.Context;

import com.amintech.demo.MainActivity;

/**
 * Applies a changed offer text at once, then reads the JSON offer feed on a background thread,
 * saves its text and id, and shows the offer on the UI thread; with no feed address or a failed
 * read, the given text is shown instead.
 */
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
        // A changed, non-empty text is set now; the thread below replaces it when it finishes.
        if (changed && !text.isEmpty()) activity.offerText = text;
        String feed = AppConfig.feedUrl;
        new Thread(() -> {
            String shown;
            try {
                if (feed.isEmpty()) throw new Exception("no feed");
                org.json.JSONObject offer;
                try (java.io.InputStream in = new java.net.URL(feed).openStream()) {
                    offer = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                }
                shown = offer.optString("text");
                // The given id is saved when the feed has none; a feed without "text" saves and
                // shows an empty string.
                activity.getSharedPreferences("offer-feed", Context.MODE_PRIVATE).edit().putString("text", shown).putString("id", offer.optString("id", id)).commit();
            } catch (Exception e) {
                shown = text;
            }
            // Copied to a final local because shown is reassigned and the lambda must capture it.
            String offerText = shown;
            activity.runOnUiThread(() -> {
                activity.offerText = offerText;
                activity.showMessage("عرض المطور", offerText.isEmpty() ? "مفيش عروض دلوقتي" : offerText);
            });
        }, "offer").start();
    }
}
