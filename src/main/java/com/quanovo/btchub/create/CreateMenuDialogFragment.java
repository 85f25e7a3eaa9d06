/*
 * Shows a menu of create and add actions and forwards each tap to the host activity, which
 * onAttach requires to implement CreateDialogListener. initViews removes each option the
 * configuration container reports as disabled and wires the rest to one shared click listener. It
 * hides a section when too few children remain and shows an empty view when both sections are
 * hidden. While the fragment is started, custom-name changes relabel the story, channel and tab
 * options.
 */
package com.quanovo.btchub.create;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.HeaderRefreshListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public class CreateMenuDialogFragment extends DialogFragment implements HeaderRefreshListener
{
    private TextView storyLabel;
    private TextView channelLabel;
    private TextView tabLabel;

    /**
     * Host activity as cast in onAttach; receives the chosen action.
     */
    CreateDialogListener listener;

    /**
     * Set to this in onCreateView, before any click can happen, so the anonymous click listener
     * can dismiss the menu and pass it along.
     */
    private DialogFragment hostFragment;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Fails at attach time if the host cannot receive the callbacks, with a message naming
            // the activity.
            listener = (CreateDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement CreateDialogListener");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Removed in onStop, so header refreshes arrive only while the fragment is started.
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void refreshHeaders()
    {
        ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
        // The story label shows the custom name alone, while channel and tab go through
        // personal_entity.
        storyLabel.setText(customNames.getStory());
        channelLabel.setText(getString(R.string.personal_entity, customNames.getChannel()));
        tabLabel.setText(getString(R.string.personal_entity, customNames.getTab()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        hostFragment = this;
        View v = inflater.inflate(R.layout.frag_create_menu, container, false);
        initViews(v);

        return v;
    }

    /**
     * One listener for every option; the tapped view's id selects the callback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The menu is dismissed before the callback runs, so the listener receives an already
            // dismissed fragment.
            hostFragment.dismiss();
            // Each case matches an option wired in initViews; any other id only dismisses the
            // menu.
            switch (view.getId())
            {
                case R.id.textView_create_story:
                    listener.onCreateStory(hostFragment);
                    break;
                case R.id.textView_create_document:
                    listener.onCreateDocument(hostFragment);
                    break;
                case R.id.textView_create_presentation:
                    listener.onCreatePresentation(hostFragment);
                    break;
                case R.id.textView_create_spreadsheet:
                    listener.onCreateSpreadsheet(hostFragment);
                    break;
                case R.id.textView_create_quicklink:
                    listener.onCreateQuickLink(hostFragment);
                    break;
                case R.id.textView_create_quickfile:
                    listener.onCreateQuickFile(hostFragment);
                    break;
                case R.id.textView_create_channel:
                    listener.onCreateChannel(hostFragment);
                    break;
                case R.id.textView_create_tab:
                    listener.onCreateTab(hostFragment);
                    break;
                case R.id.textView_create_rssfeed:
                    listener.onCreateRssFeed(hostFragment);
                    break;
            }
        }
    };

    private void initViews(View v)
    {
        LinearLayout create = (LinearLayout) v.findViewById(R.id.ll_create_section);
        LinearLayout add = (LinearLayout) v.findViewById(R.id.ll_add_section);

        ConfigurationBundlePreferenceContainer prefs = ConfigurationBundlePreferenceContainer.getInstance();
        ColorTinter colorTinter = ColorTinter.getInstance();


        storyLabel = (TextView) v.findViewById(R.id.textView_create_story);
        // Tinted before the enabled check. A removed option is still referenced by its field, so
        // refreshHeaders can still set its text.
        colorTinter.tintTextStateColor(storyLabel);
        // Each option follows one pattern: disabled means removed from its section, enabled means
        // wired to clickListener.
        if(!prefs.getStory().isCreateEnabled())
        {
            create.removeView(storyLabel);
        }
        else
        {
            storyLabel.setOnClickListener(clickListener);
        }

        TextView document = (TextView) v.findViewById(R.id.textView_create_document);
        colorTinter.tintTextStateColor(document);
        // Document, spreadsheet and presentation each read their own flag from getLocalFile().
        if(!prefs.getLocalFile().isDocumentCreateEnabled())
        {
            create.removeView(document);
        }
        else
        {
            document.setOnClickListener(clickListener);
        }

        TextView spreadsheet = (TextView) v.findViewById(R.id.textView_create_spreadsheet);
        colorTinter.tintTextStateColor(spreadsheet);
        if(!prefs.getLocalFile().isSpreadsheetCreateEnabled())
        {
            create.removeView(spreadsheet);
        }
        else
        {
            spreadsheet.setOnClickListener(clickListener);
        }

        TextView presentation = (TextView) v.findViewById(R.id.textView_create_presentation);
        colorTinter.tintTextStateColor(presentation);
        if(!prefs.getLocalFile().isPresentationCreateEnabled())
        {
            create.removeView(presentation);
        }
        else
        {
            presentation.setOnClickListener(clickListener);
        }

        TextView quicklink = (TextView) v.findViewById(R.id.textView_create_quicklink);
        colorTinter.tintTextStateColor(quicklink);
        // Quick link and quick file depend on the story options, not on the story create flag
        // above.
        if(!prefs.getStoryOptions().isQuickLinkEnabled())
        {
            create.removeView(quicklink);
        }
        else
        {
            quicklink.setOnClickListener(clickListener);
        }


        TextView quickfile = (TextView) v.findViewById(R.id.textView_create_quickfile);
        colorTinter.tintTextStateColor(quickfile);
        if(!prefs.getStoryOptions().isQuickFileEnabled())
        {
            create.removeView(quickfile);
        }
        else
        {
            quickfile.setOnClickListener(clickListener);
        }

        // Channel, tab and RSS feed sit in the add section, so they are removed from add rather
        // than create.
        channelLabel = (TextView) v.findViewById(R.id.textView_create_channel);
        colorTinter.tintTextStateColor(channelLabel);
        if(!prefs.getChannel().isAddEnabled())
        {
            add.removeView(channelLabel);
        }
        else
        {
            channelLabel.setOnClickListener(clickListener);
        }



        tabLabel = (TextView) v.findViewById(R.id.textView_create_tab);
        colorTinter.tintTextStateColor(tabLabel);
        if(!prefs.getTab().isAddEnabled())
        {
            add.removeView(tabLabel);
        }
        else
        {
            tabLabel.setOnClickListener(clickListener);
        }


        TextView rssFeed = (TextView) v.findViewById(R.id.textView_create_rssfeed);
        colorTinter.tintTextStateColor(rssFeed);
        if(!prefs.getFeed().isAddEnabled())
        {
            add.removeView(rssFeed);
        }
        else
        {
            rssFeed.setOnClickListener(clickListener);
        }


        //remove the whole section if we have no options.

        if(create.getChildCount() <= 2)
        {
            // getChildCount counts the views left after the removals above, so the threshold of
            // two depends on how many non-option children the layout gives each section.
            create.setVisibility(View.GONE);
        }

        if(add.getChildCount() <= 2)
        {
            add.setVisibility(View.GONE);
        }

        // The empty view is shown only when both sections are hidden; otherwise it keeps its
        // layout visibility.
        if(add.getVisibility() == View.GONE && create.getVisibility() == View.GONE)
        {
            View emptyView = v.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Callbacks the host activity must implement; each receives the menu fragment that was tapped.
     */
    public interface CreateDialogListener
    {
        public void onCreateStory(DialogFragment dialog);
        public void onCreateDocument(DialogFragment dialog);
        public void onCreateSpreadsheet(DialogFragment dialog);
        public void onCreatePresentation(DialogFragment dialog);
        public void onCreateChannel(DialogFragment dialog);
        public void onCreateRssFeed(DialogFragment dialog);
        public void onCreateTab(DialogFragment dialog);
        public void onCreateQuickFile(DialogFragment dialog);
        public void onCreateQuickLink(DialogFragment dialog);
    }


}
