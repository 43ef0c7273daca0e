/*
 * Goes through every stored session key, skipping the rejection bookkeeping keys, and loads each
 * session. For each session whose payload equals the given one, it writes a rejection note and the
 * current time under keys derived from that session id.
 */
package app.school;

import android.content.Context;

import java.util.ArrayList;

/** Marks stored sessions as rejected. */
public final class SessionRejecter {
    public final Object context;

    public SessionRejecter(Object ctx) {
        context = ctx;
    }

    /** Stores an HTTP 401 rejection note and its time for every stored session whose
     *  value matches {@code payload}. */
    public void rejectSession(String payload) {
        Context ctx = (Context) context;
        // All keys are gathered before any write, so the pass over preferences ends before the
        // edits begin.
        ArrayList<String> sessionList = new ArrayList<>();
        for (String key : ctx.getSharedPreferences("school-sessions-v1", Context.MODE_PRIVATE).getAll().keySet()) {
            // Both "reject/<sid>" and "reject/at/<sid>" share this prefix, so one test excludes
            // both.
            if (!key.startsWith("reject/")) { sessionList.add(key); }
        }
        for (String sid : sessionList) {
            CachedBatch sessionEntity = CryptoUtils.loadSession(ctx, sid);
            // Sessions that fail to load come back null and are skipped; more than one session can
            // match and be marked.
            if (sessionEntity != null && sessionEntity.payload.equals(payload)) {
                try {
                    ctx.getSharedPreferences("school-sessions-v1", Context.MODE_PRIVATE).edit()
                        .putString("reject/" + sid,
                            "سبب الرفض من الوزارة: HTTP 401 — التوكن لسه محفوظ ومش هيتشال، وبيتجدد بس لما ينتهي وقته.")
                        .putLong("reject/at/" + sid, System.currentTimeMillis()).commit();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
