/*
 * Shows a pre-selfie tutorial screen that leads either into the selfie tutorial or straight to
 * photo editing, and it finishes itself in both cases. The incoming intent's extras are passed on
 * to the next screen, so the caller's "hasUploads" flag and the "gender" and "lookingFor" values
 * survive the hop.
 */
package love.waiter.android.activities.tuto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import love.waiter.android.R;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;

public class SelfieTutoPre extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_tuto_pre);
        ActivitiesHelper.setStatusBarColor(SelfieTutoPre.this, R.color.waiter_black);

        findViewById(R.id.button_pre_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelfieTutoPre.this, TutoSelfie.class);
                // Copies "referer" only when it is present. TutoSelfie compares it with
                // "TopBarFragment" to decide whether its close button just finishes.
                if(getIntent().getStringExtra("referer")!=null) {
                    intent.putExtra("referer", getIntent().getStringExtra("referer"));
                }
                // Defaults to false when the caller set no "hasUploads" extra, so the flag is
                // always present for the next screen.
                intent.putExtra("hasUploads", getIntent().getBooleanExtra("hasUploads",false));
                intent.putExtra("gender",getIntent().getStringExtra("gender"));
                intent.putExtra("lookingFor",getIntent().getStringExtra("lookingFor"));
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.tuto_pre_selfie_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingsStorage settingsStorage = SettingsStorage.getInstance(SelfieTutoPre.this);
                // If this getter returns "3", the stored value is left unchanged. Any other result
                // is replaced with "2" before photo editing opens.
                if(!settingsStorage.getAlreadyBeenInPhotoEdityActivity("3").equals("3")){
                    settingsStorage.setAlreadyBeenInPhotoEdityActivity("2");
                }
                Intent intent = new Intent(SelfieTutoPre.this, PhotosEditActivity.class);
                intent.putExtra("hasUploads", getIntent().getBooleanExtra("hasUploads",false));
                startActivity(intent);
                finish();
            }
        });
    }

}
