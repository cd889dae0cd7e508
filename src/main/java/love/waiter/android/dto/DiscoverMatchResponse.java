package love.waiter.android.dto;

/** The answer to discovering likes: "OK" and how many were discovered. */
public class DiscoverMatchResponse {
    private String status;
    private Integer discovered;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DiscoverMatchResponse{status=" + status + ", discovered=" + discovered + "}";
    }
}
