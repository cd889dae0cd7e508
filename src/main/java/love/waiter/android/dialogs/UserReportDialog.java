/*
 * Shows a list of report reasons and passes the chosen one as an integer to a
 * UserReportDialogListener. The six reason views and the close icon all use this dialog as their
 * click handler. onClick highlights the tapped reason, parses that view's tag into the value given
 * to onReportValueSelected, and falls back to an error toast plus onDismiss if the tag is not
 * numeric. The listener comes either from the first constructor or from the activity when it
 * implements the interface.
 */
package love.waiter.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import love.waiter.android.R;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;

public class UserReportDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Both defaults only dismiss, so an override that handles a report must dismiss the dialog
     * itself.
     */
    public interface UserReportDialogListener {
        default public void onReportValueSelected(UserReportDialog pDialog, Integer pValue){
            pDialog.dismiss();
        }
        default public void onDismiss(UserReportDialog pDialog){
            pDialog.dismiss();
        }
    }

    private Activity activity;
    private Boolean isFemale;
    private UserReportDialogListener listener;
    /**
     * The highlighted reason view. It is replaced on each tap, so at most one reason shows as
     * selected.
     */
    private TextView selectedButton;

    /**
     * Takes an explicit listener and leaves isFemale null, which selects the unsuffixed wording.
     */
    public UserReportDialog(Activity pActivity, UserReportDialogListener pListener) {
        super(pActivity);
        activity = pActivity;
        listener = pListener;
    }

    /**
     * Takes the listener from the activity only when the activity implements the interface.
     */
    public UserReportDialog(Activity pActivity, Boolean isFemale) {
        super(pActivity);
        activity = pActivity;
        this.isFemale = isFemale;
        if(activity instanceof UserReportDialogListener){
            listener = (UserReportDialogListener) activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_report_user);

        // fond plus petit que la page
        try {
            // A transparent background lets the layout's own shape show, and the width is 80% of
            // the screen.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(activity) * 0.8),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (NullPointerException ex) {
            Log.e("", "NullPointerException thrown from UserReportDialog but was ignored");
        }

        // Each reason view routes to onClick, which tells them apart by view id.
        TextView reportNotVisibleOnPhotos = findViewById(R.id.reportNotVisibleOnPhotos);
        reportNotVisibleOnPhotos.setOnClickListener(this);
        TextView reportTwoIdenticalProfiles = findViewById(R.id.reportTwoIdenticalProfiles);
        reportTwoIdenticalProfiles.setOnClickListener(this);
        TextView reportFalseIdentity = findViewById(R.id.reportFalseIdentity);
        reportFalseIdentity.setOnClickListener(this);
        TextView reportNoSerious = findViewById(R.id.reportNoSerious);
        reportNoSerious.setOnClickListener(this);
        TextView reportAggressivMessage = findViewById(R.id.reportAggressivMessage);
        reportAggressivMessage.setOnClickListener(this);
        TextView reportScam = findViewById(R.id.reportScam);
        reportScam.setOnClickListener(this);
        // isFemale is null when the dialog is built with an explicit listener
        if (Boolean.TRUE.equals(isFemale) && LocaleUtils.getLanguageCode(activity.getResources()).equals("fra")) {
            // The "e" suffix is only passed for a female user with the French language code; every
            // other case passes an empty format argument.
            reportScam.setText(activity.getResources().getString(R.string.not_interested, "e"));

        } else {
            reportScam.setText(activity.getResources().getString(R.string.not_interested, ""));
        }
        ImageView close = this.findViewById(R.id.close);
        close.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.reportNotVisibleOnPhotos:
            case R.id.reportTwoIdenticalProfiles:
            case R.id.reportFalseIdentity:
            case R.id.reportNoSerious:
            case R.id.reportAggressivMessage:
            case R.id.reportScam:
                try {
                    // The highlight is applied before parsing, so the tapped view is marked even
                    // if its tag turns out to be invalid.
                    setSelectedButton((TextView) view);
                    // The reported value is the view's tag read through its string form; a
                    // non-numeric tag throws NumberFormatException, handled below.
                    int returnvalue = Integer.parseInt(view.getTag().toString());
                    listener.onReportValueSelected(UserReportDialog.this, returnvalue);
                } catch (NumberFormatException ex){
                    // The failure is recorded in Crashlytics, shown as a toast, and the dialog is
                    // closed through the listener.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Toast.makeText(activity, R.string.toast_unexpected_error, Toast.LENGTH_LONG).show();
                    listener.onDismiss(UserReportDialog.this);
                }
                break;
            case R.id.close:
                listener.onDismiss(UserReportDialog.this);
                break;
        }
    }

    /**
     * Sets the highlight on the last tapped reason and does nothing before the first tap; callers
     * can use it to clear the selection.
     */
    public void setIsSelected(boolean isSelected) {
        if(selectedButton != null) {
            selectedButton.setSelected(isSelected);
        }
    }

    private void setSelectedButton(TextView pReportButton) {
        // The old view is cleared before the new one is set, so tapping the same reason twice
        // leaves it selected.
        setIsSelected(false);
        pReportButton.setSelected(true);
        selectedButton = pReportButton;
    }
}
