/*
 * Collects the two answers from two radio groups and passes them as the "gender" and "lookingFor"
 * extras to the next signup screen.
 */
package love.waiter.android.activities.inscription;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import love.waiter.android.R;
import love.waiter.android.common.ActivitiesHelper;

/** Signup, first step: the user's gender and whom they look for ("M" or "F" each). */
public class InscriptionStep1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inscription_step_1);

        RadioGroup gender = findViewById(R.id.genderGroup);
        RadioGroup lookingFor = findViewById(R.id.lookingForGroup);
        // Next opens only once both questions are answered.
        RadioGroup.OnCheckedChangeListener onAnswer = (group, checkedId) -> findViewById(R.id.nextButton)
                .setEnabled(gender.getCheckedRadioButtonId() != -1 && lookingFor.getCheckedRadioButtonId() != -1);
        // The same listener serves both groups, so a change in either one checks both again;
        // getCheckedRadioButtonId returns -1 for a group with nothing checked.
        gender.setOnCheckedChangeListener(onAnswer);
        lookingFor.setOnCheckedChangeListener(onAnswer);

        findViewById(R.id.nextButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, InscriptionStep3.class);
            // Any checked id other than the woman button, -1 included, maps to "M".
            intent.putExtra("gender", gender.getCheckedRadioButtonId() == R.id.genderWoman ? "F" : "M");
            intent.putExtra("lookingFor", lookingFor.getCheckedRadioButtonId() == R.id.lookingForWoman ? "F" : "M");
            startActivity(intent);
        });
    }
}
