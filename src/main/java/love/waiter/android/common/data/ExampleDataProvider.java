/*
 * Keeps the user's photo grid as a list of cells. initData puts the uploads first, sorted by
 * position, then pads with empty cells up to SLOTS. moveItem reorders the list locally and, when
 * the moved cell holds a photo, sends that photo's new one-based position to the server.
 */
package love.waiter.android.common.data;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.dto.Upload;
import love.waiter.android.dto.User;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's photo slots: the uploads in their order, then free slots up to SLOTS. Moving a
 * photo sends its new position to the server.
 */
public class ExampleDataProvider extends AbstractDataProvider {

    /**
     * Padding stops at this count but never trims: with more uploads than SLOTS, all of them are
     * kept and no empty cell is added.
     */
    public static final int SLOTS = 6;
    private static final String TAG = "ExampleDataProvider";

    private final String userId;
    private final String accessToken;
    private final List<PhotoData> data = new ArrayList<>();

    public ExampleDataProvider(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    /** Fills the slots from the user's uploads, by position. */
    public void initData(User user) {
        data.clear();
        // Sorting a copy leaves the user's own list in its order, and a null list is treated as
        // having no uploads.
        List<Upload> uploads = new ArrayList<>(user.getUploads() != null ? user.getUploads() : new ArrayList<>());
        // Sorts positions in ascending order, for example 3, 1, 2 becomes 1, 2, 3. The sort is
        // stable, so equal positions keep their original order.
        Collections.sort(uploads, (a, b) -> a.getPosition() - b.getPosition());
        for (Upload upload : uploads) {
            // Ids come from the list index at fill time and do not change on moves, which keeps
            // them stable for the list's adapter. For example, 4 uploads get ids 0 to 3, and the
            // empty cells get 4 and 5.
            data.add(new PhotoData(data.size(), upload));
        }
        while (data.size() < SLOTS) {
            data.add(new PhotoData(data.size(), null));
        }
    }

    /** How many slots hold a photo; they come first. */
    public int getPhotoCount() {
        int count = 0;
        for (PhotoData item : data) {
            if (!item.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Data getItem(int index) {
        return data.get(index);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        // Removing first and then inserting makes toPosition an index into the final list.
        // Example: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
        PhotoData item = data.remove(fromPosition);
        data.add(toPosition, item);
        // Moving an empty cell changes only the local order; no request is made.
        if (item.isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        // The server counts positions from 1, so index 2 is sent as position 3.
        body.addProperty("position", toPosition + 1);
        // The reply is only logged; the local order stays as moved whether or not the server
        // accepted the change.
        WaiterApi.getInstance().getClient().updatePhoto(userId, item.upload.getId(), body, accessToken).enqueue(new Callback<Upload>() {
            @Override
            public void onResponse(Call<Upload> call, Response<Upload> response) {
                Log.d(TAG, "updatePhoto " + response.code());
            }

            @Override
            public void onFailure(Call<Upload> call, Throwable t) {
                Log.e(TAG, "updatePhoto", t);
            }
        });
    }

    private static class PhotoData extends Data {
        private final long id;
        private final Upload upload;

        PhotoData(long id, Upload upload) {
            this.id = id;
            this.upload = upload;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean isEmpty() {
            return upload == null;
        }

        @Override
        public String getUrl() {
            return upload == null ? null : upload.getUrl();
        }
    }
}
