package love.waiter.android.dto;

/** The answer to a choice: "LIKE", "MATCH!" (the other had chosen too) or "MATCH_WITH_MESSAGE". */
public class ChooseResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
