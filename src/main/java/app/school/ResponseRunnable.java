/*
 * Carries a JSON request from fetch to callback in two stages. A kind 1 instance calls
 * JsonSource.fetch on whatever thread runs it. It then posts to the activity's UI thread either a
 * kind 0 instance holding the response or a DelayedFailure holding the exception. The kind 0
 * instance clears the hub's pending flag and passes the data to the callback only if the activity
 * is still alive and the request is current.
 */
package app.school;

import android.app.Activity;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class ResponseRunnable implements Runnable {
   public final RequestHub hub;
   public final int requestId;
   public final int requestVersion;
   public final JsonCallback callback;
   public final Object payload;
   public final int kind;

   public ResponseRunnable(RequestHub state, JsonSource jsonSource, int requestId, int requestVersion, JsonCallback callback) {
      this.kind = 1;
      this.hub = state;
      this.payload = jsonSource;
      this.requestId = requestId;
      this.requestVersion = requestVersion;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            JsonCallback callback = this.callback;
            JSONObject data = (JSONObject)this.payload;
            RequestHub state = this.hub;
            // The flag is cleared before any staleness check, so even a dropped response ends the
            // pending state.
            state.pending = false;
            ErrorReporter errorReporter = state.reporter;
            MainActivity activity = (MainActivity)errorReporter.target;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               try {
                  // Drop responses that belong to an outdated request.
                  if (this.requestId != state.generation) {
                     return;
                  }

                  if (this.requestVersion != activity.batchSize) {
                     return;
                  }

                  callback.accept(data);
               } catch (Exception ex) {
                  errorReporter.report(ex);
               }
            }
            break;
         default:
            JsonSource source = (JsonSource)this.payload;
            int requestId = this.requestId;
            int requestVersion = this.requestVersion;
            JsonCallback responseCallback = this.callback;
            RequestHub hub = this.hub;
            Activity requestActivity = (MainActivity)hub.reporter.target;

            try {
               JSONObject response = source.fetch();
               // The id, version and callback are carried forward so the UI-thread stage can check
               // them.
               requestActivity.runOnUiThread(new ResponseRunnable(hub, requestId, requestVersion, responseCallback, response));
            } catch (Exception ex) {
               requestActivity.runOnUiThread(new DelayedFailure(hub, requestId, requestVersion, ex));
            }
      }

   }

   public ResponseRunnable(RequestHub state, int requestId, int requestVersion, JsonCallback callback, JSONObject responseData) {
      this.kind = 0;
      this.hub = state;
      this.requestId = requestId;
      this.requestVersion = requestVersion;
      this.callback = callback;
      this.payload = responseData;
   }
}
