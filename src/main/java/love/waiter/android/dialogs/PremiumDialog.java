/*
 * Builds a modal that either offers to spend tips to reveal received likes or sends the user to
 * buy tips or a subscription, depending on the counts and VIP flag passed at construction. The
 * constructors only store state. onCreate reads that state to pick one of four arrangements of a
 * shared layout, and the discover button's handler re-tests the same conditions in the same order.
 * User actions go to a PremiumDialogListener, taken from the activity when it implements the
 * interface or supplied through setListener before any click.
 */
package love.waiter.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import love.waiter.android.R;
import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.TipsForSubscribersActivity;
import love.waiter.android.common.ActivitiesHelper;

public class PremiumDialog extends Dialog {

    /**
     * Callbacks for the dialog's actions. Each default only dismisses the dialog, so an
     * implementer overrides just the events it handles and must dismiss the dialog itself in those
     * overrides.
     */
    public interface PremiumDialogListener {
        /**
         * Receives discoverQty as pQuantity, so the tips spent are twice this number.
         */
        default public void onDiscoverLikes(Integer pQuantity, PremiumDialog pDialog) {
            pDialog.dismiss();
        }
        default public void onChooseQtyToDiscover(Integer pMaxQuantity, PremiumDialog pDialog) {
            pDialog.dismiss();
        }
        default public void onDismiss(PremiumDialog pDialog) {
            pDialog.dismiss();
        }

    }

    private Button discoverButton;
    /**
     * Number of likes that can be revealed now. It stays null with the first constructor, which
     * keeps onCreate out of the discover arrangement.
     */
    private Integer discoverQty;
    private PremiumDialogListener listener;
    /**
     * Null only with the first constructor; in the VIP branch a null value selects the tip-balance
     * arrangement.
     */
    private Integer likesReceived;
    private Boolean isVip;
    private Activity activity;
    private TextView tipsQtyTextView;
    private TextView title;
    private Integer availableTips;
    private TextView noThanksTextView;
    private Boolean isLikeur;
    private Boolean showLikeurPop;
    private String likeurId;
    /**
     * Only the second constructor sets this. When it is true and there is no likeurId, the VIP
     * path tags the launched activity with DISCOVER_MATCH.
     */
    private boolean isDiscoverMatch = false;

    /**
     * Leaves likesReceived, discoverQty and likeurId null, so only the tip balance and VIP flag
     * steer onCreate.
     */
    public PremiumDialog(Activity a, Integer nbTips, Boolean isvip) {
        super(a);
        activity = a;
        availableTips = nbTips;
        isVip = isvip;
        if (activity instanceof PremiumDialogListener) {
            listener = (PremiumDialogListener) activity;
        }
    }

    public PremiumDialog(Activity a, Integer nbTips, Integer nbLikesReceived, Boolean isvip, Boolean isDiscoverMatch) {
        super(a);
        activity = a;
        this.isDiscoverMatch = isDiscoverMatch;
        availableTips = nbTips;
        likesReceived = nbLikesReceived;
        // Each reveal costs two tips, so the count is capped by half the balance (integer
        // division) and by the likes waiting. For example, 7 tips and 5 likes give min(3, 5) = 3
        // reveals, and the button shows 6.
        discoverQty = Math.min(nbTips / 2, nbLikesReceived);
        isVip = isvip;
        if (activity instanceof PremiumDialogListener) {
            listener = (PremiumDialogListener) activity;
        }
    }

    /**
     * @param likeurid if different that null this dialog will be used to offer a second chance instead of buying tips
     */
    public PremiumDialog(Activity a, Integer nbTips, Integer nbLikesReceived, Boolean isvip, String likeurid, Boolean showLikeurPop, Boolean isLikeur) {
        super(a);
        activity = a;
        availableTips = nbTips;
        likesReceived = nbLikesReceived;
        discoverQty = Math.min(nbTips / 2, nbLikesReceived);
        isVip = isvip;
        if (activity instanceof PremiumDialogListener) {
            listener = (PremiumDialogListener) activity;
        }
        // These three values are only forwarded as intent extras when the button opens the next
        // activity.
        this.isLikeur = isLikeur;
        this.showLikeurPop = showLikeurPop;
        this.likeurId =  likeurid;
    }

    /**
     * Replaces any listener taken from the activity; the click handlers read this field at click
     * time.
     */
    public void setListener(PremiumDialogListener pListener) {
        listener = pListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_model);
        Resources resources = activity.getResources();

        tipsQtyTextView = findViewById(R.id.textTipsQty);
        noThanksTextView = findViewById(R.id.no_thanks);
        title = findViewById(R.id.title);

        // bouton
        discoverButton = findViewById(R.id.buttonDiscover);

        final TextView close = this.findViewById(R.id.close);

        // The no-thanks link routes through the listener so an implementer can react before
        // dismissing.
        noThanksTextView.setOnClickListener(view -> listener.onDismiss(this));

        // The first matching case wins, so a VIP user with tips to spend still sees the discover
        // offer. The button shows the tip cost, discoverQty*2, and the title uses the plural form
        // for discoverQty.
        if(discoverQty != null && discoverQty > 0){
            discoverButton.setText(resources.getString(R.string.use, discoverQty*2));
            title.setText(resources.getQuantityString(R.plurals.discover_matches, discoverQty, discoverQty));
            findViewById(R.id.rl_image).setVisibility(View.GONE);
        } else if (isVip){

            // Tip-balance arrangement: shows the balance and a premium explanation with the
            // second-chance image, hides the close control and shows the no-thanks link instead.
            if(likesReceived == null){
                title.setText(resources.getQuantityString(R.plurals.availableTips, availableTips, availableTips));
                findViewById(R.id.rl_match_number).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.picto_choisir_deuxieme_chance);
                RelativeLayout.LayoutParams rl_image_params = (RelativeLayout.LayoutParams) findViewById(R.id.image).getLayoutParams();
                rl_image_params.setMargins(0,0,0,0);
                rl_image_params.height = resources.getDimensionPixelSize(R.dimen.picto_height_premium_explication);
                findViewById(R.id.image).requestLayout();
                discoverButton.setText(this.getContext().getString(R.string.obtain_premium_tips));
                ((TextView)findViewById(R.id.textUse1tip)).setText(resources.getString(R.string.premium_advantage_explication));
                tipsQtyTextView.setVisibility(View.GONE);
                close.setVisibility(View.GONE);
                LinearLayout.LayoutParams close_params = ((LinearLayout.LayoutParams) close.getLayoutParams());
                close_params.setMargins(0,0,0,20);
                noThanksTextView.setVisibility(View.VISIBLE);
                close.requestLayout();
            } else {
                // Reached when likes were counted but discoverQty is 0, meaning fewer than 2 tips
                // or no likes. The explanation text depends on whether a profile was chosen
                // through likeurId.
                title.setText(resources.getString(R.string.premium_no_tips_title));
                if(likeurId == null)
                    ((TextView) findViewById(R.id.textUse1tip)).setText(R.string.premium_no_tips_explication);
                else
                    ((TextView) findViewById(R.id.textUse1tip)).setText(R.string.premium_no_tips_chosen_profile_description);
                findViewById(R.id.rl_image).setVisibility(View.GONE);
                discoverButton.setText(resources.getString(R.string.obtain_premium_tips));
            }
        } else {
            // Non-VIP upsell: either the number of likes waiting, or, with a likeurId, the
            // second-chance title, text and image.
            if(likeurId == null){
                ((TextView) findViewById(R.id.matchNumber)).setText(likesReceived.toString());
                ((TextView) findViewById(R.id.textUse1tip)).setText(this.getContext().getString(R.string.become_premium_discover_likes));
            } else {
                findViewById(R.id.rl_match_number).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.title)).setText(this.getContext().getString(R.string.choose_second_chance));
                ((TextView) findViewById(R.id.textUse1tip)).setText(this.getContext().getString(R.string.second_chance_desc));
                ((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.picto_choisir_deuxieme_chance);
            }
            // The close control gets a transparent background and top padding, and the tip count
            // is hidden because it is irrelevant to a subscription offer.
            close.setBackgroundColor(resources.getColor(android.R.color.transparent));
            tipsQtyTextView.setVisibility(View.GONE);
            close.setPadding(0,ActivitiesHelper.dpToPx(12, this.getContext()),0,0);
        }


        // fond plus petit que la page
        try {
            getWindow().setBackgroundDrawable(resources
                    .getDrawable(R.drawable.alert_dialog_no_padding_corner));
            // The dialog is 80% of screen width and wraps its height; a 1080 px screen gives 864
            // px. A NullPointerException here is only logged, and the dialog keeps its default
            // window styling.
            getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(activity) * 0.8),
                                  ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (NullPointerException ex) {
            Log.e("", "NullPointerException thrown from DailyProfilesDiscardConfirmDialog but was ignored");
        }

        // bouton retour
        close.setOnClickListener(view -> listener.onDismiss(PremiumDialog.this));

        // On définit le nombre de jetons restant
        tipsQtyTextView.setText(resources.getString(R.string.available_tips, availableTips));

        // bouton
        discoverButton.setOnClickListener(v -> {
            // Checks the same conditions in the same order as onCreate, so the action matches the
            // arrangement shown.
            if(discoverQty != null && discoverQty > 0) {
                listener.onDiscoverLikes(discoverQty, this);
            } else if (isVip) {
                Intent i = new Intent(getContext(), TipsForSubscribersActivity.class);
                // The tips screen receives the current balance, plus second-chance context when a
                // profile was chosen.
                i.putExtra("availableTips", availableTips);
                if(likeurId != null) {
                    i.putExtra("choosenId", likeurId);
                    i.putExtra("showLikeurPopup", showLikeurPop);
                    i.putExtra("isLikeur", isLikeur);
                    i.putExtra("previousActivity", "secondChance");
                } else if (isDiscoverMatch) {
                    i.putExtra("previousActivity", "DISCOVER_MATCH");
                }

                // This path dismisses through the listener before launching the activity. The
                // non-VIP path below calls dismiss directly, so listener.onDismiss is not invoked
                // there.
                listener.onDismiss(this);
                getContext().startActivity(i);
            } else {
                // Non-VIP users go to the subscription screen, tagged as second chance or as
                // coming from a match.
                Intent i = new Intent(getContext(), SubscriptionPlan.class);
                if(likeurId != null) {
                    i.putExtra("choosenId", likeurId);
                    i.putExtra("showLikeurPopup", showLikeurPop);
                    i.putExtra("isLikeur", isLikeur);
                    i.putExtra("previousActivity", "secondChance");
                }else {
                    i.putExtra("previousActivity", "match");
                }
                getContext().startActivity(i);
                this.dismiss();
            }
        });
    }
}
