// Stand-in for the Facebook SDK's CallbackManager (name as the app's code uses it): no Facebook app here, so no results arrive.
package com.facebook;

import android.content.Intent;

public interface d {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class a {
        public static d yg() {
            return new d() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
