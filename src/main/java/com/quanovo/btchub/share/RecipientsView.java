/*
 * Shows share recipients as a grid of removable items inside a vertical layout, and caps how many
 * are visible at three on phones and eight on tablets. addContact appends an item. Once the cap is
 * passed, it hides the new item unless the view is expanded and creates a summary item below the
 * grid. The summary's text totals the recipients behind the hidden items. removeContact reveals
 * the next hidden item or drops the summary, and setExpanded shows or hides every item past the
 * cap. The grid is child 0 of this layout and the summary, when present, is child 1.
 */
package com.quanovo.btchub.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.ShareContact;
import com.quanovo.btchub.people.PeopleHelper;

public class RecipientsView extends LinearLayout
{
    /**
     * Called with the tapped remove button, whose tag is its item view, so the value can be handed
     * straight to removeContact.
     */
    public interface RemoveContactListener
    {
        public void onRemoveContact(View v);
    }

    private RemoveContactListener removeContactListener;
    private OnClickListener otherRecipientsClickListener;
    private Context mContext;

    public RecipientsView(Context context)
    {
        super(context);
        // Must be set before init, which builds the grid from it.
        mContext = context;
        init();
    }

    public RecipientsView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mContext = context;
        init();
    }

    public RecipientsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Only a summary view created after this call gets the listener; a summary that already exists
     * keeps whatever click handler it had.
     */
    public void setOnOtherRecipientsClickListener(OnClickListener listener)
    {
        otherRecipientsClickListener = listener;
    }

    public void setOnRemoveContactListener(final RemoveContactListener listener)
    {
        removeContactListener = listener;
    }

    public void addContact(ShareContact contact)
    {
        ItemAttachedView contactView = createContactView(contact);
        addContactView(contactView);

        int maximumNumberOfRecipientItemsShowable = getMaximumNumberOfRecipientItemsShowable();
        final int contactViewsCount = getContactViewsCount();
        // Phone example (cap 3): the fourth contact makes the count 4, so the summary is created,
        // its text counts that contact, and the item is hidden while collapsed. The description
        // update comes after the summary is created because it does nothing without one.
        if(contactViewsCount > maximumNumberOfRecipientItemsShowable)
        {
            updateOverflowView(true);
            updateOverflowDescription();
            if(!isExpanded())
            {
                contactView.setVisibility(GONE);
            }
        }
    }

    /**
     * Expects the remove button passed to RemoveContactListener, not the item itself. Counts are
     * taken before the item leaves the grid, so index cap still points at the first hidden item.
     */
    public void removeContact(View contactView)
    {
        int maximumNumberOfRecipientItemsShowable = getMaximumNumberOfRecipientItemsShowable();
        final int contactViewsCount = getContactViewsCount();
        final int contactsAfterRemoveContact = contactViewsCount - 1;
        // Phone example: five contacts minus one leaves four, still past the cap, so the item at
        // index 3 is shown to refill the visible slot that the removal frees.
        if(contactsAfterRemoveContact > maximumNumberOfRecipientItemsShowable)
        {
            getFirstInvisibleItem().setVisibility(View.VISIBLE);
        }

        // Landing exactly on the cap, for example four contacts becoming three, makes the summary
        // unnecessary, so it is removed and the last hidden item is shown.
        if(contactsAfterRemoveContact == maximumNumberOfRecipientItemsShowable)
        {
            updateOverflowView(false);
            getFirstInvisibleItem().setVisibility(View.VISIBLE);
        }

        // The button's tag holds its item view, set in createContactView.
        ItemAttachedView itemAttachedView = (ItemAttachedView) contactView.getTag();
        getGridLayout().removeView(itemAttachedView);

        // Recomputed after removal; does nothing once the summary has been dropped.
        updateOverflowDescription();
    }

    public void setExpanded(boolean expanded)
    {
        if(isExpanded() == expanded){
            return;
        }

        // Items before the cap are always visible, so only the items from the cap onward are
        // toggled.
        int indexOfFirstInvisibleItem = getMaximumNumberOfRecipientItemsShowable();
        for(int i = indexOfFirstInvisibleItem; i < getContactViewsCount(); i++)
        {
            final View contactViewAt = getContactViewAt(i);
            if(contactViewAt != null)
            {
                contactViewAt.setVisibility(expanded ? VISIBLE : GONE);
            }
        }

        this.expanded = expanded;
        // The summary is hidden while expanded and shown again on collapse, if one exists.
        if(overflowView != null)
        {
            overflowView.setVisibility(expanded ? GONE : VISIBLE);
        }
    }

    public int getContactViewsCount()
    {
        return getGridLayout().getChildCount();
    }

    public View getContactViewAt(int index)
    {
        return getGridLayout().getChildAt(index);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    private void addContactView(ItemAttachedView contactView)
    {
        // Both branches append to the end of the grid; the summary lives in the outer layout, not
        // the grid, so it never shifts grid indices.
        if(overflowView == null)
        {
            getGridLayout().addView(contactView);
        }
        else
        {
            getGridLayout().addView(contactView, getContactViewsCount());
        }
    }

    /**
     * Picks a fixed icon for the five known group and record types; any other type, or a null
     * type, falls back to loading the contact's profile image. The item's tag is the contact,
     * which updateOverflowDescription reads, and the remove button's tag is the item, which
     * removeContact reads.
     */
    private ItemAttachedView createContactView(ShareContact contact)
    {
        int drawableId = 0;
        ItemAttachedView contactView = new ItemAttachedView(mContext);
        contactView.setDescription(contact.getDescription());
        if(contact.type != null) {
            if (contact.type.equals("TYPE_HUB_GROUP")) {
                drawableId = R.drawable.im_general_group;
            }
            else if (contact.type.equals("TYPE_SALESFORCE_GROUP")) {
                drawableId = R.drawable.im_salesforce_group;
            }
            else if (contact.type.equals("TYPE_SALESFORCE_USER")) {
                drawableId = R.drawable.im_salesforce_profile;
            }
            else if (contact.type.equals("TYPE_SALESFORCE_ACCOUNT")) {
                drawableId = R.drawable.im_salesforce_company;
            }
            else if (contact.type.equals("TYPE_SALESFORCE_OPPORTUNITY")) {
                drawableId = R.drawable.im_salesforce_opportunity;
            }
        }
        if(drawableId != 0)
        {
            contactView.getIconIV().setImageResource(drawableId);
        }
        else
        {
            PeopleHelper.loadProfileImage(contact.profileImageUri, mContext, contactView.getIconIV());
        }
        contactView.setTag(contact);
        contactView.getRemoveImageButton().setTag(contactView);
        contactView.getRemoveImageButton().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener field is read at click time, so it can be set after contacts are
                // added; the button itself is what gets passed on.
                removeContactListener.onRemoveContact(view);
            }
        });

        return contactView;
    }

    private void updateOverflowView(boolean visible)
    {
        // false removes and forgets the summary; true creates it only once, so repeated calls
        // while over the cap leave the existing summary in place.
        if(!visible)
        {
            removeView(overflowView);
            overflowView = null;
        }
        else if(overflowView == null)
        {
            overflowView = new ItemAttachedView(mContext);
            overflowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            overflowView.setBackgroundResource(R.drawable.sel_general_onclick);
            overflowView.getIconIV().setVisibility(GONE);
            overflowView.getRemoveImageButton().setVisibility(GONE);
            // Index 1 puts it directly below the grid at child 0.
            addView(overflowView, 1);

            if(otherRecipientsClickListener != null)
            {
                overflowView.setOnClickListener(otherRecipientsClickListener);
            }
        }
		
    }

    private void updateOverflowDescription()
    {
        if(overflowView != null)
        {
            int remainingRecipients = 0;
            // Sums recipient counts rather than items, so a hidden group counts as its members. On
            // a phone with hidden items at indices 3 and 4 holding counts 1 and 10, the text is
            // built from 11.
            for(int i = getMaximumNumberOfRecipientItemsShowable(); i < getContactViewsCount(); i++)
            {
                ShareContact contact = (ShareContact) getContactViewAt(i).getTag();
                remainingRecipients += contact.getRecipientCount();
            }

            overflowView.setDescription(App.getContext().getString(R.string.other_n_people, remainingRecipients));
        }
    }

    private View getFirstInvisibleItem()
    {
        // The cap doubles as the index of the first item past the visible ones.
        int maximumNumberOfRecipientItemsShowable = getMaximumNumberOfRecipientItemsShowable();
        return getContactViewAt(maximumNumberOfRecipientItemsShowable);
    }

    private int getMaximumNumberOfRecipientItemsShowable()
    {
        return App.isTablet() ? 8 : 3;
    }

    private GridLayout getGridLayout()
    {
        return (GridLayout) getChildAt(0);
    }

    private void init()
    {
        setOrientation(VERTICAL);
        // The grid must be child 0, which getGridLayout relies on. The column count is only set
        // outside the layout editor, so App.isTablet is not called in previews.
        addView(new GridLayout(mContext));
        if(!isInEditMode())
        {
            getGridLayout().setColumnCount(App.isTablet() ? 3 : 1);
        }
    }

    // Summary item standing in for the recipients that are not shown
    private ItemAttachedView overflowView;
    /**
     * Whether items past the cap are shown; starts false, so items added past the cap start
     * hidden.
     */
    private boolean expanded;
}
