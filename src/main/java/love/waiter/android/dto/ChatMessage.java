/*
 * Holds one chat row's sender id, text, date, sender photo and email, all fixed by the constructor
 * and returned by the getters as given.
 */
package love.waiter.android.dto;

import java.util.Date;

/** One chat message (or the "typing" row), with its sender's photo. */
public class ChatMessage {
    private final String userId;
    private final String message;
    private final Date date;
    private final String photo;
    private final String email;

    public ChatMessage(String userId, String message, Date date, String photo, String email) {
        this.userId = userId;
        this.message = message;
        this.date = date;
        this.photo = photo;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    public String getPhoto() {
        return photo;
    }
}
