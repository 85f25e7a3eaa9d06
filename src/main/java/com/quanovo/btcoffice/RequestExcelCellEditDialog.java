/*
 * Shows a dialog for editing one spreadsheet cell, chooses the keyboard type from the cell
 * category and the default text, and reports the outcome to the request. OK reports the typed text
 * through request.notifyExcelCellEdit. Cancel and back-out report REJECTED, and a failed dialog
 * init reports ERROR at once. A function button opens a second dialog listing formulas grouped by
 * category, and picking one inserts it into the input at the cursor. The soft keyboard is hidden
 * and re-toggled around that second dialog through the shared imm field. The constructor wires
 * everything, and show() displays the dialog only if init succeeded.
 */
package com.quanovo.btcoffice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.lib.request.ExcelFormulaCategory;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellCategory;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestResultType;

public class RequestExcelCellEditDialog
{	
	/**
	 * Shared by the constructor, every listener and show(), so each outcome can hide the keyboard.
	 */
	InputMethodManager imm;
	AlertDialogWrapper alert;
	EditText input;	
	LinearLayout view;
	Context context;
	/**
	 * Kept as a field because a formula pick changes it after construction.
	 */
	int inputType;
	String debugTag = "RequestExcelCellEditDialog";
	Button funcButton;
	ScrollView scrollView;
	ExcelFormulaCategory[] categories;
	
	/**
	 * Groups are the category titles, and children are the formula and description pairs inside a
	 * category. Group and child ids are simply their positions.
	 */
	public class FormulaExpandableListAdapter extends BaseExpandableListAdapter {
	    private Context ctx;
	    private ExcelFormulaCategory[] categories;
	 
	    FormulaExpandableListAdapter(ExcelFormulaCategory[] categories, Context ctx) {
	        this.categories = categories;
	        this.ctx = ctx;
	    }
	 
	    //child
	    @Override
	    public Object getChild(int groupPosition, int childPosititon) {
	        return categories;
	    }
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // The child count comes from the category, so a click's childPosition is below
	        // getSize() for that group.
	        return categories[groupPosition].getSize();
	    }
	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
	            ViewGroup parent) {
	    	LinearLayout item = (LinearLayout)((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.excelcelleditchild, null);        	
	    	TextView title = (TextView)item.findViewById(R.id.text1);
			TextView desc = (TextView)item.findViewById(R.id.text2);
        	title.setText(categories[groupPosition].getFormula(childPosition));
        	desc.setText(categories[groupPosition].getDescription(childPosition));

	        return item;
	    }
	 
	    //group
	    @Override
	    public Object getGroup(int groupPosition) {
	        return categories[groupPosition].getTitle();
	    }
	    @Override
	    public int getGroupCount() {
	        return categories.length;
	    }
	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        // Inflated with the parent but not attached, so the list view keeps control of layout
	        // params.
	        TextView view = (TextView)((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
	        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        view.setText(getGroup(groupPosition).toString());
	        view.setTypeface(Typeface.DEFAULT_BOLD);
	        view.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
	        return view;
	    }
	 
	    //child <-> group
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }
	 
	}		
	
	public RequestExcelCellEditDialog(final Viewer tgvBase, final TGVRequest request, final TGVRequestExcelCellEdit event)
	{	
		// Fetched before init so the listeners and show() can use it.
		imm = (InputMethodManager) tgvBase.getSystemService(Context.INPUT_METHOD_SERVICE);
		alert = new AlertDialogWrapper();
	    // On failure only the ERROR result is sent, and context stays null, which makes show()
	    // return without doing anything.
	    if (!alert.init(tgvBase))
	    {
	    	event.setResult(TGVRequestResultType.ERROR);
	        request.notifyExcelCellEdit(event);
	    }
	    else
	    {
	    	View view = ((LayoutInflater)tgvBase.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.excelcelledit, null);
			
			alert.setView(view);			
			alert.setTitle(event.getCaption());
			alert.showMessage(false);

			this.view = (LinearLayout) view.findViewById(R.id.view);
			scrollView = (ScrollView) view.findViewById(R.id.scrollView);
			input = (EditText) view.findViewById(R.id.input);
			// Tints the input's background with the company colour.
			input.getBackground().setColorFilter(tgvBase.getCompanyTint(), PorterDuff.Mode.SRC_ATOP);
	        input.invalidate();
			
			context = tgvBase;
			final ExcelFormulaCategory[] categories = event.getCategories();
						
			// Each flag starts true and is cleared by the scan below. With a null default all
			// three stay true, so numeric, fraction and date categories get their specialised
			// keyboards.
			boolean allDecimals = true;
			boolean allFractions = true;
			boolean allDates = true;
			
			if (event.getDefaultString() != null)
			{				
				for (int i=0; i<event.getDefaultString().length(); i++)
				{
					char c = event.getDefaultString().charAt(i);
					// a minus sign is only accepted as the leading character of a number
					if (c == '-')
						if (i != 0)
							allDecimals = false;
					// A '-' skips this block, so it never clears allFractions or allDates. For
					// example, "1/2" keeps allFractions and allDates true, "12:30" keeps only
					// allDates, and "a" clears all three and stops the scan.
					if (!Character.isDigit(c) && c != '.' && c != '-')
					{
						allDecimals = false;
						if (c != '/' && c != ' ')
						{
							allFractions = false;
							if (c != ':')
							{
								allDates = false;
								break;
							}
						}
					}
				}
				input.setText(event.getDefaultString());
			}
			
			// A max of 0 means no length limit.
			if (event.getMaxChar() != 0)
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(event.getMaxChar());
				input.setFilters(FilterArray);
			}
				
			// Text-like categories always use the plain text keyboard. Fraction, date and time
			// categories use the datetime keyboard only when the default text fits their character
			// set.
			if ((event.getCellCategory() == TGVRequestExcelCellCategory.GENERAL) ||
					(event.getCellCategory() == TGVRequestExcelCellCategory.TEXT) ||
					(event.getCellCategory() == TGVRequestExcelCellCategory.CUSTOM))
			{
				inputType = InputType.TYPE_CLASS_TEXT;
			}
			else if (event.getCellCategory() == TGVRequestExcelCellCategory.FRACTION)
			{
				if (allFractions == false)
					inputType = InputType.TYPE_CLASS_TEXT;
				else
					inputType = InputType.TYPE_CLASS_DATETIME;
			}
			else if ((event.getCellCategory() == TGVRequestExcelCellCategory.DATE) ||
					(event.getCellCategory() == TGVRequestExcelCellCategory.TIME))
			{
				if (allDates == false)
					inputType = InputType.TYPE_CLASS_TEXT;
				else
					inputType = InputType.TYPE_CLASS_DATETIME;
			}
			else if (allDecimals == false)
				inputType = InputType.TYPE_CLASS_TEXT;
			else
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			
			// The multi-line flag is OR'd onto whichever class was chosen above.
			if (event.getMultiline())
                inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			
			input.setInputType(inputType);
			// Selecting everything makes the first keystroke replace the default text.
			input.selectAll();

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							event.setResult(TGVRequestResultType.REJECTED);
							request.notifyExcelCellEdit(event);
							// The token comes from the inflated root layout, which is attached to
							// the dialog window.
							imm.hideSoftInputFromWindow(RequestExcelCellEditDialog.this.view.getWindowToken(), 0);
						}
					});
			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							String theString = input.getText().toString();

							// Only the response is set here. No result type is written on this
							// path.
							event.setResponse(theString);
							request.notifyExcelCellEdit(event);
							imm.hideSoftInputFromWindow(RequestExcelCellEditDialog.this.view.getWindowToken(), 0);
						}
					});
			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							event.setResult(TGVRequestResultType.REJECTED);
							request.notifyExcelCellEdit(event);
							imm.hideSoftInputFromWindow(RequestExcelCellEditDialog.this.view.getWindowToken(), 0);
						}
					});

			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_SEARCH) {

						// ignore the search
						return true;
					}

					return false;
				}
			});

			// The formula button lives in the inflated layout, so it exists only when init
			// succeeded.
			funcButton = (Button) view.findViewById(R.id.funcButton);
			
			funcButton.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
					final AlertDialogWrapper formulaView = new AlertDialogWrapper();
					final ExpandableListView listView = new ExpandableListView(context);

					// If the second dialog fails to init, the click does nothing.
					if (formulaView.init(context))
				    	{
					// A cache colour hint of 0 stops the list from painting a solid colour behind
					// rows while it scrolls.
					listView.setCacheColorHint(0);
					formulaView.setTitle("f(x)");
					listView.setAdapter(new FormulaExpandableListAdapter(categories, context));
		            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

		            	public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		            	    {
		            		Editable text = input.getText();
		            		// The edit is made on a copy and then written back with setText, which
		            		// replaces the whole content.
		            		Editable idName = new Editable.Factory().newEditable(text);
		            			
		            		// Guards the indices against the category array before reading a
		            		// formula.
		            		if ((groupPosition < categories.length) && (childPosition < categories[groupPosition].getSize()))
		            		{
		            			// an empty cell gets a leading "=" so the inserted text is a formula
		            			String insertSymbol = "";
		            			if (text.length() == 0)
		            				insertSymbol += "=";
		            			
			            		int selectionStart = Selection.getSelectionStart(text);
			            		int selectionEnd = selectionStart;	
			            		
			            		// A negative start means there is no cursor. The insert point then
			            		// falls before the last character, for example index 2 for "abc",
			            		// or 0 for empty text.
			            		if (selectionStart < 0)
			            		{
			            			selectionStart = idName.length() == 0 ? 0 : idName.length() - 1;
			            			selectionEnd = idName.length() == 0 ? 0 : idName.length() - 1;
			            		}
			            		else
			            			selectionEnd = Selection.getSelectionEnd(text);
		
			            		// Reorders the range when the selection was made backwards, since
			            		// replace needs start to be no greater than end.
			            		if (selectionStart > selectionEnd)
			            		{
			            			int temp = selectionEnd;
			            			selectionEnd = selectionStart;
			            			selectionStart = temp;
			            		}
		
			            		// Replaces the selected range, or inserts at the cursor when the
			            		// range is empty, with the optional "=" plus the formula text.
			            		idName = idName.replace(selectionStart, selectionEnd, insertSymbol + categories[groupPosition].getFormula(childPosition), 0, (insertSymbol + categories[groupPosition].getFormula(childPosition)).length());
		
		            			input.setText(idName);
		            			// Switches to multi-line text so the formula's letters and
		            			// brackets can be edited even if the cell had started with a
		            			// number or date keyboard.
		            			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		            			input.setInputType(inputType);
		            		}
		
		            		// The picker closes on any child click, even when the bounds check
		            		// failed.
		            		formulaView.dismiss();
		                    // restartInput makes the keyboard pick up the new input type, and
		                    // toggleSoftInput brings back the keyboard hidden before the picker
		                    // was shown.
		                    imm.restartInput(input);
		                    imm.toggleSoftInput(((TGVBase)context).getInputFlag(), 0);
		            		
		            	    	return true;
		            	    }
		        });
		        // Keeps the last category from being open together with the others. Expanding the
		        // last one collapses groups 0 to groupPosition - 1, and expanding any other
		        // collapses the last.
		        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
		            public void onGroupExpand(int groupPosition) {
		            	if (groupPosition == (categories.length - 1))
		            	{
		            		for (int i=0; i<groupPosition; i++)
		            			listView.collapseGroup(i);
		            	}
		            	else
		            		listView.collapseGroup(categories.length - 1);
		            }
		        });
						
					formulaView.setView(listView);
					// Hides the cell editor's keyboard so it does not cover the formula list.
					imm.hideSoftInputFromWindow(RequestExcelCellEditDialog.this.view.getWindowToken(), 0);
					formulaView.show();
			     }
				}});
	    }
		
	}
	
	public void show ()
	{
		// Null only when init failed in the constructor.
		if (context == null)
			return;
		// Opens the keyboard only when the screen is at least as tall as it is wide.
		if (context.getResources().getDisplayMetrics().heightPixels >= context.getResources().getDisplayMetrics().widthPixels)
            imm.toggleSoftInput(((TGVBase)context).getInputFlag(), 0);
		
		// FLAG_FORCE_NOT_FULLSCREEN is set on the window of the shown dialog, so the screen
		// decorations stay visible while it is open.
		alert.show().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
}
