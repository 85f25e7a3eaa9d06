/*
 * Builds one combined list of the activities that can handle a set of intents, then either
 * launches the single match directly or shows a grid dialog to choose one. The constructor
 * resolves every intent and copies each match's action, type, data, flags and extras into a
 * ChooserItem. It then moves the app's own entries to the front. showOrStart and its two variants
 * choose the path. startIntent rebuilds an explicit intent from the chosen item and hands it to
 * the IntentStarter, to the context Activity, or through AttacherActivity when the gallery
 * workaround flag is set. The title, cancel listener and starter must be set before showing.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.ui.UiMetrics;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses intent array to view activities available, try to start one activity if is the only one available
 * or show dialog for starting chosen activity
 */
public class ChooserDialog
{
    private String mTitle;
    private DialogInterface.OnCancelListener mOnCalncelListener;

    /**
     * Holds one resolved activity plus a snapshot of the intent it matched, so the chosen entry
     * can be relaunched with the same action, type, data, flags and extras.
     */
    private class ChooserItem
    {
        public final String name;
        public final Drawable icon;
        public final String packageName;
        public final String className;
        private String action;
        private String type;
        private Bundle extras;
        private Uri data;
        private int flags;

        public ChooserItem(String name, Drawable icon, String packageName, String className, String action, String type, Uri data, int flags, Bundle extras)
        {
            this.name = name;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
            this.action = action;
            this.type = type;
            this.extras = extras;
            this.data = data;
            this.flags = flags;
        }

        /**
         * Returns true when the activity's class name contains this app's package name or its
         * label contains the app name string; either match is enough to move the item to the
         * front.
         */
        private boolean isOwnApp() {
            return className.contains(App.getContext().getPackageName()) ||
                    name.contains(mContext.getString(R.string.application_name));
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * When set, this receives the built intent in place of the default start, except on the
     * gallery workaround path, which does not consult it.
     */
    private IntentStarter mITrakerActivityStarter;
    private Context mContext;
    private List <ChooserItem> mItems;
    private int mRequestCode;
    private List<Intent> mIntentsList;
    /**
     * The constructor resets this to false and showOrStartWithResult sets it; startIntent reads it
     * to choose startActivityForResult over startActivity when there is no IntentStarter.
     */
    private boolean withResult;
    private boolean withGallaryWorkaround;

    public ChooserDialog(Context context, List<Intent> intentArray, int requestCode)
    {
        mContext = context;
        mIntentsList = intentArray;
        mItems = new ArrayList<>();
        mRequestCode = requestCode;
        // Matches from all intents are appended in intent order. An activity that resolves for two
        // intents appears twice, and each entry carries its own intent's fields.
        for(Intent intent : mIntentsList){
            List<ResolveInfo> resolveList = IntentHelper.queryActivities(mContext, intent);
            ArrayList<ChooserItem> chooserItems = getActivitiesArray(intent, resolveList);
            if(chooserItems != null)
                mItems.addAll(chooserItems);
        }

        // Move own app's entries to the beginning of the list
        ArrayList<Object[]> listToDel = new ArrayList<>();

        int i = 0;
        for(ChooserItem itm:mItems)
        {
            if(itm.isOwnApp()) {
                listToDel.add(new Object[]{itm, i});
            }
            i++;
        }

        // Removing and then reinserting at indexes 0, 1, ... keeps own-app entries in the order
        // they were found: [A, Own1, B, Own2] becomes [A, B] and then [Own1, Own2, A, B].
        for(Object[] itm:listToDel)
        {
            mItems.remove((ChooserItem)itm[0]);
        }

        i=0;
        for(Object[] itm:listToDel)
        {
            mItems.add(i, (ChooserItem)itm[0]);
            i++;
        }

        withResult = false;
    }

    private ListAdapter getAdapter()
    {
        ListAdapter la = new ArrayAdapter<ChooserItem>(mContext, R.layout.textview_chooser_action, android.R.id.text1, mItems)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View rslt = super.getView(position, convertView, parent);
                TextView tv_text = (TextView) rslt.findViewById(android.R.id.text1);
                // Each icon is scaled to 64 density-independent units converted to pixels and set
                // as the top drawable, so the label sits under it in the grid cell.
                final int sms = UiMetrics.from(mContext).toPixels(64);
                mItems.get(position).icon.setBounds(0, 0, sms, sms);

                tv_text.setCompoundDrawables(null, (mItems.get(position).icon), null, null);
                tv_text.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.small));

                return rslt;
            }
        };
        return la;
    }

    private ArrayList<ChooserItem> getActivitiesArray(Intent iWhat, List<ResolveInfo> resolveInfoList) {
        ArrayList<ChooserItem> rslt = new ArrayList<>(resolveInfoList.size());
        for(ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            PackageManager pm = App.getContext().getPackageManager();
            CharSequence cs = resolveInfo.loadLabel(pm);
            Drawable drawable = resolveInfo.loadIcon(pm);
            rslt.add(new ChooserItem(cs.toString(), drawable, packageName, className, iWhat.getAction(), iWhat.getType(), iWhat.getData(), iWhat.getFlags(), iWhat.getExtras()));
        }
        return rslt;
    }

    public boolean showOrStart()
    {
        // With no match this returns false and shows nothing; with exactly one match it starts
        // that activity at once without a dialog; with two or more it builds the chooser.
        if(getActivitiesAvailable() == 0)
            return false;
        else if(getActivitiesAvailable() == 1)
        {
            startIntent(mItems.get(0));
            return true;
        }
        else
        {
            final HubAlertDialog alertDialog = new HubAlertDialog(mContext);
            if(mOnCalncelListener != null)
                alertDialog.setOnCancelListener(mOnCalncelListener);
            if(mTitle != null)
                alertDialog.setTitle(mTitle);
            else
                alertDialog.setTitle(R.string.choose_action);

            View selectEntityView = ViewUtils.inflaterFor(mContext).inflate(R.layout.view_gridview, null);
            GridView gv = (GridView)selectEntityView;
            gv.setNumColumns(App.isTablet() ? 3 : 2);
            alertDialog.setView(gv);

            gv.setAdapter(getAdapter());

            gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The dialog is dismissed before the start so it does not stay over the
                    // launched activity. The position indexes mItems directly because the adapter
                    // wraps that same list.
                    alertDialog.dismiss();
                    startIntent(mItems.get(position));
                }
            });

            alertDialog.show();
            return true;
        }
    }

    public boolean showOrStartWithResult()
    {
        withResult = true;
        return showOrStart();
    }

    public boolean showOrStartWithGalleryWorkaround()
    {
        withGallaryWorkaround = true;
        return showOrStart();
    }

    private void startIntent(ChooserItem item) {
        // Rebuilds an explicit intent from the stored snapshot; setClassName pins it to the chosen
        // package and class, so the system does not offer its own chooser.
        Intent iWhat = new Intent(item.action);
        iWhat.setDataAndType(item.data, item.type);
        iWhat.setFlags(item.flags);
        iWhat.setClassName(item.packageName, item.className);
        if (item.extras != null)
            iWhat.putExtras(item.extras);
        if(withGallaryWorkaround)
        {
            workaroundForSamsungGallaryBug(iWhat, mRequestCode);
        }else {
            // If there is neither a starter nor an Activity context, nothing is started.
            if (mITrakerActivityStarter != null)
                mITrakerActivityStarter.onStart(iWhat, mRequestCode);
            else if (mContext instanceof Activity) {
                if (withResult)
                    ((Activity) mContext).startActivityForResult(iWhat, mRequestCode);
                else
                    mContext.startActivity(iWhat);
            }
        }
    }

    public void setOnItemClickListener(IntentStarter iTrackerStarter)
    {
        mITrakerActivityStarter = iTrackerStarter;
    }

    public int getActivitiesAvailable(){
        return mItems.size();
    }

    public interface IntentStarter
    {
        public void onStart(Intent intent, int requestCode);
    }

    public void setOnCancelDialogListener(DialogInterface.OnCancelListener listener)
    {
        mOnCalncelListener = listener;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    /**
     * Requires mContext to be an Activity. FLAG_ACTIVITY_FORWARD_RESULT replaces the copied flags
     * and sends the target's result back to this caller under requestCode, because
     * AttacherActivity starts the target and finishes at once.
     */
    private void workaroundForSamsungGallaryBug(Intent iWhat, int requestCode)
    {
        iWhat.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // setType also clears the data URI set in startIntent, so only the action, category,
        // extras and class reach the target.
        iWhat.setType("*/*"); //Data type from Intent will be ignored
        iWhat.addCategory(Intent.CATEGORY_OPENABLE);

        // The wrapped intent travels as a Parcelable extra under the same key that
        // AttacherActivity reads.
        Intent addIntent = new Intent(mContext, AttacherActivity.class);
        addIntent.putExtra("extra_intent_to_launch", iWhat);
        ((Activity) mContext).startActivityForResult(addIntent, requestCode);
    }
}
