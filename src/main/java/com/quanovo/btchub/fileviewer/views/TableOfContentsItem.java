/*
 * One row of a PDF outline tree shown in a ListView. The title TextView is always child 0, and an
 * expanded row adds nested TableOfContentsItem children below it, built recursively from the
 * outline's child list. Open rows are recorded in a shared set of position paths, so rows that are
 * rebound reopen the same branches. Nesting depth is found by walking parent views up to the
 * ListView and sets the left indent. The top-level row index comes from the tag_position tag,
 * which the caller must set before setOutline or toggle and which is copied to every nested child.
 */
package com.quanovo.btchub.fileviewer.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.radaee.pdf.Document;

import java.util.Set;

public class TableOfContentsItem extends LinearLayout {
    private final View.OnClickListener clickListener;
    private final int basePadding;
    private final int expandedIcon;
    private final int collapsedIcon;
    private boolean expanded;
    private Document.Outline outline;
    private TextView titleView;
    private Set<String> expandedPaths;
    private boolean hasChildren;
    /**
     * Static and shared by all rows. It is measured once from the width of the expander icon.
     */
    private static int indentStep = 0;

    public TableOfContentsItem(Context context, View.OnClickListener listener) {
        super(context);

        clickListener = listener;
        basePadding = context.getResources().getDimensionPixelSize(R.dimen.large);
        collapsedIcon = R.drawable.expander_close_holo_light;
        expandedIcon = R.drawable.expander_open_holo_light;
        if (indentStep == 0) {
            indentStep = context.getResources().getDrawable(R.drawable.expander_open_holo_light).getIntrinsicWidth();
        }

        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
        addView(titleView);

        // getLayoutParams() is non-null here because addView has just given the TextView
        // LinearLayout params.
        titleView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        ((LayoutParams) titleView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        titleView.setBackgroundResource(R.drawable.sel_general_onclick);
        titleView.setTextSize(18f);
        titleView.setOnClickListener(listener);
    }

    public void setOutline(Document.Outline outline, Set<String> expandedPaths) {
        this.outline = outline;
        this.expandedPaths = expandedPaths;

        titleView.setText(outline.GetTitle());

        // Old children are cleared first so that a reused view does not keep rows from a previous
        // outline.
        collapseChildren();

        hasChildren = outline.GetChild() != null;

        // A row not yet attached has a null parent and counts as level 1. Nested rows are added
        // before setOutline, so they see their parent rows.
        int nestingLevel = getNestingLevel((View) getParent());

        if (hasChildren) {
            if(nestingLevel > 1) {
                // A row with children is indented by half a step per level past the first. For
                // example, with indentStep 32 at level 3 the padding is 32 × 2 / 2 = 32 px.
                titleView.setPadding(indentStep * (nestingLevel - 1) / 2, basePadding, basePadding, basePadding);
            } else {
                titleView.setPadding(0, basePadding, basePadding, basePadding);
            }

            String positionPath = buildPositionPath((View) getParent(), "");
            if (expandedPaths.contains(positionPath)) {
                expandChildren();
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(collapsedIcon, 0, 0, 0);
            }

        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (nestingLevel > 1) {
                // Leaves get one extra full step so their text lines up after the expander icon of
                // rows that have children. At level 3 that is 32 + 32 = 64 px.
                titleView.setPadding(indentStep + indentStep * (nestingLevel - 1) / 2, basePadding, basePadding, basePadding);
            } else {
                titleView.setPadding(indentStep, basePadding, basePadding, basePadding);
            }
        }
    }

    private void expandChildren() {
        titleView.setCompoundDrawablesWithIntrinsicBounds(expandedIcon, 0, 0, 0);

        expanded = true;
        // This runs from setOutline only when GetChild() is non-null. Siblings are then followed
        // through GetNext() until null.
        Document.Outline child = outline.GetChild();
        do {
            TableOfContentsItem tocItem = new TableOfContentsItem(getContext(), clickListener);
            addView(tocItem);
            // The top-level index is copied down so getHighLevelPosition works at any depth.
            tocItem.setTag(R.id.tag_position, getHighLevelPosition());
            tocItem.setOutline(child, expandedPaths);

            child = child.GetNext();
        } while (child != null);

    }

    private void collapseChildren() {
        expanded = false;
        // The loop stops at index 1, keeping titleView at index 0.
        for (int i = getChildCount() - 1; i > 0; i--) {
            removeViewAt(i);
        }
        titleView.setCompoundDrawablesWithIntrinsicBounds(collapsedIcon, 0, 0, 0);
    }

    public int getNestingLevel(View v) {
        boolean isTopLevel = v instanceof ListView || v == null;
        if (isTopLevel) {
            return 1;
        } else {
            return 1 + getNestingLevel((View) v.getParent());
        }
    }

    /**
     * Builds the path from the innermost level outward. At each ancestor with several children it
     * appends the index of the child that contains this row, single-child ancestors add 0, and at
     * the ListView it appends the top-level index. For example, the child at index 2 of top row 5
     * gets ",2,5", and top row 5 itself gets ",5". If no child matches, the path ends in "Error".
     */
    public String buildPositionPath(View v, String prefix) {
        boolean isTopLevel = v instanceof ListView || v == null;
        if (isTopLevel) {
            return prefix.concat("," + getHighLevelPosition());
        }

        ViewGroup viewGroup = (ViewGroup) v;
        if (viewGroup.getChildCount() > 1) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (isSelfOrAncestor(viewGroup.getChildAt(i))) {
                    return buildPositionPath((View) viewGroup.getParent(), prefix.concat("," + i));
                }
            }
        } else {
            return buildPositionPath((View) viewGroup.getParent(), prefix.concat(",0"));
        }
        return prefix.concat("Error");
    }

    private boolean isSelfOrAncestor(View candidate) {
        // Walks from this row up through its view parents.
        for (Object p = this; p instanceof View; p = ((View) p).getParent()) {
            if (p == candidate) {
                return true;
            }
        }
        return false;
    }

    private int getHighLevelPosition() {
        // Unboxes the tag, so the tag must already be set.
        return (int) this.getTag(R.id.tag_position);
    }

    /**
     * open() adds the path and close() removes it, keeping the shared set in step with what is
     * shown.
     */
    public void toggle() {
        if (expanded) {
            close();
        } else {
            open();
        }
    }

    private void open() {
        String positionPath = buildPositionPath((View) getParent(), "");
        expanded = true;
        expandChildren();
        expandedPaths.add(positionPath);
    }

    private void close() {
        String positionPath = buildPositionPath((View) getParent(), "");
        expanded = false;
        collapseChildren();
        expandedPaths.remove(positionPath);
    }


    public boolean hasChildren() {
        return hasChildren;
    }

    public int getDestination() {
        return outline.GetDest();
    }

}
