// Stand-in for Facebook's com.facebook.CallbackManager (sign-in service: plain stand-in); it handles no result.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Every result is reported unhandled here, while Facebook's manager passes it to
            // registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
