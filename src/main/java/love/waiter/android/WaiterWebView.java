/*
 * Shows a web page in a full-screen activity, with the address taken from the launching intent's
 * "url" extra. The layout is inflated by hand, wired up, and only then set as the content view, so
 * the progress window feature can still be requested. A chrome client drives a progress bar from
 * the page's load progress. A view client turns load errors into a short toast. The toolbar title
 * comes from the URL, and the toolbar's up arrow returns to the previous screen.
 */
package love.waiter.android;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import love.waiter.android.common.ActivitiesHelper;

public class WaiterWebView extends AppCompatActivity {

    private static final String TAG = "WaiterWebView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the status bar is already coloured when the activity's
        // window is set up.
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        super.onCreate(savedInstanceState);
        // Inflated with no parent because it becomes the whole content view only at the end of
        // onCreate.
        final View v =  getLayoutInflater().inflate(R.layout.webview, null);
        WebView mWebView =  v.findViewById(R.id.webview);
        // The window feature has to be requested before setContentView, which is why the content
        // is set last in this method.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        final ProgressBar progressCircular = v.findViewById(R.id.progress_bar);
        progressCircular.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.waiter_black), PorterDuff.Mode.MULTIPLY);

       final Activity activity = this;

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                Log.e(TAG,String.valueOf(progress));
                // Shows the bar again whenever a new load starts after an earlier one hid it, for
                // example after following a link.
                if (progress < 100 && progressCircular.getVisibility() == ProgressBar.GONE){
                    progressCircular.setVisibility(ProgressBar.VISIBLE);
                }

                progressCircular.setProgress(progress);
                // A value of 100 means the load is complete, so the bar is hidden until the next
                // load.
                if(progress == 100) {
                    progressCircular.setVisibility(ProgressBar.GONE);

                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        mWebView.loadUrl(getIntent().getStringExtra("url"));

        Toolbar myToolbar =  v.findViewById(R.id.my_toolbar);

        TextView mTopToolbar =  myToolbar.findViewById(R.id.toolbar_title);
        Typeface internal = Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf");
        mTopToolbar.setTypeface(internal);

        // The title is picked by matching a substring of the URL, with "terms" checked first; any
        // other URL keeps the title from the layout.
        if(getIntent().getStringExtra("url").contains("terms")){
            mTopToolbar.setText(getString(R.string.general_condition));
        } else if (getIntent().getStringExtra("url").contains("privacy")){
            mTopToolbar.setText(getString(R.string.privacy_terms));
        }
        setSupportActionBar(myToolbar);

        // Blanked so the action bar's own title does not compete with the custom title text view.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like the system back button.
            case android.R.id.home:
                // app icon in action bar clicked; navigate back
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
