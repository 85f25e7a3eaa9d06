/*
 * Screen for sharing a story, or a single file when a file id is passed, through up to five
 * channels: hub share, Twitter, Facebook, LinkedIn and email. onCreate reads the intent, builds
 * the attachment checklist, and shows only the channels that both the intent's "sharable" flags
 * and the share settings allow. Text watchers on the address and CRM search fields switch into
 * full-screen search modes and pass each query to a ContactsListFragment. Pressing Share runs the
 * selected channels in fixed order through shareWithCurrentMethod and advanceShare, with
 * shareMethodIndex as the shared cursor. Each channel moves the cursor on from its own callback,
 * from onActivityResult or from onResume, and the activity finishes itself only after the last
 * channel when none reported failure.
 */
package com.quanovo.btchub.share;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FileApis;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.common.callbacks.LockListener;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.ProgressDialogFragment;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.ShareContact;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.screenlock.ControlActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.e;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends ControlActivity
		implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SizeListener, LockListener, HeaderRefreshListener, TintChangeListener, ContactsListFragment.ContactsInteractionListener, RecipientsView.RemoveContactListener {


	public static final String TAG = ShareActivity.class.getSimpleName();

	/**
	 * Kept so onLockStateChanged(false) can dismiss the same dialog it showed.
	 */
	private ProgressDialogFragment progressDialog;
    private TextView titleView;
	/**
	 * salesforceSearchField is only looked up when Salesforce is enabled, so it stays null
	 * otherwise.
	 */
	private EditText subjectField, captionField, addressField, salesforceSearchField;
	private ScrollView mScrollView;
	/**
	 * salesforceSection and salesforceParent stay null unless Salesforce is enabled;
	 * contactsParent and salesforceParent are only used on pre-KitKat devices while a search mode
	 * is active.
	 */
	private LinearLayout headerSection, fieldsSection, peopleSection, salesforceSection, rootView, salesforceParent, contactsParent, filesContainer, specificAddressSection, filesSection;
	private RecipientsView recipientsView, salesforceRecipients;
	/**
	 * Recipients added through addRecipient, kept without duplicates and saved across recreation
	 * in onSaveInstanceState.
	 */
	private ArrayList<ShareContact> recipientList;
	private TextView specificAddressText;
	/**
	 * Always five entries in channel order: 0 hub, 1 Twitter, 2 Facebook, 3 LinkedIn, 4 email; the
	 * selected state of each entry marks that channel for sharing.
	 */
	private TextView[] shareOptions;
	private Spinner salesforceSpinner;
	protected ContactsListFragment contactsFragment, crmContactsFragment;
	/**
	 * The single CRM account or opportunity picked in the Salesforce search, or null; shareViaHub
	 * sends its CRM id.
	 */
	private ShareContact salesforceContact;
	/**
	 * Last spinner choice (ACCOUNT or OPPORTUNITY); stays null until the spinner reports a
	 * selection, and then no CRM link type is sent.
	 */
	private ContactsListFragment.SearchType searchType = null;
	private Story mStory;
	/**
	 * fileId stays 0 unless the intent carries the file id extra, and a non-zero value switches
	 * shareMode to 1.
	 */
	private int storyId, fileId;
	private List<HubFile> hubFiles;
	private HubFile hubFile;
    /**
     * shareMode is 0 for a story and 1 for a single file; shareMethodIndex is the channel
     * currently being run, from 0 up to 5 when the chain is done.
     */
    private int shareMode,  shareMethodIndex ;
	/**
	 * contactsMode and salesforceSearching are only changed through setContactsMode and
	 * setSalesforceMode, which skip work when the value does not change.
	 */
	private boolean contactsMode, salesforceSearching;
	/**
	 * Position of the moved section inside its original parent, so it can be put back in the same
	 * place on older devices.
	 */
	private int contactsIndex, salesforceIndex;
	private Context mContext;
	/**
	 * Running email share task; onPause cancels it.
	 */
	private AsyncTask shareTask;
	private ProgressHubDialog waitDialog;
	/**
	 * contactsPermissionRequested limits the contacts permission request to the first focus per
	 * activity instance; specificAddressValid is true while the address field holds a valid email
	 * and enables the Add menu item.
	 */
	private boolean contactsPermissionRequested, specificAddressValid;
	/**
	 * Set when any channel reports failure; a failure does not stop the chain, but it stops the
	 * automatic finish at the end.
	 */
	private boolean shareAborted;
	/**
	 * Created for each Facebook share so onActivityResult can forward the result to it, then
	 * cleared.
	 */
	private com.facebook.d facebookCallbackManager;
	/**
	 * Indexed like shareOptions; advanceShare formats the toast with the matching channel name, so
	 * the two arrays must stay the same length and order as shareOptions.
	 */
	private static final int[] shareMessageIds = new int[] {R.string.shared_via_entity, R.string.shared_to_entity, R.string.shared_to_entity, R.string.shared_to_entity, R.string.shared_via_entity};
    private static final int[] shareMethodNames = new int[] {R.string.hubshare, R.string.twitter, R.string.facebook, R.string.linkedin, R.string.email};

	@Override
	public void onTintChanged() {
		
		ColorTinter tinter	= ColorTinter.getInstance();
		tinter.tintActivity(this);
		tinter.tintTextAll(titleView);
		tinter.tintEditText(addressField);
		tinter.tintEditText(subjectField);
		tinter.tintEditText(captionField);
		
		for (TextView shareOption : shareOptions)
			tinter.tintTextAll(shareOption);
		
		// The Salesforce widgets exist only when onCreate enabled that section, hence the null
		// check.
		if (salesforceSection != null) {
			tinter.tintEditText(salesforceSearchField);
			tinter.tintSpinner(salesforceSpinner);
			((TextArrayAdapter)salesforceSpinner.getAdapter()).notifyDataSetChanged();
		}

		// Rebuilds the menu so onCreateOptionsMenu tints the icons again.
		invalidateOptionsMenu();
		
		for (int i = 0; i < filesContainer.getChildCount(); i++) 
			tinter.tintCheckBox(((ItemAttachedView)filesContainer.getChildAt(i)).getCheckBox());
	}

	@Override
	public void refreshHeaders() {
		// Uses the configured custom name for stories in the title, and is called again when the
		// custom names change.
		getSupportActionBar().setTitle(getString(R.string.share_entity, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.Theme_TheHub);
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.act_share);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.container);
		
		// Animated layout changes are used only on KitKat and later; older devices move sections
		// between parents instead (see setContactsMode).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LayoutTransition transition = new LayoutTransition();		
			transition.addTransitionListener(new LayoutTransition.TransitionListener() {
				
				@Override
				public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {				
					// Moves focus to the fields section and straight back, so the address field
					// keeps focus while the sections around it animate.
					if (addressField.hasFocus()) {
						fieldsSection.requestFocus();
						addressField.requestFocus();
					}
				}
				
				@Override
				public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
				}
			});
			layout.setLayoutTransition(transition);
		}
		 
		
		headerSection = (LinearLayout) findViewById(R.id.linearlayout_header_section);
		fieldsSection = (LinearLayout) findViewById(R.id.linearlayout_fields_section);
		titleView	= (TextView) findViewById(R.id.textView_title);
		peopleSection = (LinearLayout)findViewById(R.id.linearlayout_people_section);
		rootView = (LinearLayout)findViewById(R.id.rootView);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);
        filesSection = (LinearLayout)findViewById(R.id.linearlayout_files_section);
        recipientsView = (RecipientsView) findViewById(R.id.gridView_recipientsList);
        recipientsView.setOnRemoveContactListener(this);
        recipientsView.setOnOtherRecipientsClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the collapsed recipients leaves contact search first, then shows the
				// full recipient list with the keyboard hidden.
				if (contactsMode)
					setContactsMode(false);
				recipientsView.setExpanded(true);
				ViewUtils.hideKeyboard(addressField);
			}
		});
		
     
        addressField = (EditText) findViewById(R.id.editText_addresses);
        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// The READ_CONTACTS request is made on first focus only; the flag is not saved, so
				// a recreated activity asks again.
				if (hasFocus && !contactsPermissionRequested) {
					handleRequest(ShareActivity.this, 0, Manifest.permission.READ_CONTACTS, R.string.permission_readcontacts_explanation);
					contactsPermissionRequested = true;
				}
				
				if (hasFocus)
					ViewUtils.showKeyboard(v);
			}
		});
		addressField.setOnClickListener(this);
		
        filesContainer = (LinearLayout) findViewById(R.id.linearlayout_files_checkable);
		subjectField	= (EditText) findViewById(R.id.editText_subject);
        captionField	= (EditText) findViewById(R.id.editText_write_caption);
        
		// The order here fixes the channel indices used by shareWithCurrentMethod, advanceShare
		// and the message arrays.
		shareOptions 	= new TextView[5];
	    shareOptions[0] = (TextView) findViewById(R.id.textView_hubshare);
        shareOptions[1] = (TextView) findViewById(R.id.textView_twitter);
        shareOptions[2] = (TextView) findViewById(R.id.textView_facebook);
        shareOptions[3] = (TextView) findViewById(R.id.textView_linkedin);
        shareOptions[4] = (TextView) findViewById(R.id.textView_email_share);

        for (TextView shareOption : shareOptions)
        	shareOption.setOnClickListener(this);

        specificAddressText = (TextView) findViewById(R.id.textview_specific_address);
        specificAddressSection = (LinearLayout)findViewById(R.id.linearLayout_specific_address);
        specificAddressSection.setOnClickListener(this);
        
        contactsFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);
    
        storyId = getIntent().getIntExtra("story_id" , 0);
        mStory = HubDataAccess.getInstance().getStory(storyId);

        if (getIntent().hasExtra("com.quanovo.btchub.extra_file_id")) {
        	fileId = getIntent().getIntExtra("com.quanovo.btchub.extra_file_id", 0);
            hubFile = HubDataAccess.getInstance().getHubFile(fileId);
        }
    	// Example: an intent with file id 42 gives shareMode 1 and puts the file's description in
    	// the subject field; without the extra, fileId stays 0 and the story title is used.
    	shareMode = (fileId != 0) ? 1 : 0;

        if (shareMode == 0)
			subjectField.setText(mStory.getTitle());
		else
			subjectField.setText(hubFile.getDescription());
			
        
        recipientList = new ArrayList<>();
        // Needs shareMode already set, because it picks between the story's files and the single
        // file.
        loadAttachments();

        int shareOptionsValue = getIntent().getIntExtra("sharable" , 0);  
  
        // Each channel appears only when its flag in the "sharable" extra passes the Story check
        // and the share settings enable it; Salesforce also needs hub share.
        boolean hubshareEnabled = Story.isBit2Set(shareOptionsValue)  && ConfigurationBundlePreferenceContainer.getInstance().getShareSettings().isHubshareEnabled();
        boolean twitterShareEnabled = Story.isBit8Set(shareOptionsValue)  && ConfigurationBundlePreferenceContainer.getInstance().getShareSettings().isTwitterEnabled();
        boolean facebookShareEnabled = Story.isBit4Set(shareOptionsValue)  && ConfigurationBundlePreferenceContainer.getInstance().getShareSettings().isFacebookEnabled();
        boolean linkedinShareEnabled = Story.isBit16Set(shareOptionsValue)  && ConfigurationBundlePreferenceContainer.getInstance().getShareSettings().isLinkedinEnabled();
        boolean emailShareEnabled = Story.isBit1Set(shareOptionsValue) && ConfigurationBundlePreferenceContainer.getInstance().getShareSettings().isEmailEnabled();
        boolean salesforceEnabled = hubshareEnabled && ConfigurationBundlePreferenceContainer.getInstance().isSalesforceEnabled();
        
        if (hubshareEnabled)
        	shareOptions[0].setSelected(true);
        else {
        	shareOptions[0].setSelected(false);
        	shareOptions[0].setVisibility(View.GONE);
        }
        
        shareOptions[1].setVisibility(twitterShareEnabled? View.VISIBLE : View.GONE);
        shareOptions[2].setVisibility(facebookShareEnabled ? View.VISIBLE : View.GONE);
        shareOptions[3].setVisibility(linkedinShareEnabled ? View.VISIBLE : View.GONE);
        
        // Email starts selected only when hub share is not available, so by default exactly one of
        // the two is preselected.
        if (emailShareEnabled)
        	shareOptions[4].setSelected(true && !hubshareEnabled);
        else {
        	shareOptions[4].setSelected(false);
        	shareOptions[4].setVisibility(View.GONE);
        }
        
       
        // Shows or hides the subject and caption fields to match the preselected channels.
        updateShareFields();
        
        if (salesforceEnabled) {
        	salesforceSection = (LinearLayout) findViewById(R.id.linearLayout_salesforce);
        	salesforceSpinner = (Spinner) findViewById(R.id.spinner_salesforce);
			salesforceRecipients = (RecipientsView) findViewById(R.id.gridView_salesforceList);
			salesforceRecipients.setOnRemoveContactListener(this);
        	salesforceSearchField = (EditText) findViewById(R.id.editText_salesforceSearch);
            crmContactsFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.crmContactList);
            salesforceSection.setVisibility(View.VISIBLE);
            salesforceRecipients.setVisibility(View.GONE);
            
            // Setup Spinner -------------------------------------------------------------------------------------
			
    	    TextArrayAdapter<CharSequence> adapter = TextArrayAdapter.createFromTextArray(this, R.array.salesforce_search_array, R.layout.item_spinner);
    	    adapter.setDropDownViewResource(R.layout.item_dropdown_spinner);
    	    salesforceSpinner.setAdapter(adapter);
    	    salesforceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
    	    	
    	    	@Override
    	    	public void onItemSelected(AdapterView<?> adapter, View v, int pos, long row) {
    	    		
    	    		// Reads the same array the spinner adapter was built from, so the position
    	    		// maps to the string resource of the chosen entry.
    	    		TypedArray array = getResources().obtainTypedArray(R.array.salesforce_search_array);
						int stringId = array.getResourceId(pos, -1);
						array.recycle();
    	    		// Changing the search type clears the query, so results of the previous type
    	    		// do not stay on screen.
    	    		salesforceSearchField.setText("");
						switch (stringId) {
						case R.string.salesforce_account:
							searchType = ContactsListFragment.SearchType.ACCOUNT;
							salesforceSearchField.setHint(R.string.salesforce_search_account);
							break;
						case R.string.salesforce_opportunity:
							searchType = ContactsListFragment.SearchType.OPPORTUNITY;
							salesforceSearchField.setHint(R.string.salesforce_search_opportunity);
							break;
						}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
    	    // Selects the first entry of the search array.
    	    salesforceSpinner.setSelection(0);

    	    
    	 // Salesforce search field -------------------------------------------------------------------------------
    	    
    	    TextWatcher salesforceWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Enters CRM search mode only when characters are being inserted (after > 0),
					// so deletions alone do not open it.
					if (after > 0) {
						if (!salesforceSearching) 
							setSalesforceMode(true);
						salesforceSearchField.requestFocus();
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					String text = s.toString();
					// Every change is sent to the CRM list with the current search type.
					crmContactsFragment.updateSearch(searchType, text);
					
					// Clearing the field leaves search mode, and focus is requested again because
					// the layout changes around the field.
					if (text.length() == 0) {
						setSalesforceMode(false);
						salesforceSearchField.requestFocus();
					}
					// The menu depends on the search state, so it is rebuilt after every change.
					invalidateOptionsMenu();
				}

        	};
        	
			salesforceSearchField.addTextChangedListener(salesforceWatcher);
        } else {
        	findViewById(R.id.linearLayout_salesforce).setVisibility(View.GONE);
        }
       
	        
		// Addresses edit field -------------------------------------------------------------------------------
			
		
		specificAddressValid = false;
	    TextWatcher addressWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
				String text = s.toString();
				
				if (DateTextFormatter.isEmpty(text))
					recipientsView.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				// Typing into the address field opens contact search and hides the recipient
				// chips, collapsing them first if they were expanded.
				if (after > 0) {
					if (!contactsMode) 
						setContactsMode(true);
					
					recipientsView.setVisibility(View.GONE);
					
					if (recipientsView.isExpanded())
						recipientsView.setExpanded(false);
					
					addressField.requestFocus();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String text = s.toString();
				contactsFragment.updateSearch(ContactsListFragment.SearchType.CONTACTS, text);
				
				// When the text is a complete email, a "send to" row appears and its tag holds the
				// address; addSpecificAddress reads it from there.
				if (DateTextFormatter.isValidEmail(text)) {			
					specificAddressText.setText(getString(R.string.send_to, text));
					specificAddressSection.setTag(text);
					specificAddressSection.setVisibility(View.VISIBLE);
					specificAddressValid = true;
				}
				else {
					specificAddressSection.setVisibility(View.GONE);
					specificAddressValid = false;
				}

				// Emptying the field, also done on purpose after adding a recipient, returns to
				// the normal form.
				if (text.length() == 0) {
					setContactsMode(false);
					addressField.requestFocus();
				}

				invalidateOptionsMenu();
			}
		};
		
		addressField.addTextChangedListener(addressWatcher);	
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Saves the five channel selections in shareOptions order, the recipients, and one
		// checkbox state per attachment row in container order.
		boolean[] textViewStates = new boolean[5];
		for (int i = 0; i < 5; i++)
			textViewStates[i] = shareOptions[i].isSelected();
		savedInstanceState.putBooleanArray("share_textviews_states", textViewStates);
		savedInstanceState.putParcelableArrayList("recipients_list", recipientList);
		boolean[] filesChecklist = new boolean[filesContainer.getChildCount()];
		for (int i = 0; i < filesContainer.getChildCount(); i++) {
			filesChecklist[i] = ((ItemAttachedView)filesContainer.getChildAt(i)).getCheckBox().isChecked();
		} 
		
		savedInstanceState.putBooleanArray("files_checklist", filesChecklist);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// Restores in the same order as onSaveInstanceState; recipients go back through
		// addRecipient, so duplicates are dropped and the chips are rebuilt.
		try {
			super.onRestoreInstanceState(savedInstanceState);
	      boolean[] textViewStates = savedInstanceState.getBooleanArray("share_textviews_states");
	     
	      if (textViewStates != null)  {
	    	  for (int i = 0; i < textViewStates.length; i++) 
	    		  shareOptions[i].setSelected(textViewStates[i]);
	      }
	      
	      ArrayList<ShareContact> addedContacts = savedInstanceState.getParcelableArrayList("recipients_list");

	      if (addedContacts != null) {

	    	  for (ShareContact contact : addedContacts) {
	    		  addRecipient(contact);
	    	  }
	      }
	      
		  boolean[] filesChecklist = savedInstanceState.getBooleanArray("files_checklist");
	     
	      if (filesChecklist != null)  {
	    	  for (int i = 0; i < filesChecklist.length; i++)  {
	    		  ((ItemAttachedView)filesContainer.getChildAt(i)).getCheckBox().setChecked(filesChecklist[i]);
	    	  }
	      }
	      
		} catch (NullPointerException e) {
			// A missing view during restore is logged and the rest of the restore is skipped
			// rather than crashing.
			Crashlytics.getInstance().core.logException(e);
			e.printStackTrace();
		}
    }

	@Override
    public void onResume() {
        super.onResume();
        // Twitter's composer gives no result callback here, so coming back to this activity while
        // the cursor is at Twitter (1) counts as that step done and moves the chain on.
        switch (shareMethodIndex) {      
        case 1:
        	advanceShare(true);
        	break;
        }
    }
	
    /**
     * Makes the visible search list fill the scroll view below its search field. Example: a scroll
     * view 1200 px high with the address field ending at 300 gives the list 900 px; the height is
     * only set when it differs, so the next layout pass does not repeat the change.
     */
    private void updateLayoutHeights() {
		
		if (contactsMode) {
			
			View fragmentView = contactsFragment.getView();
			if (fragmentView != null) {
				ViewGroup.LayoutParams lp = fragmentView.getLayoutParams();
				int usableHeight = mScrollView.getHeight() - addressField.getBottom();
				if (usableHeight != lp.height) {
					lp.height = usableHeight;
					fragmentView.setLayoutParams(lp);
				}
			}
		}
		
		if (salesforceSearching) {

			View fragmentView = crmContactsFragment.getView();
			if (fragmentView != null) {
				ViewGroup.LayoutParams lp = fragmentView.getLayoutParams();
				int usableHeight = mScrollView.getHeight() - salesforceSearchField.getBottom();
				if (usableHeight != lp.height) {
					lp.height = usableHeight;
					fragmentView.setLayoutParams(lp);
				}
			}
		}
	}
    
    
    @Override
    public void onGlobalLayout() {
    	// Runs on every layout pass, only on KitKat and later, where search mode hides sections
    	// instead of moving them.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		updateLayoutHeights();	
	}
	
	/**
	 * Switches the address search between a full-screen contact list and the normal form; doing
	 * nothing when the mode is unchanged keeps the view moves below from running twice.
	 */
	private void setContactsMode(boolean contactsMode) {
		
		if (this.contactsMode != contactsMode) {
			
			this.contactsMode = contactsMode;
			contactsFragment.setContentVisible(contactsMode);		
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (contactsMode) {
					if (salesforceSection != null)
						salesforceSection.setVisibility(View.GONE);
					headerSection.setVisibility(View.GONE);
					fieldsSection.setVisibility(View.GONE);
					filesSection.setVisibility(View.GONE);
				}
				else {
					if (salesforceSection != null)
						salesforceSection.setVisibility(View.VISIBLE);
					headerSection.setVisibility(View.VISIBLE);
					fieldsSection.setVisibility(View.VISIBLE);
					filesSection.setVisibility(View.VISIBLE);
				}
			}
			else { // Older versions: move the people section into the root layout while searching
				
				// The parent and index are read once per search session and cleared on exit, so
				// the people section goes back to the same slot it came from.
				if (contactsParent == null) {
					contactsParent = (LinearLayout) peopleSection.getParent();
			        contactsIndex = contactsParent.indexOfChild(peopleSection);
				}

				if (contactsMode) { 
					// On older devices the people section is moved to the top of the root view and
					// the scroll view is hidden, so the list takes the whole screen.
					contactsParent.removeViewAt(contactsIndex);
					rootView.addView(peopleSection, 0);
					mScrollView.setVisibility(View.GONE);
				} else {
					rootView.removeView(peopleSection);
					mScrollView.setVisibility(View.VISIBLE);
					contactsParent.addView(peopleSection, contactsIndex);
					contactsParent = null;
				}
			}
			
			invalidateOptionsMenu();
		}
	}
	
/**
 * Same as setContactsMode, but for the CRM search: it hides every other section, including the
 * people section.
 */
private void setSalesforceMode(boolean salesforceSearching) {
		
		if (this.salesforceSearching != salesforceSearching) {
			
			this.salesforceSearching = salesforceSearching;
			crmContactsFragment.setContentVisible(salesforceSearching);		
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (salesforceSearching) {
					headerSection.setVisibility(View.GONE);
					fieldsSection.setVisibility(View.GONE);
					peopleSection.setVisibility(View.GONE);
					filesSection.setVisibility(View.GONE);
				}
				else {
					headerSection.setVisibility(View.VISIBLE);
					fieldsSection.setVisibility(View.VISIBLE);
					peopleSection.setVisibility(View.VISIBLE);
					filesSection.setVisibility(View.VISIBLE);
				}
			}
			else { // Older versions: move the salesforce section into the root layout while searching
				
				if (salesforceParent == null) {
					salesforceParent = (LinearLayout) salesforceSection.getParent();
			        salesforceIndex = salesforceParent.indexOfChild(salesforceSection);
				}

				if (salesforceSearching) { 
					salesforceParent.removeViewAt(salesforceIndex);
					rootView.addView(salesforceSection, 0);
					mScrollView.setVisibility(View.GONE);
				} else {
					rootView.removeView(salesforceSection);
					mScrollView.setVisibility(View.VISIBLE);
					salesforceParent.addView(salesforceSection, salesforceIndex);
					salesforceParent = null;
				}
			}
			
			invalidateOptionsMenu();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a running email share task and dismisses the progress dialog, so neither
		// outlives the visible screen.
		if (this.shareTask != null) {
			this.shareTask.cancel(true);
			this.shareTask = null;
		}
		onLockStateChanged(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sets the soft input mode twice; the second call replaces the value of the first.
		getWindow().setSoftInputMode(0x20);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Registered here and removed in onStop, so tint and name callbacks only reach a started
		// activity.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
		
	    View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
	    if (activityRootView != null)
	    {
	        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
	        // Drives onGlobalLayout and so updateLayoutHeights.
	        if (viewTreeObserver != null)
	        	viewTreeObserver.addOnGlobalLayoutListener(this);
	    }
	}

	@Override
	public void onStop() {
		super.onStop();
		
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);

		View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
	    if (activityRootView != null)
	    {
	        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
	        if (viewTreeObserver != null) 
	        {
	        	// The listener removal method has a different name before Jelly Bean.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 	
	        		viewTreeObserver.removeOnGlobalLayoutListener(this);
	        	else 
	        		viewTreeObserver.removeGlobalOnLayoutListener(this);

	        }

	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	    // 500 is the request code given to the email share task and the email intent, so it marks
	    // the email step as done.
	    if (requestCode == 500) {
	    	advanceShare(true);
	    } 
	    else if (this.shareMethodIndex == 2) {
        	facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        	facebookCallbackManager = null;
        } else if (this.shareMethodIndex == 3) {
        	LISessionManager.getInstance(ShareActivity.this.getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
        } else {
        	Log.w(TAG, "Warning: context result not ok");
        }
	}
	 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// In contact search the menu offers Add, dimmed to alpha 128 of 255 and disabled until the
		// address field holds a valid email; otherwise it offers Share.
		if (contactsMode) {
			MenuItem item = menu.add(R.string.add);
			item.setIcon(R.drawable.ic_action_follow).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (!specificAddressValid) {
				item.setEnabled(false);
				item.getIcon().mutate().setAlpha(128);
			}
		}
		else
			menu.add(R.string.share).setIcon(R.drawable.ic_action_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		ColorTinter.getInstance().tintMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Items are told apart by their titles, so these strings must match the ones added in
		// onCreateOptionsMenu.
		CharSequence title = item.getTitle();
		
		// Up steps back one level: it collapses the recipient list first, then leaves contact
		// search, and only then closes the screen.
		if (item.getItemId() == android.R.id.home) 
		{
			if (recipientsView.isExpanded())
				recipientsView.setExpanded(false);
			else if (contactsMode)
				setContactsMode(false);
			else { 
					finish();
			}
		}
		else if (title.equals(getString(R.string.share)))
			startShare();
		else if (title.equals(getString(R.string.add)))
			addSpecificAddress();
	
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Like Up, but search text is cleared too, which also drives the watchers back to the
		// normal layout.
		if (recipientsView.isExpanded())
			recipientsView.setExpanded(false);
		else if (contactsMode) {
			addressField.setText("");
			setContactsMode(false);
		} else if (salesforceSearching) {
			salesforceSearchField.setText("");
			setSalesforceMode(false);
		}
		else 
			super.onBackPressed();
	}
	
	
	/**
	 * The tag is only set while a valid email is typed; clearing the field afterwards ends contact
	 * search through the watcher.
	 */
	private void addSpecificAddress() {
		LinearLayout section = specificAddressSection;
		if (section.getTag() != null) {
			addRecipient(new ShareContact((String)section.getTag()));
			addressField.setText("");
		}
	}
	
	

	private void updateShareFields() {
		// Subject is shown for hub and email; the caption for every channel except Facebook, whose
		// post is built from the story's title and message only.
		setSubjectVisible(shareOptions[0].isSelected() || shareOptions[4].isSelected());
		showMessage(shareOptions[0].isSelected() || shareOptions[1].isSelected() || shareOptions[3].isSelected() || shareOptions[4].isSelected()); 
	}
	
	@Override
	public void onClick(View v) {
		
		// Tapping a visible channel toggles it; the loop compares by identity with the five option
		// views.
		for (TextView shareOption : shareOptions) {
			if (v == shareOption) {
				if (shareOption.getVisibility() != View.GONE)
					shareOption.setSelected(!shareOption.isSelected());
			}
		}
		
		if (v == shareOptions[0]) { // Hubshare
			// With Salesforce enabled, the CRM section follows the hub share selection.
			if (ConfigurationBundlePreferenceContainer.getInstance().isSalesforceEnabled()) {
				if (v.isSelected())
					salesforceSection.setVisibility(View.VISIBLE);	
				else
					salesforceSection.setVisibility(View.GONE);
			}	
		}
		else if (v == specificAddressSection) {
			addSpecificAddress();
		}
		
		updateShareFields();
	}
	
	private void setSubjectVisible(boolean visible) {	
		subjectField.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}


	private void showMessage(boolean visible) {
		captionField.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLockStateChanged(boolean lock){
		
		if (lock) {
			
			// Reuses a dialog already attached under the tag, for example after recreation,
			// instead of stacking a second one.
			progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
			
			if (progressDialog == null) {
				Bundle args = new Bundle();
				args.putInt("arg_msg", R.string.preparing_files_for_sharing);
				progressDialog = ProgressDialogFragment.newInstance(args);
			}
			progressDialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
		}
		else if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Runs the channel at shareMethodIndex if it is selected; an unselected channel is skipped
	 * through advanceShare(true), which then shows no toast because the channel is not selected.
	 */
	private void shareWithCurrentMethod() {
		 if (shareOptions[shareMethodIndex].isSelected()) {
	        	switch (shareMethodIndex) {
	    	
				case 0 :
					shareViaHub();
					break;
	    		case 1:		
	    			shareViaTwitter();
	    			break;
	    		case 2: 
	    			shareViaFacebook();
	    			break;
	    		case 3:
	    			shareViaLinkedIn();	
	    			break;
	    		case 4:	
	    			shareSelectedFiles();		
	    			break;
	    		default:
	    			Log.e(TAG, "Unrecognised share method");
        			advanceShare(false);
	        	}
	    	} else
	    		advanceShare(true);
	}
	
	/**
	 * Moves the chain on by one. Example: hub and email selected: hub succeeds and shows a toast,
	 * indices 1 to 3 are skipped, email returns through request code 500, the index reaches 5 and
	 * the screen finishes. If any step passed false, the later steps still run but the screen
	 * stays open.
	 */
	private void advanceShare(boolean displaySuccessMsg) {
		
		if (displaySuccessMsg && shareOptions[shareMethodIndex].isSelected())
			DeviceUtils.showToast(mContext, getString(shareMessageIds[shareMethodIndex], getString(shareMethodNames[shareMethodIndex])));
		if (!displaySuccessMsg) 
			shareAborted = true;
		
		shareMethodIndex++;
		if (shareMethodIndex < 5)
			shareWithCurrentMethod();
		else if (!shareAborted) 
			finish();
	}
	
	/**
	 * Refuses to start with no channel selected; otherwise it resets the failure flag and starts
	 * from hub share at index 0.
	 */
	private void startShare() {
		
		boolean atLeastOneOptionSelected = false;    
    	for (TextView shareOption : shareOptions) {
    		if (shareOption.isSelected()) {
    			atLeastOneOptionSelected = true;
    			break;
    		}
    	}
		
    	if (!atLeastOneOptionSelected)
    		AlertDialogs.titledMessageDialog(mContext, getString(R.string.share_error), getString(R.string.no_sharing_options_selected), true, null, null).show();
    	else
    	{
    		shareAborted = false;
    		shareMethodIndex = 0;
    		shareWithCurrentMethod();
    	}
	}
	
	private void shareSelectedFiles() {
		
		// In story mode, the checked attachments of the story are emailed; in file mode, the
		// single local file.
		if (shareMode == 0)
			shareHubFiles(getCheckedFiles());
   		else if (shareMode == 1)
   			shareLocalFile();
	}
	
	private void shareViaHub(){
	
 
		final String emails = getRecipientEmails();
		final String salesForceUserIds = getSalesforceUserEmails();
		final String salesForceGroupIds = getSalesforceGroupNames();
		
		// At least one email or Salesforce group is required; if a CRM account or opportunity is
		// linked, at least one Salesforce user or group is also required.
		if (DateTextFormatter.isEmpty(emails) && DateTextFormatter.isEmpty(salesForceGroupIds))
			AlertDialogs.messageDialog(this, getString(R.string.no_people_selected_to_share), null).show();
		else if (salesforceContact != null && DateTextFormatter.isEmpty(salesForceUserIds) && DateTextFormatter.isEmpty(salesForceGroupIds) )
			AlertDialogs.messageDialog(this, getString(R.string.salesforce_contact_required), null).show();
		else {
	        new AsyncTask() {	
	
				@Override
				protected Object doInBackground(Object[] params) {
					return sendRequest((String[])params);
				}
	
				@Override
				protected void onPostExecute(Object result) {
					showResult((ApiResponse2)result);
				}
	
				@Override
				protected void onPreExecute() {
					
					waitDialog = ProgressHubDialog.showProgressDialog(mContext, null, getString(R.string.please_wait), true);
					// The wait dialog cannot be cancelled and consumes Back, so the request is not
					// left running without its dialog.
					waitDialog.setCancelable(false);
					waitDialog.setCanceledOnTouchOutside(false);
					waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialogueInterface, int keyCode, KeyEvent event)
						{
							boolean processed = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								processed = true;
							}
							return processed;
						}
					});
				}
	
				protected ApiResponse2 sendRequest(String... params)  {
					
					ApiResponse2 response = null;
					
					String subject = params[0];
					String comment = params[1];
	
					// Story mode sends the story's revision id, recipients with spaces removed,
					// checked optional file names, subject, caption and the CRM link fields; file
					// mode sends only the file id and recipients.
					if (shareMode == 0) {
					
						int revisionId = HubDataAccess.getInstance().getRevisionId(storyId);
						String salesforceCrmId = (salesforceContact != null) ? salesforceContact.getCrmId() : null;
						
						String crmLinkType = null;
						// The link type string comes from the spinner's last choice; with no
						// choice it stays null.
						if (searchType != null)
							switch (searchType) {
							case ACCOUNT:
								crmLinkType = "account";
								break;
							case OPPORTUNITY:
								crmLinkType = "opportunity";
								break;	
							}
	
						response = StoryApis.shareStory(revisionId, emails.replace(" ", ""), getCheckedOptionalFileNames(), subject, comment, salesForceUserIds.replace(" ", ""), salesForceGroupIds.replace(" ", ""), crmLinkType, salesforceCrmId).execute();
					} else if (shareMode == 1) { // Direct Share
						response = FileApis.shareFileToServer(fileId, emails.replace(" ", "")).execute();
					}
									
					return response;
				}
				
				
				protected void showResult(ApiResponse2 response)
				{
					super.onPostExecute(response);
					// On success the chain moves on; on failure the error is shown and
					// advanceShare is not called, so the remaining channels do not run.
					if (response.isSuccess())
					{
						waitDialog.dismiss();
						advanceShare(true);
					}
					else 
					{
						if (waitDialog != null)
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						ApiErrorHandler.showError((Activity) mContext, response);
					}
				}
	     	
		    }.execute(new String[] {subjectField.getText().toString(), captionField.getText().toString()});
		}	
	}
	
	private void shareViaTwitter() {
		
		String sharingUrl = mStory.getSocialSharingUrl();
		
		TweetComposer.Builder builder = new TweetComposer.Builder(this)
			.text(captionField.getText() + " " + ((sharingUrl == null) ? "" : sharingUrl));

		builder.show();
	}
	
	private void shareViaFacebook(){
		
		// Stored in the field so onActivityResult can pass the dialog's result back to it while
		// shareMethodIndex is 2.
		facebookCallbackManager = com.facebook.d.a.yg();
		
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.a(facebookCallbackManager, new e() {
			     
			    @Override
	            public void p(Object result) {
	                    // Success depends on a non-null value taken from the result; cancel and
	                    // error both move the chain on as failed.
	                    onShareResult((com.facebook.share.a.a_2)result);
		    	}
	            
		    public void onShareResult(com.facebook.share.a.a_2 result) {
		    	advanceShare(result.Cf() != null);
		    }
		    
		    @Override
		    public void onCancel() {
		    		advanceShare(false);
		    }

		    @Override
		    public void a(FacebookException arg0) {
		    	Log.e(TAG, arg0.toString());
		    	Crashlytics.logException(arg0);
		    	DeviceUtils.showToast(ShareActivity.this, R.string.error_occurred);
		    	advanceShare(false);
		    }
	        
		});
		
		String sharingUrl = mStory.getSocialSharingUrl();
		// A missing or empty sharing URL is sent as Uri.EMPTY rather than null.
		Uri sharingUri = Uri.EMPTY;
		if (sharingUrl != null && sharingUrl.length() > 0)
			sharingUri = Uri.parse(sharingUrl);
	
		ShareLinkContent content = new ShareLinkContent.a()  
												.u(sharingUri)
												.dP(mStory.getTitle())
												.dO(DateTextFormatter.htmlToText(mStory.getMessage()))
												.CU();

		shareDialog.w(content);
	}
		
	private void shareViaLinkedIn() {

		// Asks for basic profile and share scopes; the post is sent only after authentication
		// succeeds.
		LISessionManager
		.getInstance(getApplicationContext())
		.init(this, Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE), new AuthListener() {
			@Override
			public void onAuthSuccess() {
				try {
					// The request body holds the story title, its message as plain text, the
					// sharing URL, visibility limited to connections, and the caption as the
					// comment.
					JSONObject visibility = new JSONObject();
					visibility.put("code", "connections-only");
					
					JSONObject content = new JSONObject();
					content.put("title", mStory.getTitle());
					content.put("description", DateTextFormatter.htmlToText(mStory.getMessage()));
					content.put("submitted-url", mStory.getSocialSharingUrl());

					JSONObject keyData = new JSONObject();
					keyData.put("content", content);
					keyData.put("visibility", visibility);
					keyData.put("comment", captionField.getText().toString());
					
					APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
					
					apiHelper.postRequest(ShareActivity.this, "https://api.linkedin.com/v1/people/~/shares", keyData, new ApiListener() {
						
						@Override
						public void onApiSuccess(ApiResponse response) {	
							advanceShare(true);
						}
						
						@Override
						public void onApiError(LIApiError error) {
							DeviceUtils.showToast(ShareActivity.this, R.string.error_occurred);
							Log.e(TAG, error.toString());
							advanceShare(false);
						}
					});
				} catch (JSONException e) {
					Log.e(TAG,e.toString());
					e.printStackTrace();
					Crashlytics.logException(e);
					advanceShare(false);
				}
			}

			@Override
			public void onAuthError(LIAuthError error) {
				DeviceUtils.showToast(ShareActivity.this, R.string.error_occurred);
				Log.e(TAG, error.toString());
				advanceShare(false);
			}
		}, true);

	}


	private void shareHubFiles(ArrayList<HubFile> checkedFiles) {
		
		// Before Jelly Bean the files go through the zip variant of the task; both variants use
		// request code 500 and are kept in shareTask so onPause can cancel them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	shareTask = new ShareIntents.EmailZipShareTask((Activity)mContext, mStory.getId(), subjectField.getText().toString(), buildShareMessage(), null, checkedFiles, 500, getRecipientEmailArray()).execute(new String[0]);
		else	
	    	shareTask = new ShareIntents.EmailShareTask((Activity)mContext, mStory.getId(), subjectField.getText().toString(), buildShareMessage(), null, checkedFiles, 500, getRecipientEmailArray()).execute(new String[0]);
	}

	
	/**
	 * Rows are added in the same order as hubFiles, so row i of filesContainer always matches
	 * hubFiles.get(i); getCheckedFiles depends on this.
	 */
	private void loadAttachments() {
		
		if (shareMode == 0) {
			hubFiles = HubDataAccess.getInstance().getFiles(storyId, -1, null);
			for (HubFile file : hubFiles) 
				addAttachmentView(file, false);
		} else if (shareMode == 1) {
			addAttachmentView(hubFile, true);
		}
		
	}

	private void addAttachmentView(HubFile file, boolean lockMode) {
		
		String filePath = file.getPath();
		String fileDescription = file.getDescription();
		int defaultIcon = ImageProcessor.getUnknownIconRes(ImageProcessor.IconSize.Small);
	
		ItemAttachedView fileView = new ItemAttachedView(mContext);
		fileView.getRemoveImageButton().setVisibility(View.GONE);
		fileView.getCheckBox().setVisibility(View.VISIBLE);
		String shareType = file.getShareType();
		
		// Locked (single-file) rows, "mandatory" rows and rows with an empty share type are always
		// checked, greyed to 40% and not clickable; "optional" rows start unchecked; "blocked"
		// rows are unchecked and hidden.
		if (lockMode || shareType.equalsIgnoreCase("mandatory") || shareType.length() == 0) {
			fileView.getCheckBox().setChecked(true);
			fileView.setClickable(false);
			fileView.setAlpha(0.4f);
		} else if (shareType.equalsIgnoreCase("optional")) {
			fileView.getCheckBox().setChecked(false);
		} else if (shareType.equalsIgnoreCase("blocked")) {
			fileView.getCheckBox().setChecked(false);
			fileView.setVisibility(View.GONE);
		}
		
		PicassoProvider.getPicasso(App.getContext()).load(ImageProcessor.getFileIconRes(filePath, ImageProcessor.IconSize.Large)).error(defaultIcon).into(fileView.getIconIV());  
		// Falls back to the file name from the path when there is no description.
		fileView.setDescription((fileDescription == null) ? new File(filePath).getName() : fileDescription);
		filesContainer.addView(fileView);
		
		updateFilesVisibility();
	}
	
	private void updateFilesVisibility() {
		filesContainer.setVisibility(((filesSection.getChildCount() > 0) ? View.VISIBLE : View.GONE));
	}

	/**
	 * Only checked files whose share type is "optional" are sent by name.
	 */
	private ArrayList<String> getCheckedOptionalFileNames() {
		HubFile file;
		ArrayList<String> checkedFiles = new ArrayList<>();
		
		for (int i = 0; i < filesContainer.getChildCount(); i++) {
			if ((((ItemAttachedView)filesContainer.getChildAt(i)).getCheckBox()).isChecked()) {
				file = hubFiles.get(i);
				if (file.getShareType().equalsIgnoreCase("optional"))
 					checkedFiles.add(file.getName());
			}
		}

		return checkedFiles;
	}

	private ArrayList<HubFile> getCheckedFiles() {
		ArrayList<HubFile> checkedFiles = new ArrayList<>();
		
		for (int i = 0; i < filesContainer.getChildCount(); i++) {
			if ((((ItemAttachedView)filesContainer.getChildAt(i)).getCheckBox()).isChecked()) 
				checkedFiles.add(hubFiles.get(i));
		}
		
		return checkedFiles;
	}
	
	
    private void shareLocalFile()
    {
    	 ArrayList<Uri> uris = new ArrayList<Uri>();
	     // Resolves the original file for the stored id, then attaches it by a URI built from its
	     // name and description, with request code 500 like the other email path.
	     HubFile file = HubFileOpener.resolveOriginalFile(HubDataAccess.getInstance().getHubFile(fileId));
	     uris.add(HubFileOpener.buildFileUri(file.getName(), file.getDescription())); 
	     ShareIntents.shareEmailWithAttachments(subjectField.getText().toString(), buildShareMessage(), mContext, uris, 500,  getRecipientEmailArray());	 
    }

    private String getRecipientEmails() {

    	StringBuilder emails = new StringBuilder();
    	
    	for (int i = 0; i < recipientsView.getContactViewsCount(); i++) {
    		ShareContact contact = (ShareContact) recipientsView.getContactViewAt(i).getTag();
    		// A null type, device contacts, Salesforce users and hub users add their own email; a
    		// hub group is expanded to its members' emails. Salesforce users are therefore also in
    		// getSalesforceUserEmails.
    		if (contact.type == null || contact.type.equals("TYPE_DEVICE_CONTACT") || contact.type.equals("TYPE_SALESFORCE_USER") || contact.type.equals("TYPE_HUB_USER"))
    			emails.append(contact.email).append(";");
    		else if (contact.type.equals("TYPE_HUB_GROUP"))
    			emails.append(getGroupUserEmails(contact.id));
    	}
  
    	return emails.toString();
    }
    
    private String getSalesforceUserEmails() {
    	
    	StringBuilder ids = new StringBuilder();
    	
    	for (int i = 0; i < recipientsView.getContactViewsCount(); i++) {
    		ShareContact contact = (ShareContact) recipientsView.getContactViewAt(i).getTag();
    		if (contact.type != null && contact.type.equals("TYPE_SALESFORCE_USER"))
    			ids.append(contact.email).append(";");
    	}
    	
    	return ids.toString();
    }
    
    private String getSalesforceGroupNames() {
    	
    	StringBuilder ids = new StringBuilder();
    	
    	for (int i = 0; i < recipientsView.getContactViewsCount(); i++) {
    		ShareContact contact = (ShareContact) recipientsView.getContactViewAt(i).getTag();
    		if (contact.type != null && contact.type.equals("TYPE_SALESFORCE_GROUP"))
    			ids.append(contact.getCrmId()).append(";");
    	}
    	
    	return ids.toString();
    }
    
	private String[] getRecipientEmailArray(){
		return getRecipientEmails().split(";");
	}
	
	private String getGroupUserEmails(int groupId) {
		String emails = "";
		String[] projection = new String[] { "email" };
		// Collects the email column of every user in the group, each followed by ";"; a null
		// cursor gives "".
		Cursor c = getContentResolver().query(User.UserContract.URI_VIEW_USERS_WITH_GROUP_IDS, projection, "c_groups_id=?", QueryUtils.intArgs(groupId), null);
		if (c != null) {
			while (c.moveToNext()) { 
				emails += c.getString(0) + ";"; 
			}
			if (!c.isClosed())
					c.close();
		}

		return emails;
	}
	
	private String buildShareMessage() {
		// Caption, three newlines, then the story message as plain text, or nothing after the
		// newlines when there is no story.
		return captionField.getText() + "\n\n\n" + ((mStory != null) ? DateTextFormatter.htmlToText(mStory.getMessage()) : "");
	}

	@Override
	public void onShareContactSelected(ContactsListFragment.SearchType searchType, ShareContact contact) {
		
		switch (searchType) {
		
		// A contact pick is added as a recipient, and clearing the field ends contact search
		// through the address watcher.
		case CONTACTS:
			addRecipient(contact);
			addressField.setText("");
			
			break;
		case OPPORTUNITY:		
		// An account or opportunity pick becomes the single CRM link; the search field hides until
		// the chip is removed, so only one link can be chosen.
		case ACCOUNT:
			salesforceRecipients.setVisibility(View.VISIBLE);
			salesforceRecipients.addContact(contact);
			salesforceContact = contact;
			salesforceSearchField.setText("");
			salesforceSearchField.setVisibility(View.GONE);

			break;
		}
	}
	
	private void addRecipient(ShareContact contact) {
		// Relies on ShareContact equality to skip contacts already added.
		if (!recipientList.contains(contact)) {
			recipientList.add(contact);
			recipientsView.addContact(contact);
     	}
	}
	
	@Override
	public void onRemoveContact(View contactView) {
		
		// The contact is found through two tags: the removed view's tag is an ItemAttachedView,
		// whose own tag is the ShareContact.
		ShareContact contact = getContact(contactView);
		
		// Removing the CRM link clears salesforceContact and shows the search field again; any
		// other contact leaves both the list and the chips.
		if (contact.type != null && (contact.type.equals("TYPE_SALESFORCE_OPPORTUNITY") || contact.type.equals("TYPE_SALESFORCE_ACCOUNT"))) {
			salesforceContact = null;
			salesforceRecipients.removeContact(contactView);
			salesforceRecipients.setVisibility(View.GONE);
			salesforceSearchField.setVisibility(View.VISIBLE);
		} else {
			recipientList.remove(contact);
			recipientsView.removeContact(contactView);
		}
	}
	
	private ItemAttachedView getAttachedView(View view) {
		return (ItemAttachedView)view.getTag();
	}
	
	private ShareContact getContact(View view) {
		return (ShareContact)getAttachedView(view).getTag();
	}

	@Override
	public void onPermissionResult(int requestCode, int grantResult) 
	{
		
	}
}
