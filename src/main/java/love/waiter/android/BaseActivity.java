package love.waiter.android;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the sign-in screens. */
public class BaseActivity extends AppCompatActivity {
}
