/*
 * Adapts a DrillMenuModel to an expandable list, reading every count, name and view type from the
 * model. Group rows are either placeholder views (types 1–5) or a drill-set header with a rotating
 * arrow (type 6), and child rows are drill-path rows for paths in or out of a set (types 1 and 2).
 * A caller marks a group through setGroupExpanded or setGroupCollapsed before the list redraws;
 * the next bind of that header posts a runnable that animates the arrow, and a shared end listener
 * clears both marks. Row left padding is built from fixed dp offsets plus an indent width measured
 * once from a drawable's bitmap. With a null model the adapter reports no groups or children and
 * type queries fall back to the base adapter.
 */
package com.ralrerix.android.ui.adapter;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.ui.controller.DrillMenuModel;
import com.ralrerix.android.utils.StyleUtils;

public class DrillExpandableAdapter extends BaseExpandableListAdapter
{
    /**
     * Both marks use -1 for none. The posted runnables reread them when they run, so a mark that
     * changes or is cleared between the post and the run stops that animation.
     */
    private int expandingGroup = -1;
    private int collapsingGroup = -1;

    /**
     * One listener and one runnable per direction serve every row; a new post first removes the
     * pending one, so only the most recently bound header in each direction animates.
     */
    private AnimationEndListener endListener = new AnimationEndListener();
    private ExpandRunnable expandRunnable = new ExpandRunnable();
    private CollapseRunnable collapseRunnable = new CollapseRunnable();

    private DrillMenuModel drillMenuModel;
    private boolean childrenSelectable = true;
    /**
     * Loaded from resources on first use in getGroupPathText and reused afterwards.
     */
    private String cachedGroupTitle;
    /**
     * -1 means the drawable has not been measured yet; getIndentWidth fills it in on first call.
     */
    private int indentBaseWidth = -1;

    public DrillExpandableAdapter(DrillMenuModel model)
    {
        this.drillMenuModel = model;
    }

    public void setGroupCollapsed(int collapsingGroup)
    {
        this.collapsingGroup = collapsingGroup;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition)
    {
        if (this.drillMenuModel == null)
        {
            return super.getChildType(groupPosition, childPosition);
        }

        return this.drillMenuModel.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount()
    {
        if (this.drillMenuModel == null)
        {
            return super.getChildTypeCount();
        }

        return this.drillMenuModel.getViewTypeCount();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View childView = null;
        // getChildType returns the model's type; only 2 (path not in set) and 1 (path in set)
        // build a view, and any other type returns null.
        int type = this.getChildType(groupPosition, childPosition);

        switch (type)
        {
            case 2:
                childView = createDrillNotInSetChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
            case 1:
                childView = createDrillInSetChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
            default:
                break;
        }

        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;

        if (this.drillMenuModel != null)
        {
            count = this.drillMenuModel.getSubRowCount(groupPosition);
        }

        return count;
    }

    @Override
    public int getGroupCount()
    {
        int count = 0;
        if (this.drillMenuModel != null)
        {
            count = this.drillMenuModel.getRowCount();
        }
        return count;
    }


    @Override
    public int getGroupType(int groupPosition)
    {
        if (this.drillMenuModel == null)
        {
            return super.getGroupType(groupPosition);
        }

        return this.drillMenuModel.getRowType(groupPosition);
    }

    @Override
    public int getGroupTypeCount()
    {
        if (this.drillMenuModel == null)
        {
            return super.getGroupTypeCount();
        }

        // Delegates to the model's getMaxViewType instead of deriving the count from the types
        // handled below.
        return this.drillMenuModel.getMaxViewType();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View groupView = null;
        int type = this.getGroupType(groupPosition);

        // Types 1 to 5 share one placeholder layout with nothing bound to it, 6 is the drill-set
        // header, and any other type returns null.
        switch (type)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            {
                groupView = createDummyGroupView(groupPosition, isExpanded, convertView, parent);
                break;
            }
            case 6:
            {
                groupView = createGroupSetView(groupPosition, isExpanded, convertView, parent);
                break;
            }
            default:
                break;
        }

        return groupView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // One flag covers every child; the child builders also use it to enable or grey out the
        // row text.
        return this.childrenSelectable;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every child and group reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return (getGroupCount() == 0);
    }

    public void setGroupExpanded(int expandingGroup)
    {
        this.expandingGroup = expandingGroup;
    }

    @Override
    public String getChild(int groupPosition, int childPosition)
    {
        if (this.drillMenuModel != null)
        {
            return this.drillMenuModel.getChildName(groupPosition, childPosition);
        }

        return "";
    }

    @Override
    public String getGroup(int groupPosition)
    {
        if (this.drillMenuModel != null)
        {
            return this.drillMenuModel.getGroupName(groupPosition);
        }

        return "";
    }

    /**
     * Only a type-6 group with a null or empty name gets the hierarchy string in place of its
     * name; other groups return their name unchanged, even when it is empty. The string is read
     * from the first context passed and cached for all later calls.
     */
    public String getGroupPathText(int groupPosition, Context context)
    {
        String title = this.getGroup(groupPosition);
        if ((title == null || title.isEmpty()) && isDrillGroup(groupPosition))
        {
            if (this.cachedGroupTitle == null)
            {
                this.cachedGroupTitle = context.getResources().getString(R.string.DRILL_SYSTEM_HIERARCHY);
            }

            title = this.cachedGroupTitle;
        }

        return title;
    }

    /**
     * True only for a type-6 group whose name is null or empty; the in-set child builder and
     * needsIndent use it to decide whether children get drill icons and an extra indent.
     */
    public boolean isBlankGroup(int groupPosition)
    {
        String h = getGroup(groupPosition);
        return ((h == null) || h.isEmpty()) && isDrillGroup(groupPosition);
    }



    private View createGroupSetView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        Context context = parent.getContext();
        // A recycled view is reused only if it contains the set-group id, so a placeholder view
        // passed in is replaced by a fresh inflation.
        if (convertView == null || convertView.findViewById(R.id.drill_anywhere_set_group) == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_group_set, parent, false);
        }

        applyIndentPadding(convertView, false, groupPosition, false);

        TextView hierarchyTextView = (TextView) convertView.findViewById(R.id.drill_set_text_view);
        if (hierarchyTextView != null)
        {
            hierarchyTextView.setText(getGroupPathText(groupPosition, context));
            hierarchyTextView.setSelected(isExpanded);
        }

        ImageView indicator = (ImageView) convertView.findViewById(R.id.drill_group_indicator);
        indicator.animate().cancel();

        if (indicator != null)
        {
            // If the group is drawn expanded while it is the collapsingGroup mark, the arrow is
            // reset to 0 and the posted run rotates it to 180. For example, setGroupCollapsed(3)
            // followed by a redraw of group 3 as expanded sets 0 and then animates to 180, after
            // which the end listener resets both marks to -1.
            if (isExpanded && (this.collapsingGroup == groupPosition))
            {
                // Dropping the earlier post before changing the shared runnable's fields stops a
                // stale queued run from also firing.
                parent.removeCallbacks(this.expandRunnable);
                indicator.setRotation(0);

                this.expandRunnable.indicator = indicator;
                this.expandRunnable.group = groupPosition;
                parent.post(this.expandRunnable);
            }
            else if (! isExpanded && (this.expandingGroup == groupPosition))
            {
                parent.removeCallbacks(this.collapseRunnable);
                indicator.setRotation(180);

                this.collapseRunnable.indicator = indicator;
                this.collapseRunnable.group = groupPosition;
                parent.post(this.collapseRunnable);
            }
            else
            {
                // With no matching mark the arrow is placed straight at its final angle: 180 when
                // expanded, 0 when collapsed.
                indicator.setRotation(isExpanded ? 180 : 0);
            }

            indicator.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public boolean isDrillGroup(int groupPosition)
    {
        return (getGroupType(groupPosition) == 6);
    }

    public DrillInfo getDrill(int groupPosition, int childPosition)
    {
        DrillInfo item = null;
        if (this.drillMenuModel != null)
        {
            item = this.drillMenuModel.getChild(groupPosition, childPosition);
        }

        return item;
    }

    public boolean isChildrenSelectable()
    {
        return childrenSelectable;
    }

    public void setChildrenSelectable(boolean childrenSelectable)
    {
        this.childrenSelectable = childrenSelectable;
    }

    /**
     * The placeholder row is only inflated or reused; no data is bound to it.
     */
    private View createDummyGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null || convertView.findViewById(R.id.drill_anywhere_dummy_group) == null)
        {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drill_anywhere_group_dummy, parent, false);
        }

        return convertView;
    }

    /**
     * applyIndentPadding passes its canSelect flag as the first argument, so a row gets the extra
     * indent only when it shows no drill icon. A group row then needs the model to report
     * hasDrillUpOrDown; a child row also needs a blank drill group that the model marks as
     * drillable.
     */
    private boolean needsIndent(boolean isExpanded, int groupPosition, boolean isChild)
    {
        if (! isChild)
        {
            return ! isExpanded && (drillMenuModel != null) && drillMenuModel.hasDrillUpOrDown();
        }
        else
        {
            return ! isExpanded && isBlankGroup(groupPosition) && (drillMenuModel != null) && drillMenuModel.isDrillable(groupPosition);
        }
    }

    /**
     * Down and up drills share the up icon, rotated 180 for down and 0 for up, and template drills
     * show the template icon. These three cases pass canSelect true, so needsIndent adds no extra
     * width; any other type hides both icons and passes false, so the row may get the extra indent
     * width instead.
     */
    private void bindDrillIndicators(View convertView, ImageView up, ImageView template, DrillInfo drillInfo,
                                     int groupPosition, boolean isChild)
    {
        if (up == null || template == null)
        {
            return;
        }

        // A null DrillInfo is handled as DssDrillOthers and takes the default branch.
        DrillInfo.DrillType drillType = (drillInfo == null) ? DrillInfo.DrillType.DssDrillOthers : drillInfo.getDrillType();
        switch (drillType)
        {
            case DssDrillDown:
                up.setRotation(180);
                up.setVisibility(View.VISIBLE);
                template.setVisibility(View.GONE);
                applyIndentPadding(convertView, true, groupPosition, isChild);
                break;
            case DssDrillUp:
                up.setRotation(0);
                up.setVisibility(View.VISIBLE);
                template.setVisibility(View.GONE);
                applyIndentPadding(convertView, true, groupPosition, isChild);
                break;
            case DssDrillTemplate:
                up.setVisibility(View.GONE);
                template.setVisibility(View.VISIBLE);
                applyIndentPadding(convertView, true, groupPosition, isChild);
                break;
            default:
                up.setVisibility(View.GONE);
                template.setVisibility(View.GONE);
                applyIndentPadding(convertView, false, groupPosition, isChild);
                break;
        }
    }

    private View createDrillNotInSetChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Reuse requires the not-in-set id; any other recycled view is replaced by a fresh
        // inflation.
        if (convertView == null || convertView.findViewById(R.id.drill_path_not_in_set) == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drill_anywhere_child_drill_not_int_set, parent, false);
        }

        ImageView up = (ImageView) convertView.findViewById(R.id.drill_group_up);
        ImageView template = (ImageView) convertView.findViewById(R.id.drill_group_template);

        if (up != null && template != null)
        {
            // isChild is passed as false, so this child's padding is built from the 16dp group
            // base, not the 70dp child base.
            bindDrillIndicators(convertView, up, template, drillMenuModel.getChild(groupPosition, childPosition),
                    groupPosition, false);
        }

        TextView childTextView = (TextView) convertView.findViewById(R.id.drill_path_not_in_set_text_view);
        childTextView.setText(getChild(groupPosition, childPosition));
        childTextView.setEnabled(isChildSelectable(groupPosition, childPosition));
        return convertView;
    }

    private View createDrillInSetChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null || convertView.findViewById(R.id.drill_path_in_set_text_view) == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drill_anywhere_child_drill_in_set, parent, false);
        }

        ImageView up = (ImageView) convertView.findViewById(R.id.drill_path_up);
        ImageView template = (ImageView) convertView.findViewById(R.id.drill_path_template);

        if (up != null && template != null)
        {
            // Drill icons are bound only under a blank drill group; under any other group both
            // icons are hidden and the padding is computed without them.
            if (isBlankGroup(groupPosition))
            {
                bindDrillIndicators(convertView, up, template, drillMenuModel.getChild(groupPosition, childPosition),
                        groupPosition, true);
            }
            else
            {
                applyIndentPadding(convertView, false, groupPosition, true);
                up.setVisibility(View.GONE);
                template.setVisibility(View.GONE);
            }
        }

        TextView childTextView = (TextView) convertView.findViewById(R.id.drill_path_in_set_text_view);
        childTextView.setText(getChild(groupPosition, childPosition));
        childTextView.setEnabled(isChildSelectable(groupPosition, childPosition));
        return convertView;
    }

    /**
     * Returns the measured bitmap width plus 20dp. For example, a 24px bitmap and a
     * roundDpToPx(20) result of 40 give 64px.
     */
    private int getIndentWidth(View convertView)
    {
        if (indentBaseWidth == -1)
        {
            // Set to 0 before measuring, so a null bitmap leaves the width at 0 and the
            // measurement is not repeated.
            indentBaseWidth = 0;

            Resources res = convertView.getResources();
            Bitmap bm = ((BitmapDrawable) res.getDrawable(R.drawable.mstr_drill_down_up)).getBitmap();
            if (bm != null)
            {
                indentBaseWidth = bm.getWidth();
            }
        }

        return indentBaseWidth + StyleUtils.roundDpToPx(20.0F, convertView.getContext());
    }

    /**
     * Only the left padding changes; top, right and bottom are kept from the view. Children start
     * at 70dp plus one indent width when the group-level check (hasDrillUpOrDown) holds, and
     * groups start at 16dp. One more indent width is added when needsIndent holds for this row, so
     * a child with no icon under a blank, drillable group can reach 70dp plus two indent widths.
     */
    private void applyIndentPadding(View convertView, boolean canSelect, int groupPosition, boolean isChild)
    {
        if (convertView != null)
        {
            int basePaddingPx;
            if (isChild)
            {
                basePaddingPx = StyleUtils.roundDpToPx(70.0F, convertView.getContext());
                if (needsIndent(false, groupPosition, false))
                {
                    basePaddingPx += getIndentWidth(convertView);
                }
            }
            else
            {
                basePaddingPx = StyleUtils.roundDpToPx(16.0F, convertView.getContext());
            }

            convertView.setPadding(needsIndent(canSelect, groupPosition, isChild) ? basePaddingPx + getIndentWidth(convertView) : basePaddingPx,
                    convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
        }
    }

    /**
     * A no-op base listener, so subclasses override only the callbacks they need.
     */
    private static class EmptyAnimatorListener implements  Animator.AnimatorListener
    {
        @Override public void onAnimationStart(Animator animation) {}
        @Override public void onAnimationEnd(Animator animation) {}
        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    }

    private class AnimationEndListener extends EmptyAnimatorListener
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Both marks are cleared whichever direction finished, so later binds of either header
            // take the direct-rotation branch.
            collapsingGroup = -1;
            expandingGroup = -1;
        }
    }

    /**
     * indicator and group are filled in just before each post. run checks that collapsingGroup
     * still equals group, so a run that is no longer current does nothing, then rotates to 180
     * with the animator's default duration.
     */
    private class ExpandRunnable implements Runnable
    {
        View indicator;
        int group;
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

        @Override
        public void run()
        {
            if ((indicator != null) && (collapsingGroup == group))
            {
                indicator.animate()
                        .rotation(180)
                        .setInterpolator(interpolator)
                        .setListener(endListener)
                        .start();
            }
        }
    }

    /**
     * The mirror of ExpandRunnable: it checks expandingGroup instead and rotates to 0.
     */
    private class CollapseRunnable implements Runnable
    {
        View indicator;
        int group;
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

        @Override
        public void run()
        {
            if ((indicator != null) && (expandingGroup == group))
            {
                indicator.animate()
                        .rotation(0)
                        .setInterpolator(interpolator)
                        .setListener(endListener)
                        .start();
            }
        }
    }

}
