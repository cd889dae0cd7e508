package love.waiter.android.dto;

/** A photo of a user: its path on the photo host, its place (1 = main photo) and its review state. */
public class Upload {
    public static final String STATUS_VALID = "valid";
    public static final String STATUS_PENDING = "pending";

    private String id;
    private String url;
    private Integer position;
    private String status;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Integer getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }
}
