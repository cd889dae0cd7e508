/*
 * Stand-in for Firebase phone authentication (a sign-in service that can't be had here): no SMS
 * is sent; a well-formed international number is taken as verified at once and turned into an ID
 * token in the one format the server replacement accepts ("phone-v1:" + the number in E.164 form,
 * see stubs/server/README.md). Any other number is refused.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    public interface PhoneSignInCallback {
        void onSignedIn(String idToken);

        void onError(String message);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Spaces, dots, dashes and brackets are ignored; "00" may stand for "+". */
    public void signInWithPhoneNumber(String phoneNumber, PhoneSignInCallback callback) {
        String number = phoneNumber.replaceAll("[\\s.()-]", "").replaceFirst("^00", "+");
        if (number.matches("\\+[1-9]\\d{7,14}")) {
            callback.onSignedIn("phone-v1:" + number);
        } else {
            callback.onError("Invalid phone number: " + phoneNumber);
        }
    }
}
