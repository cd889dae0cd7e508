package love.waiter.android.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONObject;

import love.waiter.android.R;
import retrofit2.Response;

public class ErrorHandlerUtils {

    /**
     * The message of a failed call: the exception's for a network failure, else the server's
     * error message ({"error":{"message":...}}) or the HTTP status.
     */
    public static String getErrorMessage(Throwable t, Response<?> response) {
        if (t != null) {
            return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        }
        if (response == null) {
            return null;
        }
        try {
            JSONObject body = new JSONObject(response.errorBody().string());
            JSONObject error = body.optJSONObject("error");
            return error != null ? error.optString("message") : body.optString("message");
        } catch (Exception e) {
            return "HTTP " + response.code();
        }
    }

    /**
     * Shows a dialog with the message, a retry and a cancel button. Either button closes the
     * dialog, then runs its listener when there is one. The dialog is returned already shown.
     */
    public static Dialog alert(Activity activity, String message, View.OnClickListener onRetry, View.OnClickListener onCancel) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_error);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.text)).setText(message);
        dialog.findViewById(R.id.retryButton).setOnClickListener(v -> {
            dialog.dismiss();
            if (onRetry != null) {
                onRetry.onClick(v);
            }
        });
        dialog.findViewById(R.id.cancelButton).setOnClickListener(v -> {
            dialog.dismiss();
            if (onCancel != null) {
                onCancel.onClick(v);
            }
        });
        dialog.show();
        return dialog;
    }
}
