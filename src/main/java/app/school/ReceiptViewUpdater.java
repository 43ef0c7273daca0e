/*
 * Updates the receipt panel on the main screen from the outcome of a receipt-status request, which
 * is either an error text or a JSON response with an optional receipt and payment details. An
 * accepted receipt removes the panel from the content layout. Otherwise the panel stays visible
 * with a status line, an upload button shown only when a receipt is missing or rejected, and a
 * detail line listing whichever payment methods were given. It reads and writes widgets, so it
 * must run on the UI thread.
 */
package app.school;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class ReceiptViewUpdater implements Runnable {
    public final String errorMessage;
    public final TextView statusText;
    public final TextView detailText;
    public final Button uploadButton;
    public final JSONObject receiptJson;
    public final LinearLayout receiptLayout;
    public final MainActivity activity;
    public final String receiptKey;

    public ReceiptViewUpdater(String errorMessage, TextView statusText, TextView detailText, Button uploadButton, JSONObject receiptJson, LinearLayout receiptLayout, MainActivity activity, String receiptKey) {
        this.errorMessage = errorMessage;
        this.statusText = statusText;
        this.detailText = detailText;
        this.uploadButton = uploadButton;
        this.receiptJson = receiptJson;
        this.receiptLayout = receiptLayout;
        this.activity = activity;
        this.receiptKey = receiptKey;
    }

    @Override
    public final void run() {
        String receiptKey = this.receiptKey;
        String errorMessage = this.errorMessage;
        TextView statusText = this.statusText;
        TextView detailText = this.detailText;
        View uploadButton = this.uploadButton;
        // An error shows only the message and hides the details and upload button, leaving the
        // panel's own visibility unchanged.
        if (errorMessage != null) {
            statusText.setText(errorMessage);
            detailText.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            return;
        }
        JSONObject receiptJson = this.receiptJson;
        // A null response is treated like one without a receipt: the state becomes empty and the
        // panel asks for an upload.
        JSONObject receipt = receiptJson == null ? null : receiptJson.optJSONObject("receipt");
        String receiptState = receipt == null ? "" : receipt.optString("state", "");
        JSONObject paymentJson = receiptJson == null ? null : receiptJson.optJSONObject("payment");
        String paymentText = "";
        if (paymentJson != null) {
            // Each non-empty payment method gets its own line, with newlines only between lines.
            // If only bank and wallet are set, the result is two lines with no leading newline.
            StringBuilder builder = new StringBuilder();
            String instaPay = paymentJson.optString("instapay", "");
            String bank = paymentJson.optString("bank", "");
            String wallet = paymentJson.optString("wallet", "");
            if (!instaPay.isEmpty())
                builder.append("إنستا باي: ").append(instaPay);
            if (!bank.isEmpty()) {
                if (builder.length() > 0)
                    builder.append('\n');
                builder.append("تحويل بنكي: ").append(bank);
            }
            if (!wallet.isEmpty()) {
                if (builder.length() > 0)
                    builder.append('\n');
                builder.append("محفظة إلكترونية: ").append(wallet);
            }
            paymentText = builder.toString();
        }
        // Only the exact state accepted hides the panel. Any state other than rejected, including
        // an empty state on a present receipt, is shown as waiting for review.
        boolean accepted = "accepted".equals(receiptState);
        LinearLayout receiptLayout = this.receiptLayout;
        MainActivity activity = this.activity;
        if (accepted) {
            receiptLayout.setVisibility(View.GONE);
            activity.contentLayout.removeView(receiptLayout);
        } else {
            receiptLayout.setVisibility(View.VISIBLE);
            if (receipt == null) {
                statusText.setText("لسه مرفعتش إيصال الاشتراك. ارفع صورة أو PDF لإثبات الدفع.");
                uploadButton.setVisibility(View.VISIBLE);
                try {
                    // The toast appears once per receiptKey because the flag is stored before it
                    // is shown; any exception here is ignored so the panel still updates.
                    SharedPreferences prefs = activity.getSharedPreferences("receipt-ui", 0);
                    if (!prefs.getBoolean("notified/" + receiptKey, false)) {
                        prefs.edit().putBoolean("notified/" + receiptKey, true).apply();
                        Toast.makeText(activity, "فيه خطوة جديدة: ارفع إيصال الاشتراك من الرئيسية", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception exception) {
                }
            } else if ("rejected".equals(receiptState)) {
                String reason = receipt.optString("reason", "");
                // The reason is appended only when the server sent a non-empty one.
                statusText.setText(
                        "الإيصال مرفوض" + (reason.isEmpty() ? "" : "، السبب: " + reason) + ". ارفع إيصال تاني.");
                uploadButton.setVisibility(View.VISIBLE);
            } else {
                statusText.setText("الإيصال وصل، وفي انتظار مراجعة المطور.");
                uploadButton.setVisibility(View.GONE);
            }
            // Payment details are shown in every state except accepted, including while a receipt
            // awaits review.
            if (paymentText.isEmpty()) {
                detailText.setVisibility(View.GONE);
            } else {
                detailText.setText(paymentText);
                detailText.setVisibility(View.VISIBLE);
            }
        }
    }
}
