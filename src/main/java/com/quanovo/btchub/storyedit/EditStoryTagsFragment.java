/*
 * Shows a story's tags as a row of chips that the user can add to or delete from. newInstance
 * copies the story's tags into a private list, and onCreate sorts that list by name. Additions
 * keep the list sorted so that onCategoryChosen can binary-search it for duplicates. The adapter's
 * observer rebuilds the flow layout each time notifyDataSetChanged runs, and the hosting activity
 * reads the edited list back through onStoryChanged and isStoryChanged.
 */
package com.quanovo.btchub.storyedit;

import android.content.ContentValues;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.utils.ui.HorizontalFlowLayout;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditStoryTagsFragment extends Fragment implements EditStoryActivity.StoryEditCallback, CategoryNameListener
{
	public static final String TAG = EditStoryTagsFragment.class.getSimpleName();

	private ArrayList<Tag> tags;
	private TextView emptyView;
	private HorizontalFlowLayout tagsLayout;
	private TagAdapter adapter;

	private Tag selectedTag;

	public static EditStoryTagsFragment newInstance(Story forStory)
	{
		EditStoryTagsFragment fragment = new EditStoryTagsFragment();

		// Requires getTags to return an ArrayList, or the cast throws; a null result leaves the
		// copy empty.
		ArrayList<Tag> sourceTags = (ArrayList<Tag>) forStory.getTags();

		fragment.tags = new ArrayList<Tag>();
		
		if (sourceTags != null)
		{
			ContentValues temp;
			// Each tag is rebuilt from its ContentValues, so edits here act on new Tag objects
			// until onStoryChanged hands them to a story.
			for (Tag tag : sourceTags)
			{
				temp =  new ContentValues();
				tag.toContentValues(temp);
				fragment.tags.add(new Tag(temp));
			}
		}		
		return fragment;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A recreated fragment gets none of the fields newInstance set, so the list must come back
		// from the saved state before the sort below.
		if (savedInstanceState != null)
		{
			tags = savedInstanceState.getParcelableArrayList("tags");
		}
		//Sort tags alphabetically
		Collections.sort(tags, new TagNameComparator());

		setHasOptionsMenu(true);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		syncTags();

		outState.putParcelableArrayList("tags", tags);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.menuItem_addtag:
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("tags", tags);

				EditStoryAddTagFragment frag = EditStoryAddTagFragment.newInstance(bundle);
				
				frag.setMenuVisibility(true);
				frag.setHasOptionsMenu(true);
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Putting the add screen on the back stack lets Back return to this fragment.
				ft.addToBackStack(null);
				ft.replace(R.id.framelayout, frag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
			default:
		
			// Returning false leaves unknown menu items to other handlers.
			return false;
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.frag_editstory_tags, container, false);		
		
		emptyView = (TextView)root.findViewById(R.id.empty);
		tagsLayout = (HorizontalFlowLayout)root.findViewById(R.id.contents);
		
		adapter = new TagAdapter(getActivity(), tags);
		
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				super.onChanged();

				View itemView;
				// Every change discards all chips and inflates a fresh one per tag, because
				// getView is passed no view to reuse.
				tagsLayout.removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++)
				{
					itemView = adapter.getView(i, null, tagsLayout);
					tagsLayout.addView(itemView);
				}
				if (tags != null && tags.size() > 0)
				{
					emptyView.setVisibility(View.GONE);
					tagsLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyView.setVisibility(View.VISIBLE);
					tagsLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// The observer was only just registered, so this first notification builds the initial
		// chips and the empty-state view.
		adapter.notifyDataSetChanged();
		
		return root;
	}

	private void syncTags()
	{		
	}

	@Override
	public void onCategoryChosen(String name)
	{
		//Make sure no duplicates
		Tag tag = new Tag(-1, name);
		
		// Because the list is sorted by name, a negative result means the name is absent. For
		// example, searching for kiwi in apple, pear returns -2, so kiwi is added and the re-sort
		// gives apple, kiwi, pear.
		int pos = Collections.binarySearch(tags, tag, new TagNameComparator());
		if(pos < 0)
		{
			tags.add(tag);
			Collections.sort(tags, new TagNameComparator());
		}
	}
	
	@Override
	public boolean canDiscard()
	{
		return true;
	}
	
	@Override
	public void onStoryChanged(Story story)
	{
		// The story's tags are replaced by this list's Tag objects themselves, not copies.
		story.clearTags();

		if (tags != null)
		{
			for (Tag tag : tags)
			{
				story.addTag(tag);
			}
		}
	}

	@Override
	public boolean isStoryChanged(Story original, Story current)
	{
		// Despite its name, originalTags holds this fragment's list, which is obtained by writing
		// it into a scratch story.
		Story test = new Story();
		onStoryChanged(test);

		boolean changed = false;
		
		List<Tag> originalTags = test.getTags();
		
		int originalTagCount = 0;
		int currentTagCount = 0;
		
		List<Tag> currentTags = current.getTags();

		int changedTags = 0;
		boolean found = false;
		if(originalTags != null)
		{
			for(Tag t: originalTags)
			{
				if(currentTags != null)
				{
					found = false;
					for(Tag c: currentTags)
					{
						if(t.getName().equals(c.getName()))
						{
							found = true;
							currentTagCount++;
							break;
						}
					}
				
				}
				
				//Not among the current story's tags
				if(!found)
					changedTags++;
			}
		}

		List<Tag> storyTags = original.getTags();
		originalTagCount = (storyTags != null)?storyTags.size():0;
		// This counts the fragment's names that also appear in current and compares that count
		// with original's tag count. For example, if the fragment has a and b, current has a and
		// b, and original has only a, the counts are 2 against 1, so the method returns true.
		if(changedTags > 0 || currentTagCount != originalTagCount)
			changed = true;
		
		return changed;
	}

	class TagAdapter extends ArrayAdapter<Tag>
	{
		public TagAdapter(Context context, ArrayList<Tag> forTags)
		{
			super(context, 0, forTags);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Get the data item for this position
			Tag tag = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null)
			{
				convertView = ViewUtils.inflaterFor(getContext()).inflate(R.layout.item_tag, parent, false);
			}

			TextView nameTV = (TextView) convertView.findViewById(android.R.id.text1);
			ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.btn_delete);
			
			// Populate the data into the template view using the data object
			nameTV.setText(tag.getName());    		
			deleteBtn.setOnClickListener(removeClickListener);
			// The tag is stored on the button so that the single shared click listener knows which
			// tag to delete.
			deleteBtn.setTag(tag);    		

			// Return the completed view to render on screen
			return convertView;
		}
	}

    private View.OnClickListener removeClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			Runnable okRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// This runs only after the dialog is confirmed, and it removes whichever tag
					// was last stored in selectedTag, matched by equals.
					tags.remove(selectedTag);
					adapter.notifyDataSetChanged();
				}
			};

			selectedTag = (Tag)v.getTag();
			String message = String.format(getString(R.string.remove_tag_), selectedTag.getName());
			AlertDialogs.messageDialog(getActivity(), message, okRunnable).show();    		    						    	
		}		
    };	
}
