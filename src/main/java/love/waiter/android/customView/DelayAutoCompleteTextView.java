/*
 * Debounces filtering: each keystroke only stores the text and restarts a timer on the main
 * thread, and the inherited filtering runs with the latest text once the timer fires.
 */
package love.waiter.android.customView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that filters only once the typing pauses (750 ms), showing its
 * loading indicator while the suggestions are fetched.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int AUTOCOMPLETE_DELAY = 750;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar loadingIndicator;
    private CharSequence pendingText;
    private int pendingKeyCode;
    /**
     * Reads the fields when it runs, not when posted, so it filters the last stored text.
     */
    private final Runnable filter = () -> DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        pendingText = text;
        pendingKeyCode = keyCode;
        // Dropping the pending run restarts the wait: typing a, ab, abc less than 750 ms apart
        // filters only abc, 750 ms after the last key.
        handler.removeCallbacks(filter);
        handler.postDelayed(filter, AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
