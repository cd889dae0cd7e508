/*
 * Walks through five selfie-advice pages in a pager, with arrow buttons that wrap around and a
 * description text that matches the current page. onCreate wires the close and arrow buttons on
 * the inflated view. configureViewPager then attaches the adapter and a listener that refreshes
 * the text and moves a lower panel below the first fragment's image and title. setTextDetails is
 * the single place that maps a page position to its advice text. Closing either just finishes,
 * when opened from the top bar, or opens photo editing with the forwarded "hasUploads" flag.
 */
package love.waiter.android.activities.tuto;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import love.waiter.android.R;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.adapters.TutoSelfiePageAdapter;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.fragments.Tuto.TutoSelfieFragment;

public class TutoSelfie extends AppCompatActivity {

    private static final String TAG = "TutoSelfie";
    /**
     * Holds the inflated root so onCreate and configureViewPager can find views before
     * setContentView runs.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = View.inflate(this, R.layout.activity_tuto_selfie, null);
        view.findViewById(R.id.cross_close_tuto).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getIntent().getStringExtra("referer")!=null && getIntent().getStringExtra("referer").equals("TopBarFragment")) {
                            finish();
                        } else {
                            Intent intent = new Intent(TutoSelfie.this, PhotosEditActivity.class);
                            intent.putExtra("hasUploads", getIntent().getBooleanExtra("hasUploads",false));
                            startActivity(intent);
                            finish();
                        }
                    }
                }
        );
        final ViewPager pager = view.findViewById(R.id.pager_tuto);
        // No adapter is attached yet, so the current item is 0 and the first advice text appears
        // immediately.
        setTextDetails(pager.getCurrentItem());
        view.findViewById(R.id.next_page_tuto_selfie).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position 4 is the last of the five pages, so Next wraps to 0. For
                        // example, 2 goes to 3 and 4 goes to 0.
                        if(pager.getCurrentItem() == 4){
                            pager.setCurrentItem(0, true);
                        }
                        else{
                            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                        }
                        // Reads the new position right after the jump. onPageSelected also
                        // refreshes the text when the page changes.
                        setTextDetails(pager.getCurrentItem());
                    }
                }
        );
        view.findViewById(R.id.prev_page_tuto_selfie).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors Next: from page 0 it wraps to 4. Here the text is refreshed only
                        // through the page listener.
                        if(pager.getCurrentItem() == 0){
                            pager.setCurrentItem(4, true);
                        }
                        else{
                            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        }
                    }
                }
        );
        ActivitiesHelper.setStatusBarColor(TutoSelfie.this, R.color.waiter_black);
        configureViewPager();
    }


    private void configureViewPager() {
        final ViewPager pager = view.findViewById(R.id.pager_tuto);
        TutoSelfiePageAdapter tutoSelfiePageAdapter = new TutoSelfiePageAdapter(getSupportFragmentManager(),getIntent().getStringExtra("gender"),getIntent().getStringExtra("lookingFor"),getApplicationContext());
        pager.setAdapter(tutoSelfiePageAdapter);

        final ViewPager.OnPageChangeListener listner = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {

                setTextDetails(pager.getCurrentItem());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int densityDpi = dm.densityDpi;

                // Both heights come from the fragment at index 0 of the fragment manager's list.
                // They are 0 until its views have been laid out.
                int imageHeight = ((TutoSelfieFragment)getSupportFragmentManager().getFragments().get(0)).getV().findViewById(R.id.image).getHeight();
                int titleHeight = ((TutoSelfieFragment)getSupportFragmentManager().getFragments().get(0)).getV().findViewById(R.id.fragment_page_title2).getHeight();

                // New MATCH_PARENT params replace the panel's current ones, and only the top
                // margin is set. That margin is the image height plus the title height, for
                // example 600 + 120 = 720 px.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                ConstraintLayout layout = view.findViewById(R.id.hunder_fifty_percent);
                params.setMargins(0,imageHeight+titleHeight,0,0);
                layout.setLayoutParams(params);
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        pager.addOnPageChangeListener(listner);
        // ViewPager does not report the initial page, so the listener runs once by hand after the
        // rest of onCreate's setup.
        pager.post(new Runnable() {
            @Override
            public void run() {
                listner.onPageSelected(pager.getCurrentItem());
            }
        });
        setContentView(view);
    }

    /**
     * Positions 0 to 4 map to the five advice strings. Any other value leaves the text empty.
     */
    private void setTextDetails(int currentPageItem){
        String pageText = "";
        switch (currentPageItem){
            case 4:
                pageText = getString(R.string.advice_five_desc);
                break;
            case 3:
                pageText = getString(R.string.advice_four_desc);
                break;
            case 2:
                pageText = getString(R.string.advice_three_desc);
                break;
            case 1:
                pageText = getString(R.string.advice_two_desc);
                break;
            case 0:
                pageText = getString(R.string.advice_one_desc);
                break;
        }
        TextView pageTextView = view.findViewById(R.id.fragment_page_title);
        pageTextView.setText(pageText);
    }

}
