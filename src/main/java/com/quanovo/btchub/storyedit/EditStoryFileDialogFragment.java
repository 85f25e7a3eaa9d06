/*
 * Edits one story file's display name, share status, watermark flag and, optionally, its
 * conversion flags, and returns the edited values to an ItemSelectionListener when OK is pressed.
 * newInstance packs the values into the fragment arguments, onCreate unpacks them into fields, and
 * onCreateDialog builds the views, fills them from those fields and maps them back when OK is
 * pressed. Share status travels as one of three strings that match spinner positions 0 to 2, and
 * conversion flags travel as a bitmask using bits 1, 2 and 4. When no conversion settings are
 * given, the presentation section is hidden and the listener receives null for them.
 */
package com.quanovo.btchub.storyedit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class EditStoryFileDialogFragment extends DialogFragment implements PreferenceListeners.TintChangeListener {
	public static final String TAG = EditStoryFileDialogFragment.class.getSimpleName();
	
	private String fileName;
	private String shareStatus;
	private int watermark;
	/**
	 * Null means the file has no conversion options; otherwise a bitmask where 1 is broadcast, 2
	 * is slide reorder and 4 is slide hiding, as read and written in onCreateDialog.
	 */
	private Integer convertSettings;
	
	private LinearLayout rootLayout;

	private EditText nameEdit;
	private Spinner statusSpinner;
	private CheckedTextView watermarkCheck;
	private CheckedTextView broadcastCheck;
	private CheckedTextView slideReorderCheck;
	private CheckedTextView slideHidingCheck;

	
	private ItemSelectionListener callback;
	
	private TextArrayAdapter<CharSequence> statusAdapter;

	/**
	 * The convert_settings key is stored only when a value is given, so onCreate can tell "no
	 * settings" apart from 0. For example, 5 is stored as 5, and null leaves the key out.
	 */
	public static EditStoryFileDialogFragment newInstance(String filename, String shareStatus, int watermark, Integer convertSettings){
		EditStoryFileDialogFragment f = new EditStoryFileDialogFragment();
		Bundle args = new Bundle();
		args.putString("filename", filename);
		args.putString("share_status", shareStatus);
		args.putInt("watermark", watermark);
		if(convertSettings != null){
			args.putInt("convert_settings", convertSettings);
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tint updates are received only between onStart and onStop, and onStop removes the
		// listener again.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintEditText(nameEdit);
		ColorTinter.getInstance().tintSpinner(statusSpinner);
		ColorTinter.getInstance().tintCheckedTextView(watermarkCheck);
		ColorTinter.getInstance().tintCheckedTextView(broadcastCheck);
		ColorTinter.getInstance().tintCheckedTextView(slideReorderCheck);
		ColorTinter.getInstance().tintCheckedTextView(slideHidingCheck);
		statusAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		fileName = getArguments().getString("filename");
		shareStatus = getArguments().getString("share_status");
		watermark = getArguments().getInt("watermark");
		// A missing key would read as 0 through getInt, which looks like "all flags off", so
		// containsKey keeps convertSettings null instead.
		if(getArguments().containsKey("convert_settings")){
			convertSettings = getArguments().getInt("convert_settings");
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		applyOrientation(newConfig);
	}

	/**
	 * Portrait stacks the dialog's content vertically; any other orientation value lays it out
	 * side by side.
	 */
	private void applyOrientation(final Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			rootLayout.setOrientation(LinearLayout.VERTICAL);
		}
		else{
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		HubAlertDialog dialog = new HubAlertDialog(getActivity());
		LayoutInflater vi = ViewUtils.inflaterFor(getActivity());

		View v = vi.inflate(R.layout.frag_editstory_filedialog, null);

		// Before Lollipop, the share-status label's compound drawables are tinted gray with an
		// SRC_IN color filter.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			TextView textView = (TextView) v.findViewById(R.id.textView_shareStatus);
			for(Drawable d : textView.getCompoundDrawables()){
				if(d != null){
					d.setColorFilter(getResources().getColor(R.color.gray_medium_light), PorterDuff.Mode.SRC_IN);
				}
			}
		}

		rootLayout = (LinearLayout) v.findViewById(R.id.linearLayout_root);
		nameEdit = (EditText) v.findViewById(R.id.editText);
		statusSpinner = (Spinner) v.findViewById(R.id.spinner);
		watermarkCheck = (CheckedTextView) v.findViewById(R.id.checkedTextView_watermark);
		broadcastCheck = (CheckedTextView) v.findViewById(R.id.checkedTextView_allowBroadcast);
		slideReorderCheck = (CheckedTextView) v.findViewById(R.id.checkedTextView_allowSlideReorder);
		slideHidingCheck = (CheckedTextView) v.findViewById(R.id.checkedTextView_allowSlideHiding);

		// onConfigurationChanged only reacts to later changes, so the current orientation is
		// applied once here.
		applyOrientation(getResources().getConfiguration());

		LinearLayout presentationLayout = (LinearLayout) v.findViewById(R.id.linearLayout_presentationSettings);
		if(convertSettings == null){
			presentationLayout.setVisibility(View.GONE);
		}

		// CheckedTextView does not toggle itself on click, so one shared listener toggles
		// whichever view was clicked.
		View.OnClickListener checkedTextListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((CheckedTextView)v).toggle();
			}
		};
		watermarkCheck.setOnClickListener(checkedTextListener);
		broadcastCheck.setOnClickListener(checkedTextListener);
		slideReorderCheck.setOnClickListener(checkedTextListener);
		slideHidingCheck.setOnClickListener(checkedTextListener);

		nameEdit.setText(fileName);
		dialog.setTitle(getString(R.string.edit_entity, getString(R.string.file)));

		statusAdapter = TextArrayAdapter.createFromTextArray(getActivity(), R.array.file_sharestatus, android.R.layout.simple_spinner_item);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(statusAdapter);
		
		// shareStatus must not be null, because a switch on a null String throws
		// NullPointerException; an unrecognised value leaves the spinner's selection as it is.
		switch(shareStatus){
		case "mandatory":
			statusSpinner.setSelection(0);
			break;
		case "optional":
			statusSpinner.setSelection(1);
			break;
		case "blocked":
			statusSpinner.setSelection(2);
			break;
		default:
		}

		// Any non-zero watermark value counts as on; OK reports it back as 1 or 0.
		watermarkCheck.setChecked(watermark != 0);

		if(convertSettings != null){
			// For example, 5 (binary 101) checks broadcast and slide hiding and leaves slide
			// reorder unchecked.
			broadcastCheck.setChecked((convertSettings & 1) != 0);
			slideReorderCheck.setChecked((convertSettings & 2) != 0);
			slideHidingCheck.setChecked((convertSettings & 4) != 0);
		}

		dialog.setView(v);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Without a callback, OK reports nothing and the edits are dropped.
				if(callback != null){
					String shareValue;
					// Positions 0 and 1 map back to mandatory and optional; any other position,
					// including no selection, becomes blocked.
					switch(statusSpinner.getSelectedItemPosition()){
					case 0:
						shareValue = "mandatory";
						break;
					case 1:
						shareValue = "optional";
						break;
					default:
						shareValue = "blocked";
						break;
					}
					// This local variable shadows the field. The mask is rebuilt only when the
					// dialog was opened with settings, so a file without conversion options gets
					// null back. For example, broadcast and reorder checked gives 1 | 2 = 3.
					Integer convertSettings = null;
					if(EditStoryFileDialogFragment.this.convertSettings != null){
						convertSettings = 0;
						convertSettings |= broadcastCheck.isChecked() ? 1 : 0;
						convertSettings |= slideReorderCheck.isChecked() ? 2 : 0;
						convertSettings |= slideHidingCheck.isChecked() ? 4 : 0;
					}
					callback.onItemChosen(nameEdit.getText().toString(), shareValue, watermarkCheck.isChecked() ? 1 : 0, convertSettings);
				}
			}
		});
		
		// Cancel reports nothing to the callback.
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});

		dialog.setChildTintChanged(this);
		return dialog; 
	}
	
	/**
	 * Must be set before OK is pressed for a result to be delivered; EditStoryFilesFragment sets
	 * itself here right after newInstance.
	 */
	public void setCallback(final ItemSelectionListener callback) {
		this.callback = callback;
	}

}
