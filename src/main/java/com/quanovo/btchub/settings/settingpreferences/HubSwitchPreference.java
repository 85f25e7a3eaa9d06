/*
 * A switch preference whose widget is a ToggleButton from a custom layout. Its state lives in the
 * checked field and is written to BasePreferences instead of going through the base class's
 * storage. onSetInitialValue fills the field first. onCreateView then binds the toggle to it, and
 * each flip notifies the change listener, updates the field and stores the boolean. When the
 * preference is not persistent, instance state carries the value as 1 or 0.
 */
package com.quanovo.btchub.settings.settingpreferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

public class HubSwitchPreference extends SwitchPreference {

    private boolean checked;
    private ToggleButton switchView;

    public HubSwitchPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The widget layout must contain a ToggleButton with id view_switch, which onCreateView
        // looks up and casts.
        setWidgetLayoutResource(R.layout.preference_widget_switch);
        setSwitchTextOff(R.string.off);
        setSwitchTextOn(R.string.on);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View view = super.onCreateView(parent);

        switchView = (ToggleButton)view.findViewById(R.id.view_switch);
        // Each time the row view is rebuilt, the toggle starts from the current field value.
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener's result is not checked, so the new state is kept and stored
                // whatever it returns.
                callChangeListener(isChecked);
                checked = isChecked;
                BasePreferences.getInstance().putBoolean(getKey(), isChecked);
            }
        });
        return view;

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the stored boolean is read, falling back to false when the key is missing.
        if(restoreValue)
            checked = BasePreferences.getInstance().getBoolean(getKey(), false);
        else {
            // The default comes from onGetDefaultValue as a Boolean and is unboxed here. It is
            // written at once so later reads find it.
            checked = (boolean) defaultValue;
            BasePreferences.getInstance().putBoolean(getKey(), checked);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute that cannot be read as a boolean yields false.
        return a.getBoolean(index, false);
    }

    /**
     * Goes through the toggle once it exists, whose listener stores the value when it changes.
     */
    @Override
    public void setChecked(boolean checked) {
        // The field is set first so a toggle created later by onCreateView shows this value.
        this.checked = checked;
        if (switchView != null)
            switchView.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Mirrors the enabled state onto the toggle so it stops taking input along with the row.
        switchView.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        // Encoded as an int; onRestoreInstanceState treats exactly 1 as checked.
        myState.value = checked ? 1 : 0;
        return myState;

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only a SavedState of exactly this class is unpacked, and anything else goes straight to
        // the base class.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restored through setChecked so the field and any existing toggle both change.
        setChecked(myState.value == 1);

    }

    private static class SavedState extends BaseSavedState {

        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Reads in the same order writeToParcel writes: the base state first, then the int.
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Android uses this creator to rebuild the state object from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
