/*
 * Runs an eight-page tutorial in a swipeable pager, with a row of page-indicator dots, an
 * explanation text and a curved shape placed against the current page image. onCreate inflates the
 * layout by hand and wires the two exit buttons. configureViewPager then attaches the listener and
 * adapter, and only after that installs the inflated view as content. Both exits just finish when
 * the screen was opened from the top bar; otherwise they restart Main on its home fragment.
 */
package love.waiter.android.activities.tuto;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import love.waiter.android.Main;
import love.waiter.android.R;
import love.waiter.android.adapters.TutoPageAdapter;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.customView.TutoCurvedShape;
import love.waiter.android.fragments.Tuto.TutoFragment;

public class Tuto extends AppCompatActivity {

    private static final String TAG = "Tuto";
    /**
     * Holds the inflated root so views can be looked up before it becomes the content view.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = View.inflate(this, R.layout.tuto, null);
        view.findViewById(R.id.cross_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check comes first because "referer" is optional. Any other or
                        // absent referer leads to Main.
                        if(getIntent().getStringExtra("referer")!=null && getIntent().getStringExtra("referer").equals("TopBarFragment")) {
                            finish();
                        } else {
                            Intent intent = new Intent(Tuto.this, Main.class);
                            intent.putExtra("fragment", "ProfilAccueilFragment");
                            // NEW_TASK with CLEAR_TASK discards the existing back stack, so Main
                            // becomes the only activity and Back does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
        );

        // Uses the same exit rule as the cross. This button is made visible only on the last page.
        view.findViewById(R.id.good_luck).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getIntent().getStringExtra("referer")!=null && getIntent().getStringExtra("referer").equals("TopBarFragment")) {
                            finish();
                        } else {
                            Intent intent = new Intent(Tuto.this, Main.class);
                            intent.putExtra("fragment", "ProfilAccueilFragment");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
        );
        ActivitiesHelper.setStatusBarColor(Tuto.this, R.color.waiter_black);
        configureViewPager();
    }


    private void configureViewPager() {

        final ViewPager pager = view.findViewById(R.id.pager);
        TutoPageAdapter tutoPageAdapter = new TutoPageAdapter(getSupportFragmentManager(),getIntent().getStringExtra("gender"),getIntent().getStringExtra("lookingFor"),getApplicationContext());
        // One dot per page, index-aligned with pager positions 0 to 7.
        final int[] ronds = {R.id.rond_page1, R.id.rond_page2, R.id.rond_page3, R.id.rond_page4, R.id.rond_page5, R.id.rond_page6, R.id.rond_page7, R.id.rond_page8};

        final ViewPager.OnPageChangeListener listner = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int densityDpi = dm.densityDpi;

                // Reads the image height from the fragment at index 1 of the fragment manager's
                // list. The height is 0 until that view has been laid out.
                int imageHeight = ((TutoFragment)getSupportFragmentManager().getFragments().get(1)).getV().findViewById(R.id.image).getHeight();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.findViewById(R.id.curvedShape).getLayoutParams();
                TutoCurvedShape shape = view.findViewById(R.id.curvedShape);

                // densityDpi * 0.2 is 0.2 inch in pixels. At 480 dpi on a 2000 px screen, a 1500
                // px image gives 500 + 96 = 596 < 700, so the margin is (int)(1500 - 175.2) =
                // 1324. A 1000 px image gives 1096, so the margin is 1000 - 96 = 904.
                if((dm.heightPixels - imageHeight) + (densityDpi * 0.2) < dm.heightPixels * 0.35){
                    params.topMargin = (int) (imageHeight - (densityDpi*0.365));
                    shape.setLayoutParams(params);
                }
                else{
                    params.topMargin = (int) (imageHeight-(densityDpi * 0.2));
                    shape.setLayoutParams(params);
                }

                TextView explicationText = findViewById(R.id.explicationText);
                // Hidden on every selection, so the button shows only when case 7 makes it visible
                // again.
                findViewById(R.id.good_luck).setVisibility(View.GONE);
                String pageText = "";
                // Page 7 has no text, so pageText stays empty and clears the previous page's
                // explanation.
                switch (i){
                    case 7:
                        findViewById(R.id.good_luck).setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        pageText = getString(R.string.tuto_page_0);
                        break;
                    case 1:
                        pageText = getString(R.string.tuto_page_1);
                        break;
                    case 2:
                        pageText = getString(R.string.tuto_page_2);
                        break;
                    case 3:
                        pageText = getString(R.string.tuto_page_3);
                        break;
                    case 4:
                        pageText = getString(R.string.tuto_page_4);
                        break;
                    case 5:
                        pageText = getString(R.string.tuto_page_5);
                        break;
                    case 6:
                        pageText = getString(R.string.tuto_page_6);
                        break;
                }

                explicationText.setText(pageText);

                Log.d(TAG, "onPageSelected="+ i);
                // Exactly one dot gets the active image for positions 0 to 7. For any other
                // position, all dots show as inactive.
                for (int j = 0; j<ronds.length; j++){
                    ImageView currentImageView = findViewById(ronds[j]);
                    if(j == i){
                        currentImageView.setImageResource(R.drawable.tuto_post_inscription_slider_page_active);
                    }else {
                        currentImageView.setImageResource(R.drawable.tuto_post_inscription_slider_page_suivante);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        pager.addOnPageChangeListener(listner);
        // ViewPager does not report its first page through onPageSelected, so the listener is
        // called once by hand. Posting defers that call until after setAdapter and setContentView
        // below.
        pager.post(new Runnable() {
            @Override
            public void run() {
                listner.onPageSelected(pager.getCurrentItem());
            }
        });

        pager.setAdapter(tutoPageAdapter);
        setContentView(view);
    }

}
