/*
 * Renders a choice page whose order and content come from ChoicePageModel, which is asked per
 * position for a ChoicePageType, a profile or a count. Types map to three layouts: profile cells,
 * single title lines, and cards with up to three buttons. bindProfile and bindCard install click
 * handlers that route through click() to the item listener, except the daily profile, which goes
 * to the DailyProfileClickListener with its id and geolocation flag. Both listeners are optional
 * and may be set after binding, because the handlers read the fields only when clicked.
 */
package love.waiter.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import love.waiter.android.R;
import love.waiter.android.common.utils.Triplet;
import love.waiter.android.dto.PhotoAndFirstname;
import love.waiter.android.enums.ChoicePageType;
import love.waiter.android.fragments.suggestions.ChoicePageModel;
import love.waiter.android.interfaces.DailyProfileClickListener;

/**
 * The cards of the choice page, one view type per ChoicePageType: titles, the daily profile,
 * the countdown, buttons, status cards with their choices, and a cell per profile already seen.
 * A click hands its type and, for the status cards, the value of the choice; the clicked view's
 * tag holds its ViewHolder.
 */
public class ChoicePageAdapter extends RecyclerView.Adapter<ChoicePageAdapter.ViewHolder> {

    /**
     * Receives a null value for viewed profile cells.
     */
    public interface ChoicePageAdapterClickListener {
        void onItemClick(View view, ChoicePageType type, Integer value);
    }

    /**
     * View types are enum ordinals, so this cached array turns a view type back into its
     * ChoicePageType.
     */
    private static final ChoicePageType[] TYPES = ChoicePageType.values();

    private final Context context;
    private final ChoicePageModel model;
    private final boolean hideNames;
    private ChoicePageAdapterClickListener onItemClickListener;
    private DailyProfileClickListener dailyProfileClickListener;

    /** hideNames: profile cells show only the photo. */
    public ChoicePageAdapter(Context context, ChoicePageModel model, boolean hideNames) {
        this.context = context;
        this.model = model;
        this.hideNames = hideNames;
    }

    public void setOnItemClickListener(ChoicePageAdapterClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setDailyProfileClickListener(DailyProfileClickListener listener) {
        this.dailyProfileClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a position the model reports as COUNTDOWN_TIMER yields that type's ordinal, and
        // onCreateViewHolder then picks the title layout for it.
        return model.getTypeForPosition(position).ordinal();
    }

    @Override
    public int getItemCount() {
        return model.getItemsCount();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (TYPES[viewType]) {
            case DAILY:
            case PROFILE:
                layout = R.layout.choice_page_profile;
                break;
            case DAILY_TITLE:
            case PROFILE_TITLE:
            case COUNTDOWN_TIMER:
            case NONE:
                layout = R.layout.choice_page_title;
                break;
            // Every other type, button cards included, uses the card layout that bindCard fills.
            default:
                layout = R.layout.choice_page_card;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChoicePageType type = model.getTypeForPosition(position);
        switch (type) {
            case DAILY_TITLE:
                holder.title.setText(R.string.daily_title);
                break;
            case PROFILE_TITLE:
                holder.title.setText(R.string.viewed_profiles_title);
                break;
            case COUNTDOWN_TIMER:
                // The three parts are zero-padded to two digits in order, with Locale.US so the
                // digits stay ASCII; e.g. 1, 5 and 9 give "01:05:09". A part of 100 or more prints
                // all its digits.
                Triplet<Long, Long, Long> left = model.getCountDownTimer();
                holder.title.setText(context.getString(R.string.next_profile_in,
                        String.format(Locale.US, "%02d:%02d:%02d", left.first, left.second, left.third)));
                break;
            case NONE:
                // Cleared explicitly, since a recycled title holder may still show another title's
                // text.
                holder.title.setText("");
                break;
            case DAILY:
            case PROFILE:
                bindProfile(holder, type, model.getProfileForPosition(position, type));
                break;
            default:
                bindCard(holder, type);
        }
    }

    private void bindProfile(ViewHolder holder, ChoicePageType type, PhotoAndFirstname profile) {
        // A missing profile leaves the holder as it is, with no new text, photo or click handler.
        if (profile == null) {
            return;
        }
        holder.title.setText(profile.getFirstname());
        // getTextColor is a colour resource id, resolved against the context.
        holder.title.setTextColor(ContextCompat.getColor(context, profile.getTextColor()));
        holder.title.setVisibility(hideNames ? View.GONE : View.VISIBLE);
        Glide.with(context).load(profile.getPhotoUrl()).placeholder(R.drawable.profil_without_photo_woman_background).into(holder.photo);
        // The tag lets a listener get from the clicked view back to its holder, e.g. for its
        // adapter position.
        holder.itemView.setTag(holder);
        if (type == ChoicePageType.DAILY) {
            holder.itemView.setOnClickListener(v -> {
                if (dailyProfileClickListener != null) {
                    // A null geoloc flag counts as false.
                    dailyProfileClickListener.onDailyProfileClick(profile.getId(), Boolean.TRUE.equals(profile.getGeoloc()));
                }
            });
        } else {
            // Viewed profile cells send no value.
            holder.itemView.setOnClickListener(v -> click(v, type, null));
        }
    }

    /** A status card or a button card: its texts and up to three choices, each with its value. */
    private void bindCard(ViewHolder holder, ChoicePageType type) {
        // 0 means there is no title or text resource: a zero title hides the title view, and a
        // zero text keeps whatever the text view already holds.
        int title = 0;
        int text;
        int[] labels;
        int[] values;
        switch (type) {
            case DAILY_DISCARD_RELAUNCH_BUTTON:
                text = R.string.card_discard_text;
                labels = new int[]{R.string.card_discard_button};
                values = new int[]{0};
                break;
            case COUP_DOUBLE_BUTTON:
                text = R.string.card_coup_double_text;
                labels = new int[]{R.string.card_coup_double_button};
                values = new int[]{0};
                break;
            case DISCOVER_LIKES:
                // The likes count picks the plural form and fills its placeholder; text stays 0 so
                // the fixed-text step below does not overwrite it.
                holder.text.setText(context.getResources().getQuantityString(R.plurals.likes_to_discover,
                        model.getLikesQty(), model.getLikesQty()));
                text = 0;
                labels = new int[]{R.string.card_discover_button};
                values = new int[]{0};
                break;
            case FIRST_SEARCH:
                title = R.string.card_first_search_title;
                text = R.string.card_first_search_text;
                labels = new int[]{R.string.card_launch_search, R.string.my_criteria, R.string.card_complete_profile};
                // These values are what the listener receives; this card numbers its three choices
                // from 1, while the others start at 0.
                values = new int[]{1, 2, 3};
                break;
            case OOPS:
                title = R.string.card_oops_title;
                text = R.string.card_oops_text;
                labels = new int[]{R.string.my_criteria, R.string.my_infos};
                values = new int[]{0, 1};
                break;
            case RELAUNCH_NO_PROFILES:
                text = R.string.card_relaunch_text;
                labels = new int[]{R.string.card_launch_search, R.string.my_criteria};
                values = new int[]{0, 1};
                break;
            case RELAUNCH:
                text = R.string.card_relaunch_text;
                labels = new int[]{R.string.card_launch_search};
                values = new int[]{0};
                break;
            case NO_RESULT:
                text = R.string.card_no_result_text;
                labels = new int[]{R.string.my_criteria};
                values = new int[]{0};
                break;
            default: // NO_PROFILES
                text = R.string.card_no_profiles_text;
                labels = new int[]{R.string.my_criteria};
                values = new int[]{0};
        }
        holder.title.setVisibility(title == 0 ? View.GONE : View.VISIBLE);
        if (title != 0) {
            holder.title.setText(title);
        }
        if (text != 0) {
            holder.text.setText(text);
        }
        // labels and values have equal lengths of at most three, so each label gets one button.
        // Example: OOPS shows choice1 (my_criteria, 0) and choice2 (my_infos, 1) and hides
        // choice3.
        for (int i = 0; i < holder.choices.length; i++) {
            Button choice = holder.choices[i];
            if (i < labels.length) {
                // Copied into an effectively final local because the lambda cannot capture the
                // loop index.
                int value = values[i];
                choice.setVisibility(View.VISIBLE);
                choice.setText(labels[i]);
                // Buttons carry the holder as their tag, like profile cells do.
                choice.setTag(holder);
                choice.setOnClickListener(v -> click(v, type, value));
            } else {
                choice.setVisibility(View.GONE);
            }
        }
    }

    private void click(View view, ChoicePageType type, Integer value) {
        // Clicks made before a listener is set are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, type, value);
        }
    }

    /**
     * One holder type serves all layouts; findViewById returns null for any id the inflated layout
     * lacks. The bind code touches only title for title rows, title and photo for profile cells,
     * and title, text and choices for cards.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final ImageView photo;
        final Button[] choices;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.cardTitle);
            text = itemView.findViewById(R.id.cardText);
            photo = itemView.findViewById(R.id.cardPhoto);
            choices = new Button[]{itemView.findViewById(R.id.choice1), itemView.findViewById(R.id.choice2),
                    itemView.findViewById(R.id.choice3)};
        }
    }
}
