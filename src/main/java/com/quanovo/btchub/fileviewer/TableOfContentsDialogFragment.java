/*
 * Shows the PDF outline of the parent PdfReaderFrag as a list in a dialog and moves the reader to
 * the chosen entry. onAttach binds to the parent, and onCreateDialog fills the list from the
 * reader's outlines. Every row is a TableOfContentsItem sharing one click listener: a row with
 * children toggles open or closed, and a leaf closes the dialog and sets the reader's page. The
 * fragment must be shown as a child of PdfReaderFrag, or attaching throws.
 */
package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.fileviewer.views.TableOfContentsItem;
import com.radaee.pdf.Document.Outline;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TableOfContentsDialogFragment extends DialogFragment
{
	public final static String TAG = TableOfContentsDialogFragment.class.getSimpleName();

	private PdfReaderFrag pdfReader;

	public static TableOfContentsDialogFragment newInstance(Bundle extras)
	{
		TableOfContentsDialogFragment fragment = new TableOfContentsDialogFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Both the outline list and the page jump need the reader, so any other parent is rejected
		// at attach time.
		Fragment parent = getParentFragment();
		if (parent instanceof PdfReaderFrag)
		{
			pdfReader = (PdfReaderFrag) parent;
		}
		else
		{
			throw new IllegalStateException("Wrong parent fragment");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final HubAlertDialog dialog = new HubAlertDialog(getActivity());
		LayoutInflater inflater = ViewUtils.inflaterFor(getActivity());
		inflater = ViewUtils.withTheme(getActivity(), inflater);
		View view = inflater.inflate(R.layout.dialog_table_of_contents, null);

		ListView listView = (ListView) view.findViewById(R.id.listView_pdf_table_of_contents);
		// A transparent selector hides the list's own highlight, since the rows handle their own
		// clicks.
		listView.setSelector(new ColorDrawable(0));
		// A null or empty outline list gives a count of 0, so the empty text view is shown.
		listView.setEmptyView(view.findViewById(R.id.textView_empty));

		List<Outline> outlines = pdfReader.getOutlines();
		listView.setAdapter(new OutlineAdapter(getActivity(), outlines));

		dialog.setView(view);
		dialog.setTitle(R.string.table_of_contents);
		dialog.setNeutralButton(R.string.close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The clicked view's parent is taken as the row.
			TableOfContentsItem item = (TableOfContentsItem) view.getParent();
			if (item.hasChildren())
			{
				item.toggle();
			}
			else
			{
				dismiss();
				pdfReader.setPage(item.getDestination());
			}
		}
	};

	@Override
	public void onDestroyView()
	{
		// When the instance is retained, clearing the dismiss message keeps the dialog from being
		// dismissed as its view is destroyed during a configuration change.
		if ((getDialog() != null) && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private class OutlineAdapter extends BaseAdapter
	{
		private final Context mContext;
		private final List<Outline> outlines;
		/**
		 * One set is shared by every row and lives as long as the adapter, so whatever rows store
		 * in it outlives row recycling.
		 */
		private final Set<String> expandedTitles;

		public OutlineAdapter(Context context, List<Outline> list)
		{
			super();
			mContext = context;
			outlines = list;
			expandedTitles = new HashSet<String>();
		}

		@Override
		public int getCount()
		{
			return (outlines != null) ? outlines.size() : 0;
		}

		/**
		 * All items in this list are disabled.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			// Disabled items are not handled as list clicks, so taps reach only the listener
			// inside each row.
			return false;
		}

		@Override
		public Object getItem(int position)
		{
			return outlines.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are rebound to a new outline, so per-entry state must come from the
			// outline and the shared set, not from the view.
			View view = (convertView == null) ? createItemView() : convertView;
			view.setTag(R.id.tag_position, Integer.valueOf(position));
			bindOutline((TableOfContentsItem) view, (Outline) getItem(position));
			return view;
		}

		private View createItemView()
		{
			return new TableOfContentsItem(mContext, itemClickListener);
		}

		private void bindOutline(final TableOfContentsItem view, final Outline outline)
		{
			view.setOutline(outline, expandedTitles);
		}
	}
}
