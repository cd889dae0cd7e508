package love.waiter.android.dto;

/** The answer to a photo upload: the new upload. */
public class UploadResponse {
    private Upload response;

    public Upload getResponse() {
        return response;
    }
}
