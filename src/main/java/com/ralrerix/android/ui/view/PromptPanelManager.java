/*
 * Builds and drives a prompt panel for an EntryList. The entry list is wrapped in a PromptAdapter,
 * which lists the visible prompt items; the resulting list view is placed in the container's
 * ScrollView. Clicking a row opens a detail view: an element list, a date calendar or a date-time
 * picker. That view goes into the dialog's sub panel when a dialog is present, otherwise into an
 * activity container. Each visible row has a validity flag that onItem updates, and
 * validatePrompts counts the false ones to drive an error banner. The apply button reports
 * hasPendingChange to the callback only once every flag is true. Static helpers show count
 * messages and size a search label.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.DynamicListController;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.SearchController;
import com.ralrerix.android.ui.controller.StringValueController;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.controller.LocationController.GeocodeTask.AddressType;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.model.DataSource;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListGeoView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListInputView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItemView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.RangeSliderItemView;
import com.ralrerix.android.ui.view.dynamiclist.SwitchListItem;
import com.ralrerix.android.ui.view.prompt.DatePromptView;
import com.ralrerix.android.ui.view.prompt.DateTimePromptView;
import com.ralrerix.android.ui.view.prompt.ElementListView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.DateTimeParser;
import com.ralrerix.android.utils.LocaleFormatConfig;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

/**
 * Receives row clicks from the PromptListView and per-position validity reports, and passes both
 * to onChildClick and onItem.
 */
public class PromptPanelManager implements PromptListView.OnChildClickListener, EntryList.IndexedCallback {

    /**
     * May be null; when set, detail views go into its sub panel, and its reset button is refreshed
     * after answers change.
     */
    private PromptDialog dialog;
    private AppCompatActivity activity;
    private PromptListView promptList;
    private ElementListView elementListView;
    private PromptAdapter adapter;

    /**
     * Date and date-time views cached per answer, so reopening a prompt reuses the same view and
     * its state. clearAnswer looks views up here to reset them.
     */
    private HashMap<AnswerBase, View> dateViews = new HashMap<AnswerBase, View>();
    /**
     * ElementListView instances cached per answer; showElementPrompt re-attaches a cached view
     * instead of rebuilding it.
     */
    private HashMap<AnswerBase, View> elementViews = new HashMap<AnswerBase, View>();

    /**
     * One flag per visible adapter position, with the same index as adapter.getItem. Null until
     * populatePrompts runs with a non-null document.
     */
    private List<Boolean> answeredFlags;
    private EntryList promptDocument;
    private ViewGroup container;
    private View applyButton;
    private PromptPanelCallback callback;
    /**
     * Passed to setSelection on every prompt of the document during population.
     */
    private int promptIndex;

    /**
     * The most recent DynamicListGeoView handed out by the adapter; a click on a geolocation row
     * asks it to show its locating state.
     */
    private DynamicListGeoView geolocationItem = null;
    private boolean isTablet = false;
    /**
     * Set to true by every path that changes an answer (element toggles, date picks, input
     * callbacks, barcode results). Reported to onPromptResult on apply.
     */
    private boolean hasPendingChange = false;
    /**
     * Written by PromptAdapter.getItemCount: it holds the only visible item when exactly one
     * exists, and is null otherwise.
     */
    private DataItem singlePromptItem = null;
    private int counter = 0;
    /**
     * Mirrors whether the container is attached to a window; background element loads stop or skip
     * row updates once it turns false.
     */
    private boolean isAttached = true;
    /**
     * Forwarded to refreshItemView whenever updatePrompt redraws a row.
     */
    private boolean showTime = false;

    public PromptPanelManager(AppCompatActivity activity,
                              EntryList document,
                              ViewGroup promptsContainer,
                              PromptPanelCallback callback,
                              int documentIndex,
                              PromptDialog dialog) {
        // The attach listener is registered before population, so the background loads started
        // inside populatePrompts can already see detachment.
        this.activity = activity;
        promptDocument = document;
        container = promptsContainer;
        this.callback = callback;
        promptIndex = documentIndex;
        this.dialog = dialog;
        promptsContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
            }
        });
        populatePrompts();
    }

    private void populatePrompts() {
        // With no document nothing is built, so adapter, answeredFlags and promptList stay null.
        if (promptDocument == null) {
            return;
        }

        this.isTablet = MstrApplication.getInstance().isTablet();
        // The document must also implement DataSource, because it is cast here to back the
        // adapter.
        adapter = new PromptAdapter(activity, (DataSource) promptDocument);

        // getItemCount also recomputes the hidden geolocation index and singlePromptItem, so the
        // check further down sees the values from this call.
        final int count = adapter.getItemCount();
        // Every flag starts as true, so countUnanswered returns 0 until some item reports itself
        // invalid through onItem.
        answeredFlags = new ArrayList<Boolean>(count);
        for (int i = 0; i < count; i++) {
            answeredFlags.add(true);
        }

        applyButton = container.findViewById(ViewIds.button_prompt_apply);
        if (applyButton != null) {
            // Apply runs in order: count invalid items, redraw all rows, then validate with banner
            // creation allowed. If any flag is false it stops there, leaving the dialog open and
            // the callback unnotified.
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAnswers();
                    if (adapter != null) {
                        adapter.refreshAll();
                    }
                    if (validatePrompts(true)) {
                        return;
                    }
                    if (callback != null) {
                        callback.onPromptResult(hasPendingChange);
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }

        adapter.setPromptListener(this);
        // The loop bound re-checks the document for null on each pass; every prompt receives the
        // same promptIndex.
        for (int i = 0; i < (promptDocument == null ? 0 : promptDocument.getPrompts().size()); i++) {
            promptDocument.getPrompts().get(i).setSelection(promptIndex);
        }

        // The adapter's list view is created here and this object receives its row clicks.
        promptList = adapter.getOrCreateAdapter();
        promptList.setOnChildClickListener(this);

        // The view with this id must be a ScrollView. Its old children are removed first, so
        // repopulating never stacks two lists.
        ScrollView scrollView = (ScrollView) container.findViewById(ViewIds.prompt_list);
        scrollView.removeAllViews();
        scrollView.addView(promptList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts background element loading for multi-slider and inline element rows.
        refreshInlineItems();

        // With a single visible item, that item is opened after the next layout pass. Geolocation
        // value holders are left alone. Inline elements, calendars, attribute-element answers and
        // barcode answers refresh row 0. Text box and barcode value holders get their edit text
        // focused. Class and type are captured before posting.
        if (singlePromptItem != null) {
            final boolean isAnswer = singlePromptItem instanceof AnswerControl;
            final boolean isValue = singlePromptItem instanceof ValueHolder;
            final DataItem.DataItemType type = singlePromptItem.getType();
            container.post(new Runnable() {
                @Override
                public void run() {
                    if (isValue && type == DataItem.DataItemType.Geolocation) {
                        return;
                    }
                    if (isAnswer && type == DataItem.DataItemType.ElementsInline) {
                        adapter.refreshItem(0);
                    } else if ((isValue && type == DataItem.DataItemType.Calendar)
                            || (isAnswer && (type == DataItem.DataItemType.AttributeElement
                            || type == DataItem.DataItemType.Barcode
                            || type == DataItem.DataItemType.Calendar))) {
                        adapter.refreshItem(0);
                    } else if (isValue && (type == DataItem.DataItemType.TextBox
                            || type == DataItem.DataItemType.Barcode)) {
                        ((DynamicTextBoxView) adapter.getItemView(0)).focusEditText(true, activity);
                    }
                }
            });
        }

        // Also after layout, each geolocation row is told to update its location state with false.
        container.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    DynamicListItemView itemView = adapter.getItemView(i);
                    if (itemView instanceof DynamicListGeoView) {
                        ((DynamicListGeoView) itemView).updateLocationState(false);
                    }
                }
            }
        });
    }

    /**
     * Only counts how often a view is appended to the content container; nothing in this class
     * reads the count.
     */
    private void incrementCounter() {
        counter++;
    }

    /**
     * Takes a snapshot of the visible items on the calling thread, then walks it on the
     * TaskExecutor. The walk stops at the first null item or once the container is detached.
     * MultiSlider items are loaded with loadMore and no row selection; ElementsInline items start
     * a fresh search and select their row when the block arrives. Both types are assumed to be
     * AnswerControl.
     */
    private void refreshInlineItems() {
        final List<DataItem> items = new ArrayList<DataItem>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add((DataItem) adapter.getItem(i));
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    DataItem item = items.get(i);
                    if (item == null || !isAttached) {
                        break;
                    }

                    if (item.getType() == DataItem.DataItemType.MultiSlider) {
                        loadElementsAsync((AnswerControl) item, true, false);
                    } else if (item.getType() == DataItem.DataItemType.ElementsInline) {
                        loadElementsAsync((AnswerControl) item, false, true);
                    }
                }
            }
        });
    }

    /**
     * Needs the adapter, so it is only valid after population with a non-null document.
     */
    public void reset() {
        adapter.refreshAll();
    }

    /**
     * Only asks the adapter to count invalid items; the count is not used here.
     */
    public void saveAnswers() {
        if (adapter != null) {
            adapter.countInvalidItems();
        }
    }

    /**
     * Replaces the controller's selection list in place with its default selection, so anything
     * holding that list sees the change. applyElementAnswer then copies the list into the answer
     * and redraws its row. This runs when an element list finishes loading.
     */
    private void resetElementAnswer(AnswerControl answer) {
        if (answer != null && answer.getElementController() != null) {
            List<Element2> Elements = answer.getElementController().getItems();
            Elements.clear();
            Elements.addAll(answer.getElementController().getDefaultSelection());
            applyElementAnswer(answer, true);
        }
    }

    public void setShowTime(boolean show) {
        showTime = show;
    }

    /**
     * getHeight is 0 before the toolbar is laid out, so a dimension chosen by screen size is used
     * instead. Returns 0 when there is no toolbar.
     */
    public int getToolbarHeight() {
        View toolbar = container.findViewById(ViewIds.prompt_toolbar);
        if (toolbar == null) {
            return 0;
        }
        int toolbarHeight = toolbar.getHeight();
        toolbarHeight = toolbarHeight > 0 ? toolbarHeight :
                activity.getResources().getDimensionPixelOffset(
                        ScreenUtils.isSmallScreen(activity) ? DimenRes.prompt_small_panel_toolbar_height :
                                DimenRes.prompt_big_panel_toolbar_height);
        return toolbarHeight;
    }

    public ViewGroup getPromptContainerPanel() {
        return (ViewGroup) container.findViewById(ViewIds.prompt_container_panel);
    }

    /**
     * A negative count shows nothing, while zero is still formatted into the message.
     */
    public static void showSelectSomeMoreMessage(Activity activity, View parent, SafeToast toast, int lack) {
        if (activity == null || lack < 0) {
            return;
        }
        String message = String.format(activity.getString(StringResourceIds.SELECT_SOME_MORE), lack);
        showMessage(activity, parent, toast, message);
    }

    /**
     * Returns true when at least one flag is false. An existing banner always gets the new count,
     * but a new banner is created only when createError is set. Because onItem passes false, edits
     * only update a banner that is already showing. countUnanswered cannot be negative, so the
     * else branch runs exactly when everything is answered and dismisses the banner.
     */
    public boolean validatePrompts(boolean createError) {
        int unanswered = countUnanswered();
        ViewGroup banner = getPromptContainerPanel();
        if (unanswered > 0) {
            String message = String.format(activity.getString(StringResourceIds.FILL_IN_PROMPTS_CORRECTLY), unanswered);
            if (BannerUtils.hasBanner(banner)) {
                BannerUtils.updateBannerMessage(banner, message);
            } else if (createError) {
                BannerUtils.showErrorBannerWithAction(activity, banner, getToolbarHeight(), message, null, null);
            }
            return true;
        } else if (unanswered == 0) {
            BannerUtils.dismissBanner(banner, (BannerUtils.DismissCallback) null);
        }
        return false;
    }

    /**
     * Builds the element search query from the answer's attribute and data sources. When the
     * answer has no project, the project id, server URL and session name stay null; the URL is
     * also null when the project has no server.
     */
    private PagedItems.SearchQuery buildSearchQuery(AnswerControl answer) {
        PagedItems.SearchQuery query = new PagedItems.SearchQuery();
        query.attributeID = answer.getAttribute().getObjectID();
        query.dataSourcesXML = answer.getDataSources();
        Project project = answer.getDocument();
        query.projectID = project != null ? project.getProjectId() : null;
        query.serverBaseUrl = project != null && (project.getServer() != null) ? project.getServer().getProjectBaseUrl(true) : null;
        query.IServerName = project != null ? project.getSessionName() : null;
        return query;
    }

    // ChildClickListener related methods

    // It is a callback of PromptListView, when the item in PromptListView is clicked, this method will be triggered.
    @Override
    public void onChildClick(View view, final int which) {
        // A click on the row that is already selected, with a dialog present, closes the sub panel
        // and clears the selection, but only when the document has more than one entry. Either way
        // nothing else happens. Any other click selects the row and then handles it by item class
        // and type.
        if (promptList.isSelectedView(view) && dialog != null) {
            if (promptDocument.getCount() > 1) {
                dialog.showSubPanel(false, null, true);
                promptList.setItemSelected(null);
            }
            return;
        } else {
            final DataItem dataItem = (DataItem) adapter.getItem(which);
            DataItem.DataItemType dataItemType = dataItem.getType();
            int documentIndex = 0;
            promptList.setItemSelected(view);
            if (dataItem instanceof ValueHolder) {
                if (dataItemType == DataItem.DataItemType.Geolocation) {
                    if (geolocationItem != null) {
                        geolocationItem.showLocating();
                    }
                } else if (dataItemType == DataItem.DataItemType.Switch) {
                    SwitchListItem switchItem = (SwitchListItem) adapter.getItemView(which);
                    switchItem.toggleSwitch();
                }
            }
            // AnswerControl items of any other type stop here. Value holders always continue, but
            // only Calendar value holders open a view below.
            if (dataItemType != DataItem.DataItemType.AttributeElement && dataItemType != DataItem.DataItemType.ElementsInline
                    && dataItemType != DataItem.DataItemType.Calendar && dataItem instanceof AnswerControl
                    && dataItemType != DataItem.DataItemType.Barcode) {
                return;
            }
            // Reports validity under the clicked position, so onItem updates that row's flag.
            AnswerBase.ValueChangeListener valueChangeListener = new AnswerBase.ValueChangeListener() {
                @Override
                public void onValueChanged(Object newValue, boolean isSelected) {
                    onItem(which, isSelected);
                }
            };
            if (dataItemType == DataItem.DataItemType.AttributeElement
                    || (dataItemType == DataItem.DataItemType.Barcode && dataItem instanceof AnswerControl)) {
                showElementPrompt((AnswerControl) dataItem, valueChangeListener);
                // documentIndex acts only as a flag meaning that a detail view was opened, which
                // is what makes the dialog show its sub panel.
                documentIndex = 1;
            }
            if (dataItemType == DataItem.DataItemType.Calendar) {
                if (dataItem instanceof ValueHolder) {
                    showDatePrompt((ValueHolder) dataItem, valueChangeListener);
                    documentIndex = 1;
                }

                if (dataItem instanceof AnswerControl) {
                    showDateRangePrompt((AnswerControl) dataItem, valueChangeListener);
                    documentIndex = 1;
                }
            }
            if (documentIndex != 0 && dialog != null) {
                // Opens the sub panel titled with the prompt's placeholder; the item is cast to
                // AnswerBase here.
                dialog.showSubPanel(true, ((AnswerBase) dataItem).getPlaceholder(), true);
            }
        }
    }

    private AddressType getAddressType(AnswerControl answer) {
        // Mapping between target attribute and geo data type.
        // 0-Country, 1-State, 2-City, 3-Zipcode
        String geometricType = answer.getPropertyValue("GeographicMapping");
        // A value outside 0 to 3 returns null; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if (!isBlank(geometricType)) {
            int type = Integer.valueOf(answer.getPropertyValue("GeographicMapping"));
            if (type == 0) {
                return AddressType.ADDRESS_COUNTRY;
            } else if (type == 1) {
                return AddressType.ADDRESS_STATE;
            } else if (type == 2) {
                return AddressType.ADDRESS_CITY;
            } else if (type == 3) {
                return AddressType.ADDRESS_ZIPCODE;
            }
        }
        return null;
    }

    private void showElementPrompt(final AnswerControl answer, AnswerBase.ValueChangeListener valueChangeListener) {
        // A cached view is reused, and re-added only if it was detached. The listener passed on
        // this call is attached only when the view is first built.
        if (elementViews.containsKey(answer)) {
            View curView = elementViews.get(answer);
            elementListView = (ElementListView) curView;
            if (curView.getParent() == null) {
                showPromptView(curView);
            }

        } else {
            // A new view shares the answer's element controller, so selections made in the list
            // change that controller's items directly.
            elementListView = new ElementListView(activity, answer, answer.getElementController());
            elementListView.setPromptValidationListener(valueChangeListener);

            // For a collapsed controller, barcode lookups add the LookupForm property as the
            // search form. A result intent carrying a non-empty "res" extra is loaded as JSON into
            // the controller. The selection state is then refreshed, the change is marked pending,
            // and the answer is applied with a row redraw.
            if (answer.getElementController().getCollapsed()) {
                // attribute with barcode system type
                elementListView.setBarcodeSearchCriteriaFactory(new PagedItems.QueryProvider() {
                    @Override
                    public PagedItems.SearchQuery getQuery() {
                        PagedItems.SearchQuery query = new PagedItems.SearchQuery();
                        query.attributeID = answer.getAttribute().getObjectID();
                        query.dataSourcesXML = answer.getDataSources();
                        query.searchFormID = answer.getPropertyValue("LookupForm");
                        Project project = answer.getDocument();
                        query.projectID = project != null ? project.getProjectId() : null;
                        query.serverBaseUrl = project != null && (project.getServer() != null) ? project.getServer().getProjectBaseUrl(true) : null;
                        query.IServerName = project != null ? project.getSessionName() : null;
                        return query;
                    }
                });
                elementListView.setIResultHandleDelegate(new IntentHandler() {
                    @Override
                    public void handleIntent(Intent intent) {
                        String strElementData = intent.getStringExtra("res");
                        if (TextUtils.isEmpty(strElementData)) {
                            return;
                        }
                        elementListView.loadElementsFromJson(answer.getElementController(), strElementData, callback);
                        elementListView.updateSelectionState();
                        hasPendingChange = true;
                        applyElementAnswer(answer, true);
                    }
                });
            } else if (answer.getElementController().getGeoSearch() && !isBlank(answer.getPropertyValue("GeographicMapping"))) {
                elementListView.setAddressType(getAddressType(answer));
                answer.getElementController().setGeoQueryProvider(new PagedItems.QueryProvider() {
                    @Override
                    public PagedItems.SearchQuery getQuery() {
                        PagedItems.SearchQuery query = new PagedItems.SearchQuery();
                        query.attributeID = answer.getAttribute().getObjectID();
                        query.dataSourcesXML = answer.getDataSources();
                        query.targetAttributeID = answer.getPropertyValue("LookupForm");
                        Project project = answer.getDocument();
                        query.projectID = project != null ? project.getProjectId() : null;
                        query.serverBaseUrl = project != null && (project.getServer() != null) ? project.getServer().getProjectBaseUrl(true) : null;
                        query.IServerName = project != null ? project.getSessionName() : null;
                        return query;
                    }
                });
            }

            // Ordinary element searches always use the shared query built by buildSearchQuery.
            elementListView.setElementSearchCriteriaFactory(new PagedItems.QueryProvider() {
                @Override
                public PagedItems.SearchQuery getQuery() {
                    return buildSearchQuery(answer);
                }
            });

            // Clearing empties both the answer and the controller; finishing a load restores the
            // defaults; choosing an item toggles it. Each event then refreshes the dialog's reset
            // button.
            elementListView.setOnElementSelectionListener(new ItemList.ItemListener<Element2>() {
                @Override
                public void onClearSelection() {
                    clearElementAnswer(answer);
                    if (dialog != null) dialog.updateResetButton();
                }

                @Override
                public void onLoadFinished() {
                    resetElementAnswer(answer);
                    if (dialog != null) dialog.updateResetButton();
                }

                @Override
                public void onItemChosen(Element2 element, int index, boolean isSelected) {
                    toggleElementSelection(answer, element, index, isSelected);
                    if (dialog != null) dialog.updateResetButton();
                }
            });
            elementViews.put(answer, elementListView);
            showPromptView(elementListView);
        }
    }

    private void showDatePrompt(ValueHolder<?> item, AnswerBase.ValueChangeListener valueChangeListener) {
        if (item == null) {
            return;
        }
        // A missing or zero ShowTime value opens a date-only calendar, and any other number opens
        // the date-time picker. Only the picker receives the validation listener. A non-numeric
        // value makes parseInt throw.
        String showTime = item.getPropertyValue("ShowTime");
        if (showTime == null || Integer.parseInt(showTime) == 0)
            showDatePromptSingle(item);
        else
            showDateTimePrompt(item, valueChangeListener);
    }

    public void onPromptChanged(View view) {
        if (promptList != null) {
            promptList.setItemSelected(view);
        }
    }

    // implementation of Listener to save the validation state
    @Override
    public void onItem(int docIndex, boolean isValid) {
        // An index outside the flag list, such as -1 for an item that is not visible, changes no
        // flag, but the banner is still revalidated.
        if (answeredFlags != null) {
            if (docIndex >= 0 && docIndex < answeredFlags.size())
                answeredFlags.set(docIndex, isValid);
        }
        validatePrompts(false);
    }

    private void showPromptView(View view) {
        if (view == null) {
            return;
        }
        // In a dialog the sub panel is cleared and refilled only when the view is not already its
        // child, so reopening the same view keeps it in place.
        if (dialog != null) {
            ViewGroup subPanel = (ViewGroup) dialog.getContentView().findViewById(ViewIds.prompt_sub_panel);
            if (view.getParent() != subPanel) {
                subPanel.removeAllViews();
                subPanel.addView(view);
            }
            if (view instanceof ElementListView) {
                ((ElementListView) view).hidePromptPanel();
            }
            return;
        }
        ViewGroup promptContainer = null;
        boolean clearDetail = false;
        // Without a dialog there are three targets. On tablets the tablet container is emptied
        // first. In single-prompt mode, every child after the first is removed. Otherwise the view
        // is appended to the content container. For example, a single-prompt container holding
        // three children drops indices 2 and 1, then gains the view, leaving two.
        if (isTablet) {
            promptContainer = (ViewGroup) activity.findViewById(ViewIds.prompt_container_tablet);
            promptContainer.removeAllViews();
        } else if (singlePromptItem != null) {
            promptContainer = (ViewGroup) activity.findViewById(ViewIds.single_prompt_fragment_container);
            clearDetail = true;
        } else {
            promptContainer = (ViewGroup) activity.findViewById(ViewIds.content_container);
            incrementCounter();
        }

        if (clearDetail && promptContainer.getChildCount() > 1) {
            // Keep only the first child of the container.
            while (promptContainer.getChildCount() > 1) {
                promptContainer.removeViewAt(promptContainer.getChildCount() - 1);
            }
        }
        promptContainer.addView(view);
    }

    /**
     * Counts false flags; answeredFlags must have been created by populatePrompts.
     */
    public int countUnanswered() {
        int unanswered = 0;
        for (int i = 0; i < answeredFlags.size(); i++) {
            if (!answeredFlags.get(i)) {
                unanswered++;
            }
        }
        return unanswered;
    }

    /**
     * Redraws the prompt's row at its visible index, which is -1 when the prompt is hidden or
     * unknown. When select is true and the prompt is visible, a detail view may also open. Inline
     * elements never open one. Attribute-element and barcode prompts open the element list.
     * Calendar prompts open the range calendar only for AnswerControl.
     */
    public void updatePrompt(AnswerBase prompt, boolean select) {
        int index = -1;
        if (adapter != null) {
            index = adapter.indexOfItem(prompt);
            adapter.refreshItemView(index, showTime);
        }
        // The index is copied into a final local so the listener reports validity under this
        // prompt's row.
        final int out = index;
        AnswerBase.ValueChangeListener valueChangeListener = new AnswerBase.ValueChangeListener() {
            @Override
            public void onValueChanged(Object newValue, boolean isSelected) {
                onItem(out, isSelected);
            }
        };
        if (index >= 0 && select) {
            if (((DataItem) prompt).getType() == DataItem.DataItemType.ElementsInline) {
                return;
            }
            boolean pendingChange = ((DataItem) prompt).getType() == DataItem.DataItemType.AttributeElement
                    || ((DataItem) prompt).getType() == DataItem.DataItemType.Barcode;
            if (pendingChange) {
                showElementPrompt((AnswerControl) prompt, valueChangeListener);
            } else if (((DataItem) prompt).getType() == DataItem.DataItemType.Calendar) {
                if (prompt instanceof AnswerControl) {
                    showDateRangePrompt((AnswerControl) prompt, valueChangeListener);
                }
                return;
            }
        }
    }

    public static void showToast(Activity activity, String message) {
        if (MstrApplication.getInstance() != null && !MstrApplication.getInstance().isTablet() && message != null) {
            message.length();
        }
    }

    /**
     * Validates the element controller's items when there is a controller, and the answer's own
     * answers otherwise. Returns true only for a missing required answer or too few answers while
     * a parent view exists; the message is then posted to that parent. The shown minimum is at
     * least 1, so a result start of 0 reads as 1.
     */
    public static boolean showMinimumSelectionMessage(AnswerBase prompt, final Activity activity, final View parent,
                                                      final SafeToast toast) {
        if (prompt == null || !(prompt instanceof AnswerControl)) {
            return false;
        }
        final AnswerControl answerControl = (AnswerControl) prompt;
        ItemList filteredItem = answerControl.getElementController();
        final AnswerBase.ValidationResult result = answerControl.validate(filteredItem != null ? filteredItem.getItems() : answerControl.getAnswers());
        if (!result.valid) {
            AnswerBase.AnswerCountError error = result.error;
            if ((error == AnswerBase.AnswerCountError.EnumNoAnswerInRequired || error == AnswerBase.AnswerCountError.EnumAnswerTooFew)
                    && parent != null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        int min = Math.max(1, result.start);
                        message = String.format(activity.getString(StringResourceIds.SELECT_SOME_AT_LEAST), min);
                        showMessage(activity, parent, toast, message);
                    }
                });
                return true;
            }
        }
        return false;
    }

    public static void showCanAddSomeAtMostMessage(Activity activity, View parent, SafeToast toast, int overflow) {
        // Negative overflow shows nothing; the count is formatted into the resource string.
        if (activity == null || overflow < 0) {
            return;
        }
        String message = String.format(activity.getString(StringResourceIds.CAN_ADD_SOME_AT_MOST), overflow);
        showMessage(activity, parent, toast, message);
    }

    /**
     * Cancels the toast the caller passes in, then shows a new one at the top. The parent cancels
     * the new toast after 3000 ms, so it lasts at most three seconds despite LENGTH_LONG. The
     * caller's reference is not replaced by the new toast.
     */
    public static void showMessage(Activity activity, View parent, SafeToast previous, String text) {
        if (parent != null && text != null && text.length() > 0) {
            if (previous != null) {
                previous.cancel();
            }
            final SafeToast toast = SafeToast.makeText(activity, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, ScreenUtils.getToastYOffset(activity));
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 3000);
            toast.show();
        }
    }

    /**
     * Runs one paged query for the answer and hands the block to its element controller. The row
     * is redrawn only while the container is attached, and only for inline rows or the currently
     * selected item. update becomes updatePrompt's select flag. Errors are ignored.
     */
    private void loadElementsAsync(final AnswerControl answer, boolean loadMore, final boolean update) {
        PagedItems pagedItems = new PagedItems(25, 20);
        pagedItems.setQuery(buildSearchQuery(answer));
        PagedItems.ResultCallback listener = new PagedItems.ResultCallback() {
            @Override
            public void onBlockLoaded(PagedItems results) {
                answer.getElementController().setPagedResults(results);
                boolean inline = ((DataItem) answer).getType() == DataItem.DataItemType.ElementsInline;
                DataItem selectedItem = adapter.getSelectedItem();
                if (isAttached && (inline || selectedItem == answer)) {
                    updatePrompt(answer, update);
                }
            }

            @Override
            public void onError(String message) {

            }
        };
        // loadMore asks the pager for its next block; otherwise a fresh search is started.
        if (loadMore) {
            pagedItems.loadMore(MstrApplication.getInstance(), listener);
        } else {
            pagedItems.startSearch(MstrApplication.getInstance(), listener);
        }
    }

    /**
     * Copies the controller's items into the answer only when the controller is a
     * SearchController. updatePrompt false, as the range slider uses it, skips the row redraw and
     * only refreshes the reset button.
     */
    private void applyElementAnswer(AnswerControl answer, boolean updatePrompt) {
        ItemList valueController = ((DataItem) answer).getController();
        if (valueController instanceof SearchController) {
            answer.setItems(((SearchController) valueController).getItems());
        }
        if (updatePrompt) {
            adapter.refreshPrompt(answer);
        }
        if (dialog != null) {
            dialog.updateResetButton();
        }
    }

    /**
     * Shared by the date, date-time, text input and geolocation callbacks. The null check sees the
     * value from before the controller's value is copied in on the next step, and only warns for
     * visible prompts. The answer is marked pending either way.
     */
    private void applyDateAnswer(ValueHolder prompt, boolean updatePrompt) {
        if (prompt.getValue() == null) {
            if (prompt.isVisible()) {
                SafeToast.makeText(activity, StringResourceIds.ANSWER_REQUIRED, Toast.LENGTH_SHORT).show();
            }
        }

        hasPendingChange = true;
        prompt.setValue(prompt.getTextValueController().getValue());
        if (adapter != null) {
            int index = adapter.indexOfItem(prompt);
            DataItem item = (DataItem) prompt;
            // Text box and barcode rows are unfocused instead of redrawn; every other type is
            // redrawn through refreshPrompt.
            if (item.getType() == DataItem.DataItemType.TextBox || item.getType() == DataItem.DataItemType.Barcode) {
                DynamicTextBoxView page = (DynamicTextBoxView) adapter.getItemView(index);
                page.focusEditText(false, activity);
            } else {
                adapter.refreshPrompt(prompt);
            }
        }
        if (dialog != null) {
            dialog.updateResetButton();
        }
    }

    public void clearAnswer(AnswerBase answer) {
        DataItem.DataItemType type = ((DataItem) answer).getType();
        // Attribute elements reset their cached list panel.
        if (type == DataItem.DataItemType.AttributeElement) {
            ElementListView listView = (ElementListView) elementViews.get(answer);
            if (listView != null) {
                listView.resetPromptPanel();
            }
        } else if (type == DataItem.DataItemType.Calendar) {
            // For calendars, ShowTime decides which cached view type exists. A value holder with
            // ShowTime has a DateTimePromptView; answer controls and date-only holders have a
            // DatePromptView, which is why each cast below matches. The row is redrawn at the end
            // without opening anything.
            boolean showTime = false;
            String attribute = answer.getPropertyValue("ShowTime");
            if (attribute != null && Integer.parseInt(attribute) != 0) {
                showTime = true;
            }

            if (answer instanceof ValueHolder && showTime) {
                dateViews.get(answer);
                DateTimePromptView dateTimePicker = (DateTimePromptView) dateViews.get(answer);
                if (dateTimePicker != null) {
                    dateTimePicker.resetPicker();
                }
            }

            if (answer instanceof AnswerControl || !showTime) {
                DatePromptView multiSelectionCalendar = (DatePromptView) dateViews.get(answer);
                if (multiSelectionCalendar != null) {
                    multiSelectionCalendar.resetCalendarView();
                }
            }
        }
        updatePrompt(answer, false);
    }

    private void showDateRangePrompt(final AnswerControl prompt, AnswerBase.ValueChangeListener valueChangeListener) {
        if (prompt == null) {
            return;
        }
        // Min and max come from the localized properties parsed as plain dates. A cached view that
        // is still attached returns early, keeping its current range and selection.
        DateTimeParser parser = getDateParser(prompt, activity);
        final long minDate = parser.parseMillis(prompt.getPropertyValue("LocalizedMinDate"), DateTimeParser.InputType.INPUT_DATE);
        final long maxDate = parser.parseMillis(prompt.getPropertyValue("LocalizedMaxDate"), DateTimeParser.InputType.INPUT_DATE);

        DatePromptView datePromptView = null;
        if (dateViews.containsKey(prompt)) {
            datePromptView = (DatePromptView) dateViews.get(prompt);
            if (datePromptView.getParent() != null) {
                return;
            }
        } else {
            // Multiple dates can be picked only when the prompt allows more than one answer.
            // Picked dates are written to the controller only when it is a StringValueController,
            // which marks the change pending and redraws the row.
            datePromptView = new DatePromptView(activity, prompt.getMaxAnswerCount() > 1, prompt);
            datePromptView.setPromptValidationListener(valueChangeListener);
            dateViews.put(prompt, datePromptView);
            datePromptView.setOnDateSelectCallback(new DatePromptView.OnDateSelectListener() {
                @Override
                public void onDatesSelected(SortedSet<String> dates, org.apache.commons.lang3.time.FastDateFormat formatter) {
                    if (((DataItem) prompt).getController() instanceof StringValueController) {
                        ((StringValueController) ((DataItem) prompt).getController()).setItems(dates);
                        hasPendingChange = true;
                        if (dialog != null) {
                            dialog.updateResetButton();
                        }
                        if (adapter != null) {
                            adapter.refreshPrompt(prompt);
                        }
                    }
                }
            });
        }
        // On every open, the output pattern, range and selected dates are reapplied from the
        // current locale formats and controller values.
        datePromptView.setOutputPattern(parser.getDatePattern());
        datePromptView.setRange(minDate, maxDate, DateTimeParser.INVALID_TIME);
        if (((DataItem) prompt).getController() instanceof StringValueController) {
            List<String> values = ((StringValueController) ((DataItem) prompt).getController()).getItems();
            List<Long> selected = parseDateStringList(values, parser);
            if (selected != null) {
                datePromptView.setSelectDatesInMillis(selected);
            }
        }
        showPromptView(datePromptView);
    }

    private void showDatePromptSingle(final ValueHolder<?> prompt) {
        DateTimeParser parser = getDateParser(prompt, activity);

        DatePromptView datePromptView = null;
        if (dateViews.containsKey(prompt)) {
            datePromptView = (DatePromptView) dateViews.get(prompt);
            if (datePromptView.getParent() != null) {
                return;
            }
        } else {
            datePromptView = new DatePromptView(activity, false, prompt);
            datePromptView.setOnDateSelectCallback(new DatePromptView.OnDateSelectListener() {
                @Override
                public void onDatesSelected(SortedSet<String> dates, org.apache.commons.lang3.time.FastDateFormat formatter) {
                    // The set is sorted, so the first element becomes the value; an empty or null
                    // set clears it. The answer is then applied with a row redraw.
                    if (dates != null && dates.size() > 0) {
                        String newValue = dates.iterator().next();
                        prompt.getTextValueController().setValue(newValue);
                    } else {
                        prompt.getTextValueController().setValue(null);
                    }
                    applyDateAnswer(prompt, true);
                }
            });
            dateViews.put(prompt, datePromptView);
        }
        datePromptView.setOutputPattern(parser.getDatePattern());
        // applySelectedValue false passes INVALID_TIME as the selected value to the range.
        applyDateTimeLimits(datePromptView, prompt, false);
        // A blank value leaves the calendar without a preselected date.
        if (!isBlank(prompt.getTextValueController().getValue())) {
            List<Long> dataList = parseDateList(prompt.getTextValueController().getValue(), parser);
            if (dataList != null) {
                datePromptView.setSelectDatesInMillis(dataList);
            }
        }
        showPromptView(datePromptView);
    }

    private void showDateTimePrompt(final ValueHolder<?> prompt, AnswerBase.ValueChangeListener valueChangeListener) {
        DateTimeParser parser = getDateParser(prompt, activity);

        DateTimePromptView dateTimePicker = null;
        // A cached picker gets the new validation listener before the attached check, so the
        // listener is replaced even when nothing else changes.
        if (dateViews.containsKey(prompt)) {
            dateTimePicker = (DateTimePromptView) dateViews.get(prompt);
            dateTimePicker.setPromptValidationListener(valueChangeListener);
            if (dateTimePicker.getParent() != null) {
                return;
            }
        } else {
            dateTimePicker = new DateTimePromptView(activity, prompt);
            dateTimePicker.setPromptValidationListener(valueChangeListener);
            dateTimePicker.setOnDateTimeSelectCallBack(new DateTimePromptView.OnDateTimeSelectCallBack() {
                @Override
                public void onDateTimeSelected(String dateTime) {
                    prompt.getTextValueController().setValue(dateTime);
                    applyDateAnswer(prompt, true);
                }
            });
            dateViews.put(prompt, dateTimePicker);
        }
        dateTimePicker.setDateFormats(parser.getDatePattern(),
                parser.getTimePattern(),
                parser.getDateTimePattern());
        // The raw min and max strings are handed to the picker; the parsed limits and the parsed
        // current value are applied next.
        dateTimePicker.setLimits(prompt.getMin(), prompt.getMax());
        applyDateTimeLimits(dateTimePicker, prompt, true);
        // The stored value is parsed as a date-time and preselected; a blank value skips this.
        if (!isBlank(prompt.getTextValueController().getValue())) {
            long millis = parser.parseMillis(prompt.getTextValueController().getValue(), DateTimeParser.InputType.INPUT_DATE_TIME);
            dateTimePicker.setSelectTime(millis);
        }
        showPromptView(dateTimePicker);
    }

    private void applyDateTimeLimits(com.ralrerix.android.ui.view.prompt.BaseCalendarView view,
                                     ValueHolder holder,
                                     boolean applySelectedValue) {
        // Min and max are parsed as date-times. The third argument is either the holder's value,
        // which must be a String, parsed the same way, or INVALID_TIME when no selected value is
        // wanted.
        DateTimeParser parser = getDateParser(holder, activity);
        view.setRange(parser.parseMillis(holder.getMin(), DateTimeParser.InputType.INPUT_DATE_TIME),
                parser.parseMillis(holder.getMax(), DateTimeParser.InputType.INPUT_DATE_TIME),
                applySelectedValue ? parser.parseMillis((String) holder.getValue(), DateTimeParser.InputType.INPUT_DATE_TIME)
                        : DateTimeParser.INVALID_TIME);
    }

    /**
     * The whole string is parsed as a single date-time, not split, so the list holds one entry or
     * is empty when parsing fails. Null input returns null.
     */
    private List<Long> parseDateList(String commaDelimited, DateTimeParser parser) {
        if (commaDelimited == null || parser == null) {
            return null;
        }
        List<Long> results = new ArrayList<>();
        long millis = parser.parseMillis(commaDelimited, DateTimeParser.InputType.INPUT_DATE_TIME);
        if (millis != DateTimeParser.INVALID_TIME) {
            results.add(millis);
        }
        return results;
    }

    /**
     * Each string is parsed as a date only; unparseable entries are skipped, so the result can be
     * shorter than the input.
     */
    private List<Long> parseDateStringList(List<String> csv, DateTimeParser parser) {
        if (csv == null || parser == null) {
            return null;
        }
        List<Long> results = new ArrayList<>();
        for (String date : csv) {
            long millis = parser.parseMillis(date, DateTimeParser.InputType.INPUT_DATE);
            if (millis != DateTimeParser.INVALID_TIME) {
                results.add(millis);
            }
        }
        return results;
    }

    /**
     * Only null and the empty string count as blank; whitespace does not.
     */
    private boolean isBlank(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * selected true removes the element from the controller's list, and false adds it without a
     * duplicate check, so adding twice stores it twice. The same list object is then passed to the
     * answer, the change marked pending, and the row redrawn.
     */
    private void toggleElementSelection(AnswerControl answer, Element2 element, int index, boolean selected) {
        if (answer == null || answer.getElementController() == null) {
            return;
        }

        if (element == null) {
            return;
        }
        List<Element2> selection = answer.getElementController().getItems();
        if (selected) {
            selection.remove(element);
        } else {
            selection.add(element);
        }
        answer.setItems(selection);
        hasPendingChange = true;
        adapter.refreshPrompt(answer);
    }

    /**
     * The answer and the controller receive the same new list instance, so afterwards they share
     * one selection list.
     */
    private void clearElementAnswer(AnswerControl answer) {
        if (answer == null) {
            return;
        }
        ArrayList<Element2> selection = new ArrayList<>();
        answer.setItems(selection);
        ItemList listItem = answer.getElementController();
        if (listItem != null) {
            listItem.setItems(selection);
        }
        updatePrompt(answer, false);
    }

    /**
     * Loads the answer's locale into the shared LocaleFormatConfig singleton before reading its
     * formats, so each call changes what later callers of that singleton see.
     */
    private DateTimeParser getDateParser(AnswerBase answer, Context context) {
        LocaleFormatConfig formatter = LocaleFormatConfig.getInstance();
        formatter.loadFormats(answer.getLocaleId(), context);
        return formatter.getDateTimeFormats();
    }

    /**
     * Lays out the search text view in one or two lines, depending on the width left beside the switch
     * and the "view selected" text.
     */
    public static void layoutSelectedText(Context context,
                                          int totalWidth,
                                          int layoutPadding,
                                          TextView searchTextView,
                                          Switch barcodeReader,
                                          int layoutMargin) {
        // Any missing input or a non-positive width leaves the layout unchanged.
        if (context == null || totalWidth <= 0 || searchTextView == null || barcodeReader == null) {
            return;
        }

        // A throwaway TextView at the single-line size is used to measure the "view selected"
        // label width.
        TextView showSelected = new TextView(context);
        showSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenRes.ae_prompt_view_selected_text_single_line_text_size));
        showSelected.setText(context.getResources().getString(StringResourceIds.VIEW_SELECTED));
        int showSelectedTextWidth = measureTextWidth(context, showSelected);

        int minPaddingBetweenSearchAreaAndViewSelected = (int) context.getResources()
                .getDimension(DimenRes.ae_prompt_min_padding_between_un_expand_search_area_and_view_selected_text);
        int switchWidth = measureSwitchWidth(context, barcodeReader);

        // Width left for the search area is the total minus the margin on both sides, the padding,
        // the switch and the label. For example, a total of 500 with margin 16, padding 20, switch
        // 150 and label 320 leaves 448 − 150 − 320 = −22.
        int availableWidth = totalWidth - layoutMargin * 2 - layoutPadding;
        int expectedAvailableWidthForSearchArea = availableWidth - switchWidth - showSelectedTextWidth;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchTextView.getLayoutParams();

        // With a minimum gap of 24, the −22 example takes the two-line branch, and the width
        // becomes 448 − 24 − 150 = 274. The line-count checks keep each layout from being
        // reapplied once it is already in place.
        if (expectedAvailableWidthForSearchArea < minPaddingBetweenSearchAreaAndViewSelected &&
                searchTextView.getLineCount() != 2) {
            // Not enough room on one line: use two lines with a fixed width
            params.width = availableWidth - minPaddingBetweenSearchAreaAndViewSelected - switchWidth;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            searchTextView.setLayoutParams(params);
            searchTextView.setSingleLine(false);
            searchTextView.setLines(2);
            searchTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            searchTextView.setEllipsize(TextUtils.TruncateAt.END);
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(DimenRes.ae_prompt_view_selected_text_two_line_text_size));
        } else if (expectedAvailableWidthForSearchArea >= minPaddingBetweenSearchAreaAndViewSelected &&
                searchTextView.getLineCount() != 1) {
            // The searchTextView should has the width = WRAP_CONTENT, and only one line
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            searchTextView.setLayoutParams(params);

            searchTextView.setLines(1);
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(DimenRes.ae_prompt_view_selected_text_single_line_text_size));
            searchTextView.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * The result is the switch's measured width plus a spacing dimension; the measured width is 0
     * until the switch has been measured.
     */
    private static int measureSwitchWidth(Context context, Switch barcodeReader) {
        TextView viewSelected = new TextView(context);
        viewSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(DimenRes.ae_prompt_view_selected_text_single_line_text_size));
        viewSelected.setText(context.getResources().getString(StringResourceIds.VIEW_SELECTED));

        return (int) (context.getResources().getDimension(DimenRes.ae_prompt_space_between_switch_text_and_switch_button)
                + barcodeReader.getMeasuredWidth());
    }

    /**
     * Measures the glyph bounds of the "view selected" resource string at the view's text size and
     * typeface, not the view's current text.
     */
    private static int measureTextWidth(Context context, TextView viewSelected) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(viewSelected.getTextSize());
        paint.setTypeface(viewSelected.getTypeface());
        Rect bounds = new Rect();
        String text = context.getResources().getString(StringResourceIds.VIEW_SELECTED);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public void setElementListExpanded(boolean expanded) {
        if (elementListView != null) {
            elementListView.setPromptExpanded(expanded);
        }
    }

    public static String buildLabel(Activity activity, String args) {
        return null;
    }

    /**
     * A data source adapter of a collection of prompt questions.
     */
    private class PromptAdapter extends DynamicListController {
        /**
         * Raw data-source index of the first geolocation value holder, recomputed by each
         * getItemCount call.
         */
        private Integer firstGeolocationIndex = null;
        /**
         * Raw index of a later geolocation value holder. That item is hidden from the list and
         * served by the first one's view. For example, raw items [Text, Geo, Geo, Calendar] give 1
         * and 2 here, so the visible positions are Text 0, Geo 1, Calendar 2.
         */
        private Integer geolocationIndex = null;

        public PromptAdapter(Activity activity, DataSource dataSource) {
            super(activity, dataSource);
        }

        /**
         * Maps a visible position to its raw item by skipping invisible items and the hidden
         * geolocation entry. It relies on geolocationIndex from the last getItemCount and returns
         * null past the end.
         */
        @Override
        public Object getItem(int position) {
            int docIndex = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem item = (DataItem) super.getItem(i);
                if (isVisibleItem(item)) {
                    if (geolocationIndex != null && i == geolocationIndex) {
                        continue;
                    }
                    if (docIndex == position) {
                        return item;
                    }
                    docIndex++;
                }
            }
            return null;
        }

        /**
         * Range sliders on answer controls mark the change pending and copy the items without a
         * row redraw. Input views report edits through applyDateAnswer; position is resolved again
         * through getItem when the callback fires.
         */
        @Override
        public DynamicListItemView getItemView(final int position) {
            final DynamicListItemView view = super.getItemView(position);
            if (view instanceof RangeSliderItemView) {
                final RangeSliderItemView rangeSliderView = (RangeSliderItemView) view;
                DataItem item = (DataItem) getItem(position);
                if (item instanceof AnswerControl) {
                    rangeSliderView.setOnSelectionChangeListener(new ItemList.ItemListener<Element2>() {
                        @Override
                        public void onClearSelection() {

                        }

                        @Override
                        public void onLoadFinished() {

                        }

                        @Override
                        public void onItemChosen(Element2 element, int index, boolean isSelected) {
                            hasPendingChange = true;
                            applyElementAnswer((AnswerControl) getItem(position), false);
                        }
                    });
                }
            }
            if (view instanceof DynamicListInputView) {
                boolean isGeoView = view instanceof DynamicListGeoView;
                if (isGeoView) {
                    geolocationItem = (DynamicListGeoView) view;
                }
                // When a hidden geolocation entry exists, the geo view is bound to that hidden
                // item, and each edit is applied to both the visible and the hidden holder.
                if (isGeoView && geolocationItem != null && geolocationIndex != null) {
                    // The hidden geolocation item is served by the same view.
                    DataItem hiddenItem = (DataItem) super.getItem(geolocationIndex);
                    geolocationItem.setDataItem(hiddenItem);
                    geolocationItem.setOnValueInputChangedListener(new TextValueController.ValueCallback2<String>() {
                        @Override
                        public void accept(String value) {
                            applyDateAnswer((ValueHolder) getItem(position), false);
                            applyDateAnswer((ValueHolder) PromptAdapter.super.getItem(geolocationIndex), false);
                        }
                    });
                } else {
                    DynamicListInputView inputView = (DynamicListInputView) view;
                    inputView.setOnValueInputChangedListener(new TextValueController.ValueCallback2<String>() {
                        @Override
                        public void accept(String value) {
                            applyDateAnswer((ValueHolder) getItem(position), false);
                        }
                    });

                }
            }
            return view;
        }

        /**
         * Besides counting, this resets and recomputes both geolocation indices and sets
         * singlePromptItem. Callers such as getItem and indexOfItem therefore depend on it having
         * run.
         */
        @Override
        public int getItemCount() {
            firstGeolocationIndex = null;
            geolocationIndex = null;
            int docSize = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem item = (DataItem) super.getItem(i);
                if (item instanceof ValueHolder && item.getType() == DataItem.DataItemType.Geolocation) {
                    geolocationIndex = firstGeolocationIndex != null ? i : null;
                    firstGeolocationIndex = firstGeolocationIndex != null ? firstGeolocationIndex : i;
                }
                if (isVisibleItem(item)) {
                    if (geolocationIndex != null && i == geolocationIndex) {
                        continue;
                    }
                    // Every visible item overwrites this field, and the value is kept only when
                    // exactly one item was counted.
                    singlePromptItem = item;
                    docSize++;
                }
            }
            if (docSize != 1) {
                singlePromptItem = null;
            }
            return docSize;
        }

        /**
         * && binds before ||, so Unsupported items are hidden and Geolocation items are visible
         * only as ValueHolders.
         */
        public boolean isVisibleItem(DataItem item) {
            DataItem.DataItemType type = item.getType();
            return type != DataItem.DataItemType.Unsupported && type != DataItem.DataItemType.Geolocation
                    || type == DataItem.DataItemType.Geolocation && item instanceof ValueHolder;
        }

        /**
         * Compares by identity and returns the visible position, or -1 when the prompt is hidden
         * or not in the source.
         */
        public int indexOfItem(Object prompt) {
            int docIndex = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem item = (DataItem) super.getItem(i);
                if (isVisibleItem(item)) {
                    if (geolocationIndex != null && i == geolocationIndex) {
                        continue;
                    }
                    if (item == prompt) {
                        return docIndex;
                    }
                    docIndex++;
                }
            }
            return -1;
        }

        /**
         * Activates the prompt's visible index, which can be -1 for a hidden prompt; a null prompt
         * does nothing.
         */
        public void refreshPrompt(AnswerBase prompt) {
            if (prompt == null) {
                return;
            }
            activateItem(indexOfItem(prompt));
        }
    }

    /**
     * In this class only onPromptResult is invoked, from the apply button, and its return value is
     * ignored. The callback is also handed to element JSON loading.
     */
    public interface PromptPanelCallback {
        public void onPromptsDone();

        public void onPromptError(String isRetry);

        public boolean onPromptResult(boolean updatedValues);
    }
}
