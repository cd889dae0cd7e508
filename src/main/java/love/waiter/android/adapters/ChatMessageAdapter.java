/*
 * Binds each chat message to one row layout and switches alignment, bubble and photo by whether
 * the sender is the current user, whose id is read once from the application at construction.
 */
package love.waiter.android.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.dto.ChatMessage;

/**
 * The rows of a chat: the user's own messages on the right, the match's on the left with their
 * photo, and the match's "typing" row.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Row> {

    /**
     * Message text that marks the match's typing indicator; it is replaced by a localized string.
     */
    private static final String TYPING = "typing";

    private final Context context;
    /**
     * The list is read at bind time, so changes to it show only after the adapter is notified.
     */
    private final ArrayList<ChatMessage> data;
    private final String myUserId;

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> data, String myPhoto, boolean shouldShowSelfieLink,
                              String myFirstname, boolean isVip, int availableTips) {
        this.context = context;
        this.data = data;
        this.myUserId = ((MyApplication) context.getApplicationContext()).getCurrentUserId();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        ChatMessage message = data.get(position);
        // The message's user id must not be null, since equals is called on it.
        boolean mine = message.getUserId().equals(myUserId);
        // Only the match's rows can be the typing row; an own message reading "typing" is shown as
        // it is.
        boolean typing = !mine && TYPING.equals(message.getMessage());
        ((LinearLayout) row.itemView).setGravity(mine ? Gravity.END : Gravity.START);
        // Each attribute is set for both cases because rows are recycled between own messages and
        // the match's messages.
        row.photo.setVisibility(mine ? View.GONE : View.VISIBLE);
        row.message.setBackgroundResource(mine ? R.drawable.rounded_pink_2_bg : R.drawable.chat_bubble_match);
        row.message.setText(typing ? context.getString(R.string.is_typing) : message.getMessage());
        // Own rows hide the photo, so only the match's rows load one.
        if (!mine) {
            Glide.with(context).load(message.getPhoto()).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.profil_without_photo_woman_background).into(row.photo);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Row extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView message;

        Row(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.messagePhoto);
            message = itemView.findViewById(R.id.messageText);
        }
    }
}
