/*
 * Receives the picked time from TimePickerDialogFragment as UTC epoch seconds.
 */
package com.quanovo.btchub.common.dialogs;

public interface TimeSetListener
{  void onTimeSelected(int adjustedTimestamp);
}
