/*
 * Adapts a data source of visible prompts to a list of editable rows. For each visible index,
 * getItemView lazily builds one DynamicListItemView, choosing its class from the data item's type,
 * and keeps it in itemViewDatas. getView then wraps that view in an inflated row layout and caches
 * the row in itemViewCache. refreshItemView, refreshAll and activateItem act only on rows that
 * getView has already built. As the value-change listener of every item view, the controller maps
 * a changed view back to its index and forwards that index to the registered prompt listener.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.model.DataSource;
import com.ralrerix.android.ui.view.PromptListView;
import com.ralrerix.android.ui.view.dynamiclist.AttributeElementItemView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicBarcodeView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListGeoView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListInputView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItemView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.RangeSliderItemView;
import com.ralrerix.android.ui.view.dynamiclist.SliderListItem;
import com.ralrerix.android.ui.view.dynamiclist.StepperListItem;
import com.ralrerix.android.ui.view.dynamiclist.SwitchListItem;

import java.util.ArrayList;
import java.util.Map;

public class DynamicListController implements AnswerBase.ValueChangeListener {
    private Activity activity;
    private DataSource dataSource;
    /**
     * Item views keyed by visible index. getItemView fills this map lazily, and onValueChanged
     * searches it in reverse to find a changed view's index.
     */
    private ArrayMap<Integer, DynamicListItemView> itemViewDatas = new ArrayMap<>();
    private PromptListView adapter;
    /**
     * Row wrappers by index, added by getView. The size of this list is the bound that
     * refreshItemView and activateItem check, so rows never built are ignored.
     */
    private ArrayList<View> itemViewCache = new ArrayList();
    private EntryList.IndexedCallback promptListener;
    /**
     * -1 means nothing is selected, and getSelectedItem returns null for it.
     */
    private int selectedIndex = -1;

    public DynamicListController(Activity activity, DataSource dataSource) {
        new ArrayList<View>();
        new ArrayMap<Integer, View>();
        this.activity = activity;
        this.dataSource = dataSource;
    }

    /**
     * Builds the adapter once, passing this controller so the adapter can pull rows back from it.
     * Later calls return the same instance.
     */
    public PromptListView getOrCreateAdapter() {
        if (this.adapter == null) {
            this.adapter = new PromptListView(this.activity, this);
        }

        return this.adapter;
    }

    public Object getItem(int index) {
        return this.dataSource.getVisiblePrompt(index);
    }

    public PromptListView getAdapter() {
        return this.adapter;
    }

    /**
     * Delegates to the adapter's selectChild. Nothing happens before getOrCreateAdapter has
     * created an adapter.
     */
    public void refreshItem(int index) {
        if (this.getAdapter() != null) {
            this.getAdapter().selectChild(index);
        }

    }

    public int getItemCount() {
        return this.dataSource.getVisibleCount();
    }

    /**
     * Errors are kept because removeError is false. Indexes with no cached row fail
     * refreshItemView's bounds check and are skipped.
     */
    public void refreshAll() {
        for(int i = 0; i < this.getItemCount(); ++i) {
            this.refreshItemView(i, false);
        }

    }

    /**
     * Only item views that getItemView has already created are validated. The loop uses 0..size-1
     * as map keys.
     */
    public int countInvalidItems() {
        int invalidCount = 0;

        for(int i = 0; i < this.itemViewDatas.size(); ++i) {
            DynamicListItemView itemView = this.itemViewDatas.get(i);
            if (!itemView.validate()) {
                ++invalidCount;
            }
        }

        return invalidCount;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Synchronized so that two callers asking for the same index cannot each build a view. A new
     * view is bound to its data item, registered with this controller as its listener, and cached,
     * so later calls return the same instance.
     */
    public synchronized DynamicListItemView getItemView(int index) {
        DynamicListItemView itemView = this.itemViewDatas.get(index);
        if (itemView == null) {
            DataItem item = (DataItem) this.getItem(index);
            DataItem.DataItemType itemType = item.getType();
            switch(itemType) {
                case AttributeElement:
                case ElementsInline:
                    itemView = new AttributeElementItemView(this.activity);
                    break;
                case Slider:
                    itemView = new SliderListItem(this.activity);
                    break;
                // An item that is both a ValueHolder and an AnswerControl gets the attribute view,
                // because that check comes second and overwrites the first.
                case Calendar:
                    if (item instanceof ValueHolder) {
                        itemView = new DynamicListInputView(this.activity);
                    }

                    if (item instanceof AnswerControl) {
                        itemView = new AttributeElementItemView(this.activity);
                    }
                    break;
                // A geolocation item uses the map-based view only when it holds a value, and
                // otherwise falls back to a text box.
                case Geolocation:
                    if (item instanceof ValueHolder) {
                        itemView = new DynamicListGeoView(this.activity);
                    } else {
                        itemView = new DynamicTextBoxView(this.activity);
                    }
                    break;
                case MultiSlider:
                    itemView = new RangeSliderItemView(this.activity);
                    break;
                case TextBox:
                    itemView = new DynamicTextBoxView(this.activity);
                    break;
                case Barcode:
                    itemView = new DynamicBarcodeView(this.activity);
                    break;
                case Switch:
                    itemView = new SwitchListItem(this.activity);
                    break;
                case Stepper:
                    itemView = new StepperListItem(this.activity);
                    break;
                default:
                    itemView = new DynamicTextBoxView(this.activity);
            }

            itemView.setDataItem(item);
            // Registering this controller is what routes the view's value changes into
            // onValueChanged.
            itemView.setPromptValidationListener(this);
            this.itemViewDatas.put(index, itemView);
        }

        return itemView;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * The index is range-checked against the current visible count. For example, selectedIndex 3
     * with 3 visible items, or the initial -1, yields null.
     */
    public DataItem getSelectedItem() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.getItemCount() ? (DataItem)this.getItem(this.selectedIndex) : null;
    }

    /**
     * Acts only on rows already cached by getView, and among those only on attribute or calendar
     * views, which are asked to revalidate.
     */
    public void activateItem(int index) {
        if (index >= 0 && index < this.itemViewCache.size()) {
            DynamicListItemView itemView = this.getItemView(index);
            if ((itemView).isAttributeOrCalendar()) {
                (itemView).revalidate();
            }
        }

    }

    /**
     * Returns the cached row if there is one. Otherwise it inflates a new row, puts the item view
     * into the row's container and caches the row.
     */
    public View getView(int index) {
        View view =null;
        if (this.itemViewCache.size() > index) {
            view = this.itemViewCache.get(index);
        }

        if (view == null) {
            // attachToRoot is false, so the adapter only supplies layout parameters and the row is
            // not added to it here.
            view = this.activity.getLayoutInflater().inflate(LayoutRes.dynamic_list_item, this.getAdapter(), false);
            LinearLayout viewContainer = view.findViewById(ViewIds.dynamic_list_item_container);
            // Clears whatever the row template already holds, so the container ends up with
            // exactly one child, the item view.
            viewContainer.removeAllViews();
            DynamicListItemView itemView = this.getItemView(index);
            itemView.refresh();
            // An Android view can have only one parent, so an item view still attached to an older
            // row is detached before it is added.
            if (itemView.getParent() != null) {
                ((ViewGroup)itemView.getParent()).removeView(itemView);
            }

            viewContainer.addView(itemView);
            // Rows that cannot be edited have their background dropped.
            if (!itemView.isEditable()) {
                view.setBackground(null);
            }

            // ArrayList.add(index, view) throws unless index is at most the current size, so rows
            // must be built in ascending order.
            this.itemViewCache.add(index, view);
        }

        return view;
    }

    /**
     * When removeError is true, a geo view first updates its location state and the view's error
     * is cleared before it refreshes. Out-of-range indexes do nothing.
     */
    public void refreshItemView(int index, boolean removeError) {
        if (index >= 0 && index < this.itemViewCache.size()) {
            View view = this.itemViewCache.get(index);
            LinearLayout viewContainer = (LinearLayout)view.findViewById(ViewIds.dynamic_list_item_container);
            DynamicListItemView itemView = this.getItemView(index);
            if (itemView instanceof DynamicListGeoView && removeError) {
                ((DynamicListGeoView)itemView).updateLocationState(true);
            }

            if (removeError) {
                itemView.clearError();
            }

            itemView.refresh();
            // The item view is re-added only if it now sits outside this row's container, for
            // example after it was moved into another row.
            if (itemView.getParent() != viewContainer) {
                if (itemView.getParent() != null) {
                    ((ViewGroup)itemView.getParent()).removeView(itemView);
                }

                viewContainer.removeAllViews();
                viewContainer.addView(itemView);
            }
        }

    }

    @Override
    public synchronized void onValueChanged(Object item, boolean objects) {
        if (this.itemViewDatas.containsValue(item)) {
            int index = -1;

            // Reverse lookup by identity. If views A and B are stored under keys 0 and 1 and B
            // changes, the loop finds key 1 and reports index 1 with the flag passed in.
            for (Map.Entry entry : this.itemViewDatas.entrySet()) {
                if (entry.getValue() == item) {
                    index = (Integer) entry.getKey();
                    break;
                }
            }

            // Without a prompt listener the change is dropped after the lookup.
            if (index != -1 && this.promptListener != null) {
                this.promptListener.onItem(index, objects);
            }
        }

    }

    public void setPromptListener(EntryList.IndexedCallback promptListener) {
        this.promptListener = promptListener;
    }
}
