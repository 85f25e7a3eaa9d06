/*
 * Shows an expandable list where each group is one annotation from the AnnotationGroup, labelled
 * by its author, and each child is one page number taken from that annotation's page map. Each
 * group row has a checkbox that shows and changes whether the annotation's user is selected in the
 * AnnotationEditor. All group rows share one listener, and it finds the user through the userId
 * stored in the checkbox tag. Row views are recycled, so every bind rewrites the label, the
 * checked state and the tag from the data.
 */
package com.quanovo.btchub.annotations.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.annotations.editor.AnnotationEditor;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.HubAnnotation;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class AnnotationListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = AnnotationListAdapter.class.getSimpleName();
    private final Context mContext;
    private final AnnotationEditor controller;
    /**
     * Read on every adapter call and never copied, so changes to the group's list show on the next
     * refresh.
     */
    private AnnotationGroup annotations;

    public AnnotationListAdapter(Context context, AnnotationGroup annotations, AnnotationEditor controller) {
        mContext = context;
        this.annotations = annotations;
        this.controller = controller;
    }

    @Override
    public int getGroupCount() {
        return annotations.getAnnotations().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the keys of the page map, so an annotation with no pages expands to zero
        // children.
        return  (annotations.getAnnotations().get(groupPosition)).getAnnotationPages().keySet().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return annotations.getAnnotations().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Picks a child by its index in the key set's iteration order, which matches
        // getChildrenCount on the same map. The keys are page numbers, which getChildView casts to
        // Integer.
        return  (annotations.getAnnotations().get(groupPosition)).getAnnotationPages().keySet().toArray()[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the annotation's own id.
        return annotations.getAnnotations().get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All children share id 0, which fits with hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ViewUtils.inflaterFor(mContext).inflate(R.layout.annotations_exp_list_item_group_view, parent, false);
        }

        final HubAnnotation annotation = (HubAnnotation) getGroup(groupPosition);
        // The signed-in user's own annotations get the my_notes label instead of the author's full
        // name.
        final String drawingAuthor = annotation.getUserId() == UserPreferences.getUserId() ? mContext.getString(R.string.my_notes) : annotation.getFullName();

        final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkBox_annotation_author_to_show);
        // Tinting runs on every bind, so recycled and new checkboxes look the same.
        ColorTinter.getInstance().tintCheckBox(checkbox);
        ((TextView)convertView.findViewById(R.id.textView_annotation_author)).setText(drawingAuthor);
        // Need to avoid ListView recycling problem and make list independent from checked order
        checkbox.setOnCheckedChangeListener(null);
        // The checked state is read from the controller, not from the row, so a recycled checkbox
        // shows the state of the user it is now bound to.
        checkbox.setChecked(controller.isUserSelected(annotation.getUserId()));
        checkbox.setOnCheckedChangeListener(checkedChangeListener);
        // Save userId in the checkbox tag. We will use it in check changes callback
        checkbox.setTag(R.id.tag_id, annotation.getUserId());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ViewUtils.inflaterFor(mContext).inflate(R.layout.annotations_exp_list_item_child_view, parent, false);
        }

        // convertView is a TextView
        final Integer pageNum = (Integer) getChild(groupPosition, childPosition);

        // Fills the page_s string resource with the page number.
        final String pageTitle = mContext.getString(R.string.page_s, pageNum);

        ((TextView) convertView).setText(pageTitle);
        // The page number is kept on the row view as its tag.
        convertView.setTag(pageNum);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The userId comes from the tag set in getGroupView, so checking adds that user and
            // unchecking removes them. Clearing the listener before setChecked keeps rebinding
            // from calling either method.
            if (isChecked) {
                controller.addSelectedUser((Integer) buttonView.getTag(R.id.tag_id));
            } else {
                controller.removeSelectedUser((Integer) buttonView.getTag(R.id.tag_id));
            }
        }
    };

}
