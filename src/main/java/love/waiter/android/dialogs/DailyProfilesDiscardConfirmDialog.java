/*
 * Builds a dialog whose title, text and discard button depend on the fromCoupDoubleButton flag
 * given to the constructor; the opener adds a listener through setListener, the discard button
 * reports to it, and the close button only dismisses.
 */
package love.waiter.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import love.waiter.android.R;
import love.waiter.android.common.ActivitiesHelper;

/**
 * Opened for a user who has no coup double and is not VIP, so who can't search again today: it
 * says so, and offers to discard today's profile (not from the coup double button, which shows
 * when there is none).
 */
public class DailyProfilesDiscardConfirmDialog extends Dialog {

    /**
     * Implemented by the opener; the discard button calls onDiscardDailyProfiles with this dialog.
     */
    public interface DailyProfilesDiscardConfirmDialogListener {
        void onDiscardDailyProfiles(DailyProfilesDiscardConfirmDialog dialog);

        void onRelaunchDailyProfilesSearch(DailyProfilesDiscardConfirmDialog dialog);
    }

    private final Activity activity;
    private final boolean fromCoupDoubleButton;
    private DailyProfilesDiscardConfirmDialogListener listener;

    public DailyProfilesDiscardConfirmDialog(Activity activity, boolean fromCoupDoubleButton, boolean hasUsedCoupDoubleToday) {
        super(activity);
        this.activity = activity;
        this.fromCoupDoubleButton = fromCoupDoubleButton;
    }

    public void setListener(DailyProfilesDiscardConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is removed before setContentView, as Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_discard_daily);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 80% of the screen, truncated to whole pixels: a 1080 px wide screen gives 864
        // px; the height wraps the content.
        getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(activity) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.title)).setText(fromCoupDoubleButton ? R.string.coup_double_dialog_title : R.string.discard_dialog_title);
        ((TextView) findViewById(R.id.text)).setText(fromCoupDoubleButton ? R.string.coup_double_dialog_text : R.string.discard_dialog_text);
        View discard = findViewById(R.id.discardButton);
        discard.setVisibility(fromCoupDoubleButton ? View.GONE : View.VISIBLE);
        // setListener must have been called before the button is tapped; the dialog itself stays
        // open, leaving dismissal to the listener.
        discard.setOnClickListener(v -> listener.onDiscardDailyProfiles(this));
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }
}
