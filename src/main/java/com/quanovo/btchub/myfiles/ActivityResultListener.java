/*
 * Contract for receiving an activity's request code, result code and returned data.
 */
package com.quanovo.btchub.myfiles;

import android.content.Intent;

public interface ActivityResultListener {

	void handleActivityResult(int requestCode, int resultCode, Intent data);

}
