/* Stand-in for the Facebook SDK's activity-result router (see FacebookSdk). */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Whether the result belonged to a Facebook flow; none is ever started here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
