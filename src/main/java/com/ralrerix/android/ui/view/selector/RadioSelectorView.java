/*
 * Shows a selector's options as radio buttons, either as a lazily filled row of RadioButtons when
 * the definition is horizontal or as a ListView backed by the inner adapter otherwise.
 * createContentView must run before any click: it creates the three key sets and reads the
 * starting selected index, and both layouts use these while building rows and handling taps. A tap
 * updates selectedIndex, then calls refreshSelection and dispatchPopupAnchor with the index as
 * text. refreshViewer restyles or rebuilds whatever view is current. resetOptions loads new
 * options into the view that was built for the earlier orientation.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * It allows single selection.
 */
public class RadioSelectorView extends SelectorViewerBase{
    private RadioItemAdapter itemAdapter;
    /**
     * Index of the chosen option, shared by both layouts for the checked and strike-through marks;
     * getCurrentSelectionNumber treats an index at or past the option count as no selection.
     */
    private int selectedIndex;
    /**
     * Indexes selected when the content was built or the options were reset; with selectedKeys and
     * pendingKeys it is passed to updateSelection on each horizontal tap.
     */
    private Set<Integer> initialKeys;
    private Set<Integer> selectedKeys;
    private Set<Integer> pendingKeys;
    /**
     * Column count from computeRemainingWidth, reused by computeColumnLayoutParams for every
     * horizontal button until the next recompute.
     */
    int columnCount;
    
    public RadioSelectorView(Context context, SelectorController selectorController) {
        super(context, selectorController);
    }
    
    /**
     * Create content view.
     * 
     * @return The view which is used to present the options.
     */
    private View createOptionsView() {
        View ret = null;
        if (this.selectorDef.isHorizontal()) {
            // The format width is in dp and is converted to scaled pixels before the column count
            // is computed, with 3 passed as the last argument.
            int selectorWidth = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(), viewerController);
            this.columnCount = this.computeRemainingWidth(selectorWidth, getOptions(), 3);
            ret = new RadioButtonLayout(context, getOptions());
        } else {
            ListView listView = new ListView(context);
            ret = listView;
            // The vertical layout gets its adapter and click handling here; selectedIndex is read
            // again from the base class.
            this.setupContentforListView(listView);
        } 
        
        return ret;
    }

    private void setupContentforListView(ListView listView) {
        // Initialize list adapter.
        this.itemAdapter = new RadioItemAdapter(context,
                LayoutRes.radiobutton_selector_item,
                getOptions());
        // getView takes its text format from selectionListener, so the listener is set before the
        // ListView first asks for rows.
        this.itemAdapter.setSelectionListener(this.selectorDef);
        this.selectedIndex = super.getSingleSelectionIndex();
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // A tap on the row that is already chosen is ignored unless usePopupAnchor is set;
                // in that case the anchor is dispatched again for the same index.
                if (usePopupAnchor || selectedIndex != position) {
                    selectedIndex = position;
                    // Rebinding the visible rows moves the checked and strike-through marks to the
                    // new position.
                    itemAdapter.notifyDataSetChanged();
                    refreshSelection();
                    dispatchPopupAnchor(selectorDef, Integer.toString(selectedIndex),
                            view);
                }
            }
        });
    }
    
    @Override
    public int[] getCurrentSelectionInfo() {
        int id = instanceCount;
        // With show-all enabled and the all entry chosen, the second value becomes
        // defaultSelectionMode instead of instanceCount.
        if ((selectorDef.isShowAll() && selectedIndex == getAllIndex()) ) {
            id = defaultSelectionMode;
        }
        return new int[] {getCurrentSelectionNumber(), id};
    }
    
    @Override
    public int getCurrentSelectionNumber() {
        // Example: with 4 options, index 2 gives 1 and index 4 gives 0.
        if (selectedIndex < getOptions().length) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Create content view.
     * 
     * @return The view which is used to present the options.
     */
    @Override
    protected View createContentView() {
        // New sets on every build, made before createOptionsView because horizontal buttons pass
        // them to updateSelection when tapped.
        this.initialKeys = new TreeSet<Integer>();
        this.selectedKeys = new TreeSet<Integer>();
        this.pendingKeys = new TreeSet<Integer>();
        this.selectedIndex = super.getSingleSelectionIndex();
        super.collectSelectedIndexes(this.initialKeys);
        return createOptionsView();
    }

    @Override
    public void refreshViewer() {
        if (this.selectorDef.isHorizontal()) {
            // The existing row is kept: each button is restyled and given column params again from
            // the last columnCount, which expects child 0 to be a LinearLayout holding only
            // RadioButtons.
            if (this.contentView instanceof HorizontalScrollView) {
                ViewGroup content = (ViewGroup)this.contentView;
                LinearLayout parent = (LinearLayout)content.getChildAt(0);
                if (content != null) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        RadioButton button = (RadioButton)parent.getChildAt(i);
                        StyleUtils.applyTextStyleWithFlags(viewerController, this.selectorDef.getFormat(), button, 0);
                        button.setLayoutParams(this.computeColumnLayoutParams(i, this.columnCount, 0));
                    }
                }
            } else {
                // Any other view is replaced by a new one; createOptionsView also recomputes
                // columnCount.
                this.setContentView(this.createOptionsView());
            }
        } else if (this.contentView instanceof ListView) {
            // The list keeps its adapter; rebinding applies the current selection and format.
            this.itemAdapter.notifyDataSetChanged();
            this.invalidate();
        } else {
            this.setContentView(this.createOptionsView());
        }
        super.refreshViewer();
    }
    
    @Override
    public void resetOptions(HashMap<String, Object> input) {
        // Orientation is read before super.resetOptions, so the branch follows the kind of view
        // already held in contentView.
        boolean lastState = this.selectorDef.isHorizontal();
        super.resetOptions(input);
        if (lastState) {
            int selectorWidth = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(), viewerController);
            // Columns are recomputed before the new options reach the layout, so buttons added
            // afterwards use the new count.
            this.columnCount = this.computeRemainingWidth(selectorWidth, getOptions(), 3);
            ((RadioButtonLayout)this.contentView).setOptions(this.getOptions());
            this.invalidate();
        } else {
            // The adapter is emptied first; if the new options are empty it stays empty and
            // selectedIndex keeps its old value.
            this.itemAdapter.clear();
            
            if (this.options != null && this.options.length > 0) {
                this.itemAdapter.setItems(this.options);
                
                this.selectedIndex = super.getSingleSelectionIndex();
            }
            
            this.itemAdapter.notifyDataSetChanged();
            super.collectSelectedIndexes(this.initialKeys);
        }
    }
    
    /**
     * It represent a group of radio buttons for each available choice.
     */
    private class RadioButtonLayout extends LazyScrollView {

        public RadioButtonLayout(Context context, String[] options) {
            super(context, options);
        }

        @Override
        public void setOptions(String[] options) {
            // The selected index and initial keys are refreshed before the base layout gets the
            // options, so any buttons it adds afterwards through addItemsRange read the new
            // values.
            selectedIndex = RadioSelectorView.this.getSingleSelectionIndex();
            collectSelectedIndexes(initialKeys);
            super.setOptions(options);
        }
        
        @Override
        protected void addItemsRange(int start, int end, final LinearLayout container) {
            // Builds buttons for indexes from start up to but not including end, each added to the
            // given container.
            for (int i = start; i < end; i++) {
                RadioButton button = new RadioButton(context);
                // The tag carries the option index that the click handler reads back.
                button.setTag(i);
                button.setText(this.options[i]);
                button.setSingleLine(true);
                // A fixed size and colour are set first; applyTextStyleWithFlags runs after them,
                // so the selector format is applied last.
                button.setTextSize(15f);
                button.setTextColor(Color.BLACK);
                button.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                StyleUtils.applyTextStyleWithFlags(viewerController, selectorDef.getFormat(), button, 0);
                button.setChecked(selectedIndex == i);
                setStrikeThrough(button, (i == selectedIndex));
                LinearLayout.LayoutParams lp = computeColumnLayoutParams(i, columnCount, 0);
                button.setLayoutParams(lp);
                button.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        int index = (Integer)v.getTag();
                        // updateSelection reports whether the pending selection changed;
                        // applyCheckedStates then sets the checked marks across this container
                        // from the key sets.
                        boolean pendingChange = updateSelection(initialKeys, selectedKeys, pendingKeys, index);
                        applyCheckedStates(container, selectedKeys, pendingKeys);
                        selectedIndex = index;
                        // Selection is refreshed and the anchor dispatched only on a real change,
                        // or on every tap when usePopupAnchor is set.
                        if (usePopupAnchor || pendingChange) {
                            refreshSelection();
                            dispatchPopupAnchor(selectorDef, Integer.toString(selectedIndex),
                            v);
                        }
                     }                
                });
                container.addView(button);
            }
        }
    }
    
    private class RadioItemAdapter extends StringListAdapter {
        
        public RadioItemAdapter(Context context, int resource,
                String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View interntalView = convertView;

            // Recycled rows are reused as they are; only a missing row is inflated, without
            // attaching it to the parent.
            if (convertView == null) {
                interntalView = ((Activity)this.context).getLayoutInflater().inflate(LayoutRes.radiobutton_selector_item,
                        parent, false);
            }

            // The root of the item layout must be a RadioButton for this cast.
            RadioButton textView = (RadioButton) interntalView;
            textView.setText(this.getItem(position));
            textView.setTag(position);
            textView.setSelected(position == selectedIndex);
            textView.setSingleLine(true);
            if (position == selectedIndex) {
                textView.setChecked(true);
            } else {
                textView.setChecked(false);
            }

            // The height is only forced when the computed params give a positive height.
            AbsListView.LayoutParams p = createItemLayoutParams(position);
            if (p != null && p.height > 0) {
                textView.setHeight(p.height);
            }
            
            textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

            // The format comes from selectionListener, which setupContentforListView sets to
            // selectorDef.
            StyleUtils.applyTextStyleWithFlags(viewerController, selectionListener.getFormat(), textView, 0);
            setStrikeThrough(textView, (position == selectedIndex));
            return interntalView;
        }
    }
}
