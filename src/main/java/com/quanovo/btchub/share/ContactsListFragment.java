/*
 * Shows a searchable list of people, groups and CRM records that the user can share with, and
 * reports the tapped row to the host activity. A call to updateSearch stores the query and search
 * type in fields, then restarts loader 1. On a background thread, loadInBackground reads those
 * fields and queries the sources for that type: local hub users and groups through content
 * providers, device email addresses when READ_CONTACTS is granted, and CRM records over the
 * network when Salesforce integration is on. It returns one combined cursor. The inner adapter
 * turns each row into a ShareContact and chooses its subtitle, icon and badge from the contact's
 * type string.
 */
package com.quanovo.btchub.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.CrmAPI;
import com.quanovo.btchub.common.database.providers.HubVContentProvider;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.loaders.MergeCursorLoader;
import com.quanovo.btchub.common.models.CrmSearchResult;
import com.quanovo.btchub.common.models.ShareContact;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.people.views.BadgeView;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private static final String TAG = ContactsListFragment.class.getName();

    /**
     * Chooses which sources the loader queries, and is handed back to the listener with the
     * selected row.
     */
    public enum SearchType {
        CONTACTS,
        ACCOUNT,
        OPPORTUNITY
    }

    ;

    /**
     * The host activity must implement this; onAttach casts the activity to it and throws if the
     * cast fails.
     */
    public interface ContactsInteractionListener {
        public void onShareContactSelected(ContactsListFragment.SearchType searchType, ShareContact shareContact);
	}

	/**
	 * Created in onCreate with no cursor and attached to the list in onActivityCreated; only the
	 * loader callbacks swap its cursor.
	 */
	private ContactsCursorAdapter adapter;

	private ContactsInteractionListener listener;
	
    private View rootView;
    /**
     * Both fields are read on the loader's background thread in loadInBackground; a null query or
     * type makes the load return a null cursor.
     */
    private SearchType searchType;
    private String query;
    /**
     * Application context set in onAttach, used by every query method and by the permission check.
     */
    private Context appContext;

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // The callbacks are declared raw, so the loader and result are cast here before the shared
        // handler runs.
        setLoadedCursor((Loader<Cursor>)loader, (Cursor) object);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		adapter = new ContactsCursorAdapter(getActivity());

		// Restoring these before onActivityCreated calls initLoader means the first load repeats
		// the previous search; searchType comes back as a Serializable because enums are
		// serializable.
		if (savedInstanceState != null) {

            query = savedInstanceState.getString("query");

            searchType = (SearchType) savedInstanceState.getSerializable("search_type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain android.R.id.list and R.id.progress_bar, because setListShown
        // looks up both views in rootView.
        rootView = inflater.inflate(R.layout.frag_contact_list, container, false);

        return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onActivityCreated(savedInstanceState);

	    // Set up our adapter
	    setListAdapter(adapter);
	    getListView().setOnItemClickListener(this);

	    // Hides the soft keyboard whenever the list is touched; returning false leaves the touch
	    // unconsumed, so scrolling and item clicks still work.
	    getListView().setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	        	InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	            View view = getView();
	            if (view != null) {
	            	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	            }
	            return false;
	        }
	    });
	    
	    getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

	    // Id 1 is the only id that setLoadedCursor and onLoaderReset act on; initLoader keeps an
	    // existing loader and its data instead of starting a new one.
	    getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();

		try {
			// A failed cast is thrown again with a message that names the activity, so the error
			// is easy to trace.
			listener = (ContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Moves the adapter's shared cursor to the tapped row so that ShareContact reads that
		// row's columns; the current searchType goes with it.
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		
		listener.onShareContactSelected(searchType, new ShareContact(cursor));
	}

	/** Upon new search query terms */
    public boolean updateSearch(SearchType searchType, String newQuery) {
    	
	    // Treats "" like null, so clearing the search box counts as having no query.
	    if (TextUtils.isEmpty(newQuery)) {
	    	newQuery = null;
	    }

	    // don't do anything if the request hasn't changed
	    if ((query == null && newQuery == null) || (query != null && query.equals(newQuery) && this.searchType == searchType)) {
		    // If both queries are null, this returns even when the type changed. Otherwise it
		    // returns only when the text and the type both match; for example, "ann" followed by
		    // "ann" with the same type does not reload.
		    return true;
	    }

	    this.query = newQuery;
        this.searchType = searchType;

	    // Shows the progress bar in place of the list until setLoadedCursor calls
	    // setListShown(true); restartLoader drops the old loader, so the new field values are
	    // read.
	    setListShown(false);
	    getLoaderManager().restartLoader(1, null, this);

	    return true;
	}

	@Override
	public void setListShown(boolean listShown) {
        rootView.findViewById(android.R.id.list).setVisibility(listShown ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.progress_bar).setVisibility(!listShown ? View.VISIBLE : View.GONE);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // searchType is always saved, even when null; the query and the checked position are saved
        // only when there is a non-empty query.
        outState.putSerializable("search_type", searchType);

        if (!TextUtils.isEmpty(query)) {
	        outState.putString("query", query);
	        outState.putInt("com.quanovo.android.btchub.SELECTED_ITEM", getListView().getCheckedItemPosition());
        }
	}

	private class ContactsCursorAdapter extends CursorAdapter {

	    private LayoutInflater mInflater;

	    public ContactsCursorAdapter(Context context) {
	        // Flag 0 registers no automatic requery; the cursor only ever arrives through
	        // swapCursor.
	        super(context, null, 0);
	        mInflater = LayoutInflater.from(context);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        View view = mInflater.inflate(R.layout.list_item_user, parent, false);

			// Each inflated row keeps its child views in a holder tag, so bindView on a recycled
			// row skips the findViewById lookups.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.textView_title);
			viewHolder.subtitleView = (TextView) view.findViewById(R.id.textView_title2);
			viewHolder.badgeView = (BadgeView) view.findViewById(R.id.textView_badge);
			viewHolder.icon = (ImageView) view.findViewById(R.id.imageView_icon);

			viewHolder.subtitleView.setVisibility(View.VISIBLE);

			view.setTag(viewHolder);

			return view;
		}

		@Override
	    public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			// Built from the cursor's current row; its type string drives both switches below.
			ShareContact shareCont = new ShareContact(cursor);

			//Set name
			viewHolder.titleView.setText(shareCont.getDescription());

			// Groups show a member count formatted with users_n, accounts and opportunities hide
			// the subtitle, and every other type shows the email, or "..." when it is null.
			int subtitleVisibility;
			switch(shareCont.type) {
				case "TYPE_HUB_GROUP":
				case "TYPE_SALESFORCE_GROUP":
					//Set member count
					viewHolder.subtitleView.setText(String.format(getResources().getString(R.string.users_n),
							shareCont.getRecipientCount()));
					subtitleVisibility = View.VISIBLE;
					break;
				case "TYPE_SALESFORCE_ACCOUNT":
				case "TYPE_SALESFORCE_OPPORTUNITY":
					subtitleVisibility = View.GONE;
					break;
				default:
					//Set email
					viewHolder.subtitleView.setText(shareCont.email != null ? shareCont.email : "...");
					subtitleVisibility = View.VISIBLE;
					break;
			}
			viewHolder.subtitleView.setVisibility(subtitleVisibility);

			// Sentinel for the badge: -1 hides it, 0 shows the hub user's text badge with no
			// drawable, and a positive value is a drawable resource. For example,
			// TYPE_SALESFORCE_USER gives the salesforce drawable, which makes the badge visible,
			// transparent and without text.
			int badgeResourceId = -1;
			switch(shareCont.type) {
				case "TYPE_HUB_USER":
					//Set badge
					viewHolder.badgeView.setBadge(shareCont.badgeTitle, User.parseColour(shareCont.badgeColor));
					
					//Load avatar
					PeopleHelper.loadProfileImage(shareCont.profileImageUri, mContext, viewHolder.icon);
					badgeResourceId = 0;
					break;
				case "TYPE_HUB_GROUP":
					//Set imageview with a group icon
					viewHolder.icon.setImageResource(R.drawable.im_general_group);
					viewHolder.badgeView.setVisibility(View.INVISIBLE);
					
					break;
				case "TYPE_SALESFORCE_GROUP":
					//Set imageview with a group icon
					viewHolder.icon.setImageResource(R.drawable.im_salesforce_group);
					badgeResourceId = R.drawable.im_share_contact_salesforce;
					break;
				case "TYPE_SALESFORCE_USER":
					//Set imageview with a salesforce icon
					viewHolder.icon.setImageResource(R.drawable.im_salesforce_profile);
					badgeResourceId = R.drawable.im_share_contact_salesforce;
					break;
				case "TYPE_DEVICE_CONTACT":
					//Set imageview with a generic profile icon
					viewHolder.icon.setImageResource(R.drawable.im_generic_profile);
					badgeResourceId = R.drawable.im_share_contact_card;
					break;
				case "TYPE_SALESFORCE_ACCOUNT":
					viewHolder.icon.setImageResource(R.drawable.im_salesforce_company);
					break;
				case "TYPE_SALESFORCE_OPPORTUNITY":
					viewHolder.icon.setImageResource(R.drawable.im_salesforce_opportunity);
					break;
				default:
					break;
			}

			if (badgeResourceId == -1) {
				viewHolder.badgeView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.badgeView.setVisibility(View.VISIBLE);

				// The relative compound-drawable call exists only from API 17; on older devices
				// the badge is shown without an icon. Passing 0 for a hub user clears any drawable
				// left on a recycled row.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					viewHolder.badgeView.setCompoundDrawablesRelativeWithIntrinsicBounds(badgeResourceId, 0, 0, 0);
				}
				// For drawable badges, the colour and text are cleared so that only the icon
				// shows; hub users keep the title and colour set above.
				if (badgeResourceId > 0) {
					viewHolder.badgeView.setBadgeColor(getResources().getColor(android.R.color.transparent));
					viewHolder.badgeView.setText("");
				}
			}
		}

	    @Override
	    public Cursor swapCursor(Cursor cursor) {
	        // Delegates unchanged; like CursorAdapter's swapCursor, it returns the old cursor
	        // without closing it.
	        return super.swapCursor(cursor);
	    }

	    @Override
	    public int getCount() {
	        // Reports 0 before the first load and after a reset, while the cursor is null.
	        return getCursor() == null ? 0 : super.getCount();
	    }
	    
	    private class ViewHolder {
	    	TextView titleView;
	    	TextView subtitleView;
			BadgeView badgeView;
	    	ImageView icon;
	    }
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // This anonymous loader reads the fragment's query and searchType when it runs, which is
        // why updateSearch sets those fields before it restarts the loader.
        MergeCursorLoader loader = new MergeCursorLoader(getActivity()) {


            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;

                // With no type or no query, the method returns null, and the adapter then shows an
                // empty list.
                if((searchType != null) && (query != null)) {
                    switch (searchType) {
                        case ACCOUNT:
                            // Try and query possible CRM options...
                            if(ConfigurationBundlePreferenceContainer.getInstance().isCrmIntegrationSalesforce()) {
                                // Without Salesforce integration, cursor stays null and the
                                // account search shows no rows.
                                cursor = queryCrmAccounts(query);
                            }
                            break;
                        case OPPORTUNITY:
                            // Try and query possible CRM options...
                            if(ConfigurationBundlePreferenceContainer.getInstance().isCrmIntegrationSalesforce()) {
                                cursor = queryCrmOpportunities(query);
                            }
                            break;
                        case CONTACTS:
                            // The users and groups sources are always queried; the device email
                            // source stays null unless the contacts permission has been granted.
                            Cursor hubUsersCursor = queryUsers(query);
                            Cursor hubGroupsCursor = queryGroups(query);
                            Cursor deviceEmails = null;

                            if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                deviceEmails = queryDeviceEmails(query);
                                Log.d(TAG, "Permission Manifest.permission.READ_CONTACTS granted. Querying device's contacts.");
                            }

                            Cursor[] cursors;

                            //Query CRM integration, if enabled...
                            if(ConfigurationBundlePreferenceContainer.getInstance().isCrmIntegrationSalesforce()) {
                                Cursor crmCursor = queryCrmContacts(query);
                                // The array order is users, groups, device, CRM; the MergeCursor
                                // fallback below keeps this order.
                                cursors = new Cursor[] {hubUsersCursor, hubGroupsCursor, deviceEmails, crmCursor};
                            } else {
                                cursors = new Cursor[] {hubUsersCursor, hubGroupsCursor, deviceEmails};
                            }

                            try {
                                    /*
                                     * SortCursor is not public API, so it is created by reflection
                                     */
                                Constructor<?> sortCursorConstructor = Class.forName("com.android.internal.database.SortCursor").getConstructor(Cursor[].class, String.class);
                                cursor = (Cursor) sortCursorConstructor.newInstance(cursors, "display_name");
                                // On success, this break leaves the switch and skips the
                                // MergeCursor fallback. Any reflection failure is logged to
                                // Crashlytics and falls through to the fallback.
                                break;
                            } catch (ClassNotFoundException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            } catch (java.lang.InstantiationException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                            cursor = new MergeCursor(cursors); // can't sort, but merge them all together
                            break;
                    }
                }
                return cursor;
            }
        };
        return loader;
	}

	public void setLoadedCursor(Loader<Cursor> loader, Cursor data) {

        // Results from any other loader id are ignored.
        if (loader.getId() == 1) {
            adapter.swapCursor(data);
            setListShown(true);

            // Select the first item on the next UI pass
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(0);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 1) {
            // Dropping the cursor makes getCount return 0 until the next load delivers data.
            adapter.swapCursor(null);
        }
    }

    protected Cursor queryGroups(String queryTerms) {

        ContentResolver contentResolver = appContext.getContentResolver();

                    /* Query groups */
        String sql = "SELECT _id AS _id, title AS display_name_1, title AS display_name ,( SELECT COUNT(*)  FROM rt_users_groups AS UG WHERE UG.c_groups_id = G._id ) AS COL_SUB_CONTACTS FROM groups AS G WHERE title LIKE ?";

        String order = "title";

        // The term is wrapped in % for a substring match, so "sal" matches "Sales Team"; any % or
        // _ typed into the query also acts as a LIKE wildcard.
        return contentResolver.query(HubVContentProvider.noChangeNotificationUri, null, sql, new String[] {"%"+queryTerms+"%"}, order);
    }


    protected Cursor queryDeviceEmails(String query) {
        // Each Data row holds one email address, so a contact with two addresses appears twice.
        Uri contentUri = Data.CONTENT_URI;

        String selection = null;

        // On API 21 and later, contacts in the default directory count as well as those in a
        // visible group; older versions accept only the visible group.
        if (Build.VERSION.SDK_INT >= 21) {
            selection = Data.DISPLAY_NAME + "<>'' "+
                    "AND ( "+Contacts.IN_VISIBLE_GROUP+"=1 OR "+Contacts.IN_DEFAULT_DIRECTORY+"=1) "+
                    "AND " + Data.DATA1 + " NOT LIKE ''"+
                    " AND " + Data.MIMETYPE + " = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        } else {
            selection = Data.DISPLAY_NAME + "<>'' "+
                    "AND "+Contacts.IN_VISIBLE_GROUP+"=1 "+
                    "AND " + Data.DATA1 + " NOT LIKE ''"+
                    " AND " + Data.MIMETYPE + " = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        }

        // These column names (display_name, photo_thumb_uri, data1) are the same names the hub
        // users query gives its aliases, so rows from both sources read alike.
        String[] projection = new String[] {Data._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, CommonDataKinds.Email.DATA1};

        // The same "%query%" pattern is bound twice, once for the name and once for the email
        // address.
        selection += " AND (" + Contacts.DISPLAY_NAME + " LIKE ? OR " + CommonDataKinds.Email.DATA1 + " LIKE ?)";
        String[] selectionArgs = new String[] {"%" + query + "%", "%" + query + "%"};

        String order = Contacts.DISPLAY_NAME;

        ContentResolver contentResolver = appContext.getContentResolver();
        return contentResolver.query(contentUri, projection, selection, selectionArgs, order);
    }


    protected Cursor queryUsers(String query) {

        ContentResolver contentResolver = appContext.getContentResolver();

        /* Query Users */
        String[] usersProjection = new String[] {
                "_id AS _id",
                "first_name AS display_name_1",
                "last_name AS display_name_2",
                "first_name || ' ' || last_name AS display_name",
                "email AS data1",
                "badge_title AS badge_title",
                "badge_colour AS badge_colour",
                "profile_photo_url AS photo_thumb_uri"
        };

        // A row matches when any one of its three fields contains the term.
        String usersSelection = "first_name LIKE ? OR last_name LIKE ? OR email LIKE ?";
        String usersOrder = "first_name";

        return contentResolver.query(User.UserContract.URI, usersProjection, usersSelection, new String[] {"%"+query+"%", "%"+query+"%", "%"+query+"%"}, usersOrder);
    }

    protected Cursor queryCrmContacts(String query) {

		/*
		 *  Query CRM manually - this is network dependant.
		 *  The rows are built by hand in the format the list needs.
		 */

        String[] userProjection = new String[]{"_id",
                "display_name",
                "display_name_1",
                "data1",
                "COL_CRM_ID",
                "COL_CRM_SOURCE",
                "COL_SUB_CONTACTS"
        };

        // Rows are added by hand and every _id is -1; a failed response or an empty query leaves
        // this cursor with columns but no rows.
        MatrixCursor crmContacts = new MatrixCursor(userProjection);

        /*
         * Only query this if we are actually searching for
         * something! Anything else is pointless...
         */

        if ((query != null) && (query.length() > 0)) {
            // Asks for up to 50 contacts sorted by firstname; the call runs inside
            // loadInBackground on the loader thread.
            ApiResponse2 apiResponse = CrmAPI.getCrmContacts(50, query, "firstname").execute();
            ArrayList<SearchResultRow> rows = new ArrayList<SearchResultRow>();

            if (apiResponse.isSuccess()) {

                for (CrmSearchResult crmSearchResult : JsonParser2.parseCrmSearchResults(apiResponse.getBody())) {
                    // Contacts keep their email and get -1 for source and user count; companies
                    // have no email and keep their source and user count. Results of any other
                    // type are dropped.
                    if (crmSearchResult.searchType.equals("crm_contact")) {
                        rows.add(new SearchResultRow(crmSearchResult.name, crmSearchResult.email,
                                crmSearchResult.id));
                    } else if (crmSearchResult.searchType
                            .equals("crm_company")) {
                        rows.add(new SearchResultRow(crmSearchResult.companyName, null,
                                crmSearchResult.id, crmSearchResult.crmSource, crmSearchResult
                                .usersCount));
                    }
                }

                // Sorts by display name, ignoring case, so "bob" and "Alice" become "Alice" then
                // "bob".
                Collections.sort(rows, new Comparator<SearchResultRow>() {
                    public int compare(SearchResultRow a, SearchResultRow b) {
                        return a.displayName.compareToIgnoreCase(b.displayName);
                    }
                });

                for (SearchResultRow src : rows) {

                    crmContacts.addRow(new Object[]{-1, src.displayName, src.displayName, src.email, src.crmId, src.crmSource, src.usersCount});
                }
            }
        }
        return crmContacts;
    }

    /**
     * One CRM result waiting to become a cursor row; -1 in crmSource or usersCount means the
     * result did not supply that value.
     */
    class SearchResultRow {

        String displayName;

        String email;

        String crmId;

        int crmSource;

        int usersCount;

        public SearchResultRow(String displayName, String email, String crmId) {
            this.displayName = displayName;
            this.email = email;
            this.crmId = crmId;
            crmSource = -1;
            usersCount = -1;
        }

        public SearchResultRow(String displayName, String email, String crmId, int crmSource, int
                usersCount) {
            this.displayName = displayName;
            this.email = email;
            this.crmId = crmId;
            this.crmSource = crmSource;
            this.usersCount = usersCount;
        }
    }

    protected Cursor queryCrmAccounts(String query) {

		/*
		 *  Query CRM manually - this is network dependant.
		 *  The rows are built by hand in the format the list needs.
		 */

        String[] companiesProjection = new String[]{"_id",
                "display_name_1",
                "COL_CRM_ID",
                "COL_CRM_SOURCE"
        };

        MatrixCursor crmAccounts = new MatrixCursor(companiesProjection);

        /*
         * Only query this if we are actually searching for
         * something! Anything else is pointless...
		 */

        if ((query != null) && (query.length() > 0)) {

            // Asks for page 1 with 20 results; every parsed result is added as a company row
            // whatever its searchType.
            ApiResponse2 apiResponse = CrmAPI.getCrmCompanies(1, 20, query).execute();

            if (apiResponse.isSuccess()) {

                for (CrmSearchResult crmSearchResult : JsonParser2.parseCrmSearchResults(apiResponse.getBody())) {
                    crmAccounts.addRow(new Object[]{-1, crmSearchResult.companyName, crmSearchResult.id, crmSearchResult.crmSource});
                }
            }
        }
        return crmAccounts;
    }

    protected Cursor queryCrmOpportunities(String query) {

		/*
		 *  Query CRM manually - this is network dependant.
		 *  The rows are built by hand in the format the list needs.
		 */

        String[] opportunitiesProjection = new String[]{
                "_id",
                "display_name_1",
                "COL_CRM_ID"
        };

        MatrixCursor crmOpportunities = new MatrixCursor(opportunitiesProjection);
		
		/*
		 * Only query this if we are actually searching for
		 * something! Anything else is pointless...
		 */
        if ((query != null) && (query.length() > 0)) {
            // Asks for up to 20 opportunities; each row puts the result's name in display_name_1.
            ApiResponse2 apiResponse = CrmAPI.getCrmOpportunities(20, query).execute();

            if (apiResponse.isSuccess()) {

                for (CrmSearchResult crmSearchResult : JsonParser2.parseCrmSearchResults(apiResponse.getBody())) {
                    crmOpportunities.addRow(new Object[]{-1, crmSearchResult.name, crmSearchResult.id});
                }
            }
        }
        return crmOpportunities;
    }

    public void setContentVisible(boolean visible) {
        // Hides or shows the whole fragment, list and progress bar together.
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
