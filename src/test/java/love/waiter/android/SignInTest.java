package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import love.waiter.android.activities.inscription.InscriptionStep1;

@RunWith(WaiterTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /** Welcome screen → login button → phone number → signed in; returns where nextStep went. */
    private static Intent signInWithPhone(String number) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Intent phoneScreen = AppHost.nextScreen();
        assertEquals(DontHaveFB.class.getName(), phoneScreen.getComponent().getClassName());
        Activity phone = Robolectric.buildActivity(DontHaveFB.class, phoneScreen).setup().get();
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText(number);
        phone.findViewById(R.id.validatePhone).performClick();
        return AppHost.nextScreen();
    }

    @Test
    public void aNewPhoneNumberSignsUp() {
        Intent next = signInWithPhone("+33 6 99 00 00 01");
        assertEquals(InscriptionStep1.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aUserWithAProfileGoesToTheDailySearch() {
        Intent next = signInWithPhone("+33600000001");
        assertEquals(SearchInProgressScreen.class.getName(), next.getComponent().getClassName());
    }
}
