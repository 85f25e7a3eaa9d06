/*
 * Single-method contract that writes state into a supplied Bundle.
 */
package com.quanovo.btchub.common.callbacks;

import android.os.Bundle;

public interface StateSaver {
    public void saveState(Bundle outState);
}
