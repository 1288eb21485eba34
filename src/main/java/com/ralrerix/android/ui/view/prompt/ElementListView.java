package com.ralrerix.android.ui.view.prompt;

import com.ralrerix.android.utils.toast.SafeToast;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.DossierBarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.adapter.SearchListAdapter;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.controller.LocationController;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.SearchController;
import com.ralrerix.android.ui.view.BaseTabLayout;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.TabStrip;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is a view that it shows a list of elements/attributes and allows to select.
 * It provides built-in functionalities to:
 * a. search elements within a list.
 * b. scan barcode.
 * c. get geolocation.
 * <p/>
 * It uses {@link com.ralrerix.android.ui.view.PromptPanelManager} to show its messages.
 */
public class ElementListView extends FrameLayout
        implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        ViewPager.OnPageChangeListener {

    /**
     * A view pager that ignores touch events while touch is blocked.
     */
    public static class SimpleViewPager extends ViewPager {

        /**
         * While true, the pager neither intercepts nor handles touches, so swipes cannot change
         * the page. Child views still receive their events.
         */
        private boolean touchBlocked = false;

        public SimpleViewPager(Context context) {
            super(context);
        }

        public SimpleViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent arg0) {
            return touchBlocked ? false : super.onInterceptTouchEvent(arg0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent arg0) {
            return touchBlocked ? false : super.onTouchEvent(arg0);
        }
    }

    /**
     * A tab layout whose tabs share the width of the tab strip equally.
     */
    public static class UniformItemTabLayout extends BaseTabLayout {

        public UniformItemTabLayout(Context context) {
            super(context);
        }

        public UniformItemTabLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public UniformItemTabLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void layoutTabItems() {
            // Runs the base layout first so the tab layout params exist before they are overridden
            // below.
            super.layoutTabItems();
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View child = tabStrip.getChildAt(i);
                // Tab strip children must carry LinearLayout params, or this cast throws
                // ClassCastException.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                lp.width = 0;
                // Zero width plus equal weights splits the strip evenly. For example, 4 tabs get a
                // weight of 0.25 each.
                lp.weight = (float) 1 / (float) tabStrip.getChildCount();
                child.setLayoutParams(lp);
            }
        }

        public TabStrip getTabStrip() {
            return tabStrip;
        }
    }

    // UI
    private PromptPanel promptPanel;
    private SimpleViewPager viewPager;
    private View scannerButton;
    private GeoIconFontView geoIconView;

    // data source
    private AnswerBase prompt;
    private Activity activity;
    private boolean attached = true;
    private String titleText;

    private ScreenUtils.CountdownTimer countdownTimer;

    private SearchController elementListController;

    // The page index at which the focus view requests focus.
    private static int focusIndex = 0;
    private LocationController.GeocodeTask.AddressType addressType;
    private IntentHandler resultHandleDelegate;

    // Callback
    private ItemList.ItemListener<Element2> onElementSelectionListener;
    private PagedItems.QueryProvider elementSearchCriteriaFactory;
    private PagedItems.QueryProvider geoSearchCriteriaFactory;
    private PagedItems.QueryProvider barcodeSearchCriteriaFactory;

    private View focusView;
    private AnswerBase.ValueChangeListener promptValidationListener;
    private LinearLayout geoContainer;

    public ElementListView(Activity activity, AnswerBase prompt, SearchController elementListController) {
        super(activity);
        new Handler();
        // On non-tablet layouts the constructor stops here. No fields are set, no listeners are
        // registered and no panel is added.
        if (!ScreenUtils.isTabletLayout(activity)) {
            return;
        }
        this.activity = activity;
        setPrompt(prompt);
        setElementListController(elementListController);
        if (elementListController != null) {
            // At this point elementSearchCriteriaFactory is still null.
            // setElementSearchCriteriaFactory passes the real provider to the controller later.
            elementListController.setTextQueryProvider(elementSearchCriteriaFactory);
            // These callbacks read promptPanel, which createPromptPanel assigns only at the end of
            // the constructor.
            elementListController.setResultListener(new PagedItems.ResultCallback() {

                @Override
                public void onError(String errorMessage) {

                    promptPanel.onLoadFailed(errorMessage);
                    if (activity instanceof PromptPanelManager.PromptPanelCallback) {
                        ((PromptPanelManager.PromptPanelCallback) activity).onPromptError(errorMessage);
                    }
                }

                @Override
                public void onBlockLoaded(PagedItems blockData) {
                    promptPanel.showElementList();
                }
            });
        }
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The async callbacks in searchElements check this flag and drop results while the
                // view is detached.
                attached = true;
                // When the minimum selection message is shown, the prompt is reported as not yet
                // valid.
                if (PromptPanelManager
                        .showMinimumSelectionMessage(prompt, activity, ElementListView.this, null)) {
                    notifyPromptValidation(false);
                }

                // Only creates the timer. restartCountdown starts it after an item click.
                createCountdown();

                titleText = PromptPanelManager.buildLabel(activity, getActionBarTitle());
                // Auto search runs on every attach, so its conditions keep an already loaded list
                // from reloading.
                if (shouldAutoSearch()) {
                    searchElements();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                attached = false;
                pauseCountdown();
                resetGeoView();
                PromptPanelManager.showToast(activity, titleText);
                if (focusView != null) {
                    focusView.clearFocus();
                }
                if (promptPanel != null) {
                    elementListController.getPagedResults();
                }
            }
        });

        createPromptPanel();
    }

    /**
     * Gets the current answer count for this prompt.
     *
     * @return the number of answers selected for this prompt.
     */
    private int getCurrentAnswerCount() {
        int cnt = 0;

        // The controller's selection takes precedence. The prompt's answers are counted only when
        // there is no controller, and the result is 0 when there is neither.
        if (elementListController != null) {
            SearchController result = elementListController;

            cnt = result.getItems().size();
            return cnt;
        }

        if (prompt != null && prompt instanceof AnswerControl) {
            // otherwise use the value of the selected elements.
            AnswerControl answers = (AnswerControl) prompt;
            cnt = answers.getAnswers().size();
        }

        return cnt;
    }

    /**
     * Gets a reference to the geo view.
     *
     * @return a reference to the geo view
     */
    private LocationController.LocationView getGeoView() {
        return geoIconView;
    }

    /**
     * Gets a reference to the geo view's controller.
     *
     * @return a reference to the geo view's controller
     */
    private LocationController getGeoViewController() {
        return geoIconView.getGeoViewController();
    }

    /**
     * Gets whether this list view has more results by checking search query ended or not.
     */
    private boolean isSearchActive() {
        SearchController result = elementListController;
        // Returns the controller's isSearchPending, and false when there is no controller.
        return (result != null ? result.isSearchPending() : false);
    }

    /**
     * Gets whether searching is enabled in the controller.
     */
    private boolean hasMoreElements() {
        return (elementListController != null && elementListController.getSearchEnabled());
    }

    /**
     * Determines whether to start auto searching (on startup) or not.
     */
    private boolean shouldAutoSearch() {
        // Searches only when the network is reachable, nothing is loaded yet and no further page
        // is pending.
        return (MstrApplication.getInstance().isNetworkReachable()
                && elementListController != null
                && (elementListController.getItemCount() == 0) && !isSearchActive());
    }

    /**
     * Starts barcode capture in conjunction with the properties set for this list view.
     */
    private void startBarcodeCapture() {
        // Without a barcode query provider, no capture is launched.
        if (barcodeSearchCriteriaFactory == null) {
            return;
        }

        Intent intent = new Intent(activity, DossierBarcodeCaptureActivity.class);

        // The receiving activity looks up each extra by its key, so renaming a key here changes
        // what it finds.
        intent.putExtra("tittle", getActionBarTitle());
        intent.putExtra("continuousscan", true);
        intent.putExtra("blockbegin", 1);
        intent.putExtra("blockcount", 25);
        intent.putExtra("searchcriteria",
                barcodeSearchCriteriaFactory.getQuery());
        intent.putExtra("maxAnswerCount", getMaxAnswerCount());
        intent.putExtra("existAnswerCount", getCurrentAnswerCount());

        SearchController controller = elementListController;
        // When the controller holds local items, the loaded raw response is passed along as
        // matchelements.
        if (controller != null && controller.hasLocalItems()) {
            intent.putExtra("willmatch", true);
            if (elementListController.getRawResponse() != null) {
                String rawResponse = elementListController.getRawResponse().toString();
                intent.putExtra("matchelements", rawResponse);
            }
        }

        // The delegate is registered on the viewer activity before the capture starts, so it is in
        // place when the result comes back.
        if (activity instanceof DocumentViewerActivity) {
            DocumentViewerActivity docActivity = (DocumentViewerActivity) activity;
            docActivity.setTransactionManager(getIResultHandleDelegate());
        }

        // Request code 16 identifies this capture when its result returns to the activity.
        activity.startActivityForResult(intent, 16);
    }

    /**
     * Handles a click on the geo view.
     */
    private void onGeoViewAttached() {
        refreshGeoView();
    }

    /**
     * Handles a click on the geo container.
     */
    private void onGeoViewClicked() {
        refreshGeoView();
    }

    /**
     * Refresh geo view.
     */
    private void refreshGeoView() {
        if (getGeoView() != null) {
            getGeoView().refresh();
        }
    }

    /**
     * Restarts the countdown time for this list view in case a reminder message of minimum answer
     * count required is desired.
     */
    private void restartCountdown() {
        if (null != countdownTimer) {
            countdownTimer.start();
        }
    }

    /**
     * Allows/disallows interaction with the panel using the touch panel.
     */
    private void setTouchEventForAESubPanelView(boolean enabled) {
        if (promptPanel != null) {
            promptPanel.setTouchEventEnabled(enabled);
        }
    }

    /**
     * Checks whether a multiple selection prompt already has its maximum number of answers, and
     * shows the maximum answer message if so.
     */
    private boolean isAnswerLimitReached() {
        // The count is compared before a new pick is added. For example, max 5 with 5 chosen is
        // full.
        boolean answerLimitReached = getCurrentAnswerCount() >= getMaxAnswerCount();

        // Single selection (max 1) never counts as full, because a new pick replaces the old one.
        answerLimitReached = answerLimitReached && getMaxAnswerCount() > 1;

        if (answerLimitReached) {
            PromptPanelManager.showCanAddSomeAtMostMessage(activity, viewPager, null, getMaxAnswerCount());
        }
        return answerLimitReached;
    }

    /**
     * Pauses the scheduled countdown to minimum answer selection message.
     */
    private void pauseCountdown() {
        if (null != countdownTimer) {
            countdownTimer.pause();
        }
    }

    /**
     * Gets the title (name) for this list view.
     *
     * @return title for this item list view
     */
    public String getActionBarTitle() {
        if (prompt == null) {
            return "";
        }
        return prompt.getPlaceholder();
    }

    /**
     * Gets the type of address to narrow search results.
     *
     * @return the address type to use in geocode lookups
     */
    public LocationController.GeocodeTask.AddressType getAddressType() {
        return addressType;
    }

    /**
     * Gets the criteria factory for searching elements/attributes for the barcode scan.
     *
     * @return barcode search criteria factory
     */
    public PagedItems.QueryProvider getBarcodeElementSearchCriteriaFactory() {
        return barcodeSearchCriteriaFactory;
    }

    /**
     * Gets the data provider for the items list. It contains a factory method to create the
     * appropriate cell view for items.
     *
     * @return the item search controller for this item list view
     */
    public SearchController getElementListController() {
        return elementListController;
    }

    /**
     * Gets the criteria factory for searching elements/attributes.
     *
     * @return element search criteria factory
     */
    public PagedItems.QueryProvider getElementSearchCriteriaFactory() {
        return elementSearchCriteriaFactory;
    }

    /**
     * Gets the criteria factory for searching elements/attributes for a geo container.
     *
     * @return geo container search criteria factory
     */
    public PagedItems.QueryProvider getGeoElementSearchCriteriaFactory() {
        return geoSearchCriteriaFactory;
    }

    /**
     * Gets the controller that handles result transactions.
     *
     * @return result transaction controller
     */
    public IntentHandler getIResultHandleDelegate() {
        return resultHandleDelegate;
    }

    /**
     * Gets the maximum number of answers allowed for this prompt.
     *
     * @return maximum number of answers for this prompt. 1 means it is single selection prompt.
     * Greater than 1 means multiple selection prompt.
     */
    public int getMaxAnswerCount() {
        if (prompt != null && prompt instanceof AnswerControl) {
            AnswerControl answers = (AnswerControl) prompt;
            return answers.getMaxAnswerCount();
        }

        // Without an AnswerControl there is no upper bound.
        return Integer.MAX_VALUE;
    }

    /**
     * Gets the minimum number of answers needed for this prompt.
     *
     * @return minimum number of answers needed for this prompt.
     */
    public int getMinAnswerCount() {
        int min = 0;
        if (prompt != null && prompt instanceof AnswerControl) {
            AnswerControl answers = (AnswerControl) prompt;
            min = answers.getAnswerCount();
        }

        // A visible prompt always needs at least one answer. For example, a minimum of 0 becomes
        // 1, while 3 stays 3.
        if (prompt != null && prompt.isVisible()) {
            min = Math.max(1, min);
        }
        return min;
    }

    /**
     * Gets the current listener to be notified when an item is selected.
     *
     * @return an object responsible for processing events when items are selected
     */
    public ItemList.ItemListener<Element2> getOnElementSelectionListener() {
        return onElementSelectionListener;
    }

    @Override
    public void onClick(View v) {
        // The scanner path checks in order: answer limit, camera restriction, then runtime
        // permission.
        if (scannerButton == v) {
            if (isAnswerLimitReached()) {
                return;
            }

            if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.CameraAccess)) {
                SafeToast.makeText(activity, StringResourceIds.TAKING_PHOTO_DISABLED_MSG, Toast.LENGTH_SHORT)
                        .show();
            } else {
                PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startBarcodeCapture();
                    }

                    @Override
                    public void onDenied() {
                        DialogUtils.showPermissionDeniedDialog(activity, null, new DialogUtils.OnConfirmListener() {
                            @Override
                            public void onConfirm(AlertDialog dialog) {
                                PermissionHelper.openAppSettings(activity);
                            }
                        }, getResources().getString(StringResourceIds.PERMISSION_CAMERA));
                    }
                };

                // The callback is registered on the activity so the permission result can reach
                // it.
                if (activity instanceof MstrActivity) {
                    MstrActivity mstrActivity = (MstrActivity) activity;
                    mstrActivity.setPermissionGrantListener(permissionCallback);
                }
                // Request code 100 identifies this camera permission request.
                PermissionHelper.requestPermission(activity, android.Manifest.permission.CAMERA, 100, permissionCallback);
            }

        } else if (getGeoView() == v) {
            onGeoViewAttached();
        } else if (geoContainer == v) {
            onGeoViewClicked();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
                            long itemId) {

        view.findViewById(ViewIds.dynamic_element_name);

        // Placeholder rows are ignored before any counting or validation.
        if (promptPanel.isEmptyItem(listView, view, position, itemId)) {
            return;
        }

        boolean wasChecked = promptPanel.isItemChecked(listView, view, position, itemId);
        int maxAnswerCount = getMaxAnswerCount();
        int minAnswerCount = getMinAnswerCount();
        int currentCnt = getCurrentAnswerCount();

        // will we exceed the maximum answer count?
        boolean disallowSelection = false;

        if (!wasChecked) {
            // With single selection the pick replaces the current one, so it is never blocked.
            // Only the selection clear is signalled.
            if (maxAnswerCount == 1) {
                if (this.onElementSelectionListener != null) {
                    this.onElementSelectionListener.onClearSelection();
                }
            } else if (currentCnt >= maxAnswerCount) {
                // Multiple selection that is already at its maximum rejects the new item.
                disallowSelection = true;
            }

            // currentCnt does not yet include this item. For example, min 3 with 2 chosen reaches
            // the minimum with this pick.
            if (currentCnt >= (minAnswerCount - 1)) {
                // we just added what we need to reach the minimum
                // anwer count.
                notifyPromptValidation(true);
            }
        } else {
            // clears minimum requirement
            if (currentCnt < (minAnswerCount + 1)) {
                // Unchecking drops the count by one. For example, min 2 with 2 chosen leaves 1,
                // which is invalid.
                notifyPromptValidation(false);
            }
        }

        if (!disallowSelection) {
            if (onElementSelectionListener != null) {
                Element2 element = (Element2) listView.getItemAtPosition(position);
                onElementSelectionListener.onItemChosen(element, position, wasChecked);

            }
            promptPanel.onItemClicked(listView, view, position, itemId);
        } else {
            // A rejected pick reaches neither the listener nor the panel's item handling. The
            // panel is only re-laid out.
            promptPanel.adjustLayout();
        }

        // Every click restarts the reminder countdown, so it measures time since the last
        // selection.
        restartCountdown();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A touch drag on the list takes focus away from the focus view.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                && focusView != null) {
            focusView.clearFocus();
        }
    }

    /**
     * Sets the type of address to narrow search results.
     *
     * @param addressType an address type to get the results from
     */
    public void setAddressType(LocationController.GeocodeTask.AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * Sets the criteria factory for searching elements/attributes for the barcode scan.
     *
     * @param queryFactory provides data for the barcode search
     */
    public void setBarcodeSearchCriteriaFactory(PagedItems.QueryProvider queryFactory) {
        barcodeSearchCriteriaFactory = queryFactory;
    }

    /**
     * Sets the data provider for the items list. It contains a factory method to create the
     * appropriate cell view for items.
     *
     * @param elementListController the item search controller for this item list view
     */
    public void setElementListController(SearchController elementListController) {
        this.elementListController = elementListController;
    }

    /**
     * Sets the criteria factory for searching elements/attributes.
     *
     * @param queryFactory provides data for the element search
     */
    public void setElementSearchCriteriaFactory(PagedItems.QueryProvider queryFactory) {
        elementSearchCriteriaFactory = queryFactory;
        // The provider is stored even without a controller, but it reaches the controller only if
        // one is set.
        if (elementListController != null) {
            elementListController.setTextQueryProvider(queryFactory);
        }
    }

    /**
     * Sets the criteria factory for searching elements/attributes for a geo container.
     *
     * @param queryFactory provides data for geo search
     */
    public void setGeoSearchCriteriaFactory(PagedItems.QueryProvider queryFactory) {
        geoSearchCriteriaFactory = queryFactory;
    }

    /**
     * Sets the controller that handles result transactions.
     *
     * @param iResultHandleDelegate the result transaction controller
     */
    public void setIResultHandleDelegate(IntentHandler iResultHandleDelegate) {
        resultHandleDelegate = iResultHandleDelegate;
    }

    /**
     * Sets a new listener to replace the current listener.
     *
     * @param listener an object responsible for processing events when items are selected
     */
    public void setOnElementSelectionListener(ItemList.ItemListener<Element2> listener) {
        onElementSelectionListener = listener;
    }

    /**
     * Sets the prompt for this view.
     *
     * @param prompt the prompt target
     */
    public void setPrompt(AnswerBase prompt) {
        this.prompt = prompt;
    }

    /**
     * Sets the listener to get prompt validation state changes.
     *
     * @param validationListener listener to get notified of prompt selection state changes
     */
    public void setPromptValidationListener(AnswerBase.ValueChangeListener validationListener) {
        promptValidationListener = validationListener;
    }

    /**
     * Creates the prompt panel.
     */
    private View createPromptPanel() {

        // The cast requires the prompt to be an AnswerControl, or this throws ClassCastException.
        promptPanel = new PromptPanel(activity, this, (AnswerControl) prompt, isSearchActive());

        addView(promptPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Item clicks are routed to onItemClick, which enforces the answer limits.
        ListView listView = (ListView) promptPanel.findViewById(ViewIds.prompt_ae_panel_element_list);
        listView.setOnItemClickListener(this);
        // Runs after the panel is added, because it looks up the scanner and geo views inside it.
        bindPromptViews(promptPanel);
        return promptPanel;
    }

    /**
     * Initializes the scanner button and its listeners.
     */
    private void enableScanner() {
        if (scannerButton != null) {
            // The click listener is attached only when scanning is allowed, so otherwise scanner
            // clicks never reach onClick.
            if (canScan()) {
                promptPanel.updateScannerVisibility(true);

                scannerButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Initializes the geo view and its listeners.
     */
    private void bindGeoView() {

        // The geo icon is shown and wired only when the view exists and the controller has geo
        // search on.
        if (getGeoView() != null && isGeoEnabled()) {

            promptPanel.updateGeoIconVisibility(true);
            geoIconView.setOnClickListener(this);

            getGeoView().setOnAddressChangedCallback(new LocationController.AddressCallback() {

                @Override
                public void onAddressFound(double latitude, double longitude, String addressString, LocationController.LocationPriority priority) {
                    onAddressChanged(
                            latitude, longitude, addressString, priority);
                }

                @Override
                public void onLocationUnavailable() {
                    SafeToast.makeText(
                            getContext(),
                            getResources().getString(
                                    StringResourceIds.ERR_LOCATION_UPDATE),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Creates the countdown that reminds the user of the minimum answer count when it finishes.
     */
    private void createCountdown() {
        countdownTimer = new ScreenUtils.CountdownTimer(3000L, new ScreenUtils.CountdownCallback() {

            @Override
            public void onCountdownFinished() {
                // For example, min 3 with 1 chosen shows a message asking for 2 more. Nothing is
                // shown once the minimum is met.
                int remaining = getMinAnswerCount() - getCurrentAnswerCount();

                if (remaining > 0) {
                    PromptPanelManager.showSelectSomeMoreMessage(activity, viewPager,
                            null, remaining);
                }
                // The reminder fires once per attach. Until the next attach creates a new timer,
                // restart and pause do nothing.
                countdownTimer = null;
            }
        });
    }

    /**
     * Determines whether the geo view is enabled or not.
     */
    public boolean isGeoEnabled() {
        return elementListController != null && elementListController.getGeoSearch();
    }

    /**
     * Loads elements/attributes following the search criteria using the controller.
     */
    public void searchElements() {
        if (null == elementListController) {
            return;
        }
        // Paged results are created lazily on the first search. The controller's text query
        // provider must be non-null here.
        if (elementListController.getPagedResults() == null) {
            PagedItems data = new PagedItems(25, 20);
            data.setQuery(elementListController.getTextQueryProvider().getQuery());
            elementListController.setPagedResults(data);
        }

        PagedItems.ResultCallback cb = new PagedItems.ResultCallback() {

            @Override
            public void onError(final String errorMessage) {
                // Results that arrive after the activity finishes or the view detaches are dropped
                // without touching the UI.
                if (activity == null || activity.isFinishing() || !attached) {
                    return;
                }
                // runOnUiThread keeps panel updates on the main thread, whichever thread delivers
                // the callback.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        promptPanel.onLoadFailed(errorMessage);
                        if (activity instanceof PromptPanelManager.PromptPanelCallback) {
                            ((PromptPanelManager.PromptPanelCallback) activity).onPromptError(errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onBlockLoaded(PagedItems blockData) {
                if (activity == null || activity.isFinishing() || !attached) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        promptPanel.showElementList();
                    }
                });
            }
        };

        setTouchEventForAESubPanelView(false);
        // The application must be an MstrApplication, or this cast throws ClassCastException.
        elementListController.getPagedResults().startSearch((MstrApplication) activity.getApplication(), cb);
    }

    /**
     * Refreshes the state of the prompt panel.
     */
    public void hidePromptPanel() {
        if (promptPanel != null) {
            promptPanel.refreshState();
        }
    }

    /**
     * Resets the geo view to its default state.
     */
    public void resetGeoView() {
        getGeoView().reset();
    }

    /**
     * Sets up the prompt panel's adapter again and clears its search.
     */
    public void resetPromptPanel() {
        promptPanel.setupAdapter();
        promptPanel.clearSearch();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE
                && focusView != null) {
            focusView.clearFocus();
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Tells the prompt validation listener that the prompt is valid, if they were listening.
     */
    private void notifyPromptValidation(boolean isValid) {

        if (promptValidationListener != null) {
            promptValidationListener.onValueChanged(prompt, isValid);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Focus is requested only on the page at focusIndex, and only while more data can load and
        // search is enabled.
        if (position == focusIndex) {
            // Here we try to perform actions when the view pager selects the
            // search view.

            boolean hasDataToLoad = isSearchActive()
                    && hasMoreElements();

            if (hasDataToLoad && focusView != null && focusView.isFocusable()) {
                // request focus once the view is ready
                focusView.post(new Runnable() {

                    @Override
                    public void run() {
                        focusView.requestFocus();
                    }
                });
            }

        }
    }

    /**
     * Determines whether this view is configured to allow scanning.
     *
     * @return true if this prompt is scannable, false otherwise
     */
    public boolean canScan() {
        return elementListController != null
                && elementListController.getSearchEnabled()
                && elementListController.getCollapsed();
    }

    /**
     * Refreshes the selection shown in the prompt panel and notifies the validation listener
     * whether the answer count is within the allowed range.
     */
    public void updateSelectionState() {
        promptPanel.refreshSelection();

        int answerCount = getCurrentAnswerCount();
        // Valid only when min <= count <= max. For example, with min 1 and max 3, counts 0 and 4
        // are invalid and 2 is valid.
        notifyPromptValidation(answerCount >= getMinAnswerCount()
                && (answerCount <= getMaxAnswerCount()));
    }

    /**
     * Processes a json string and populates a data source with the items.
     *
     * @param controller the controller holding the selected elements
     * @param elements a JSON array representing selected/checked elements
     * @param callback a callback that responds to error handling
     */
    public void loadElementsFromJson(SearchController controller, String elements, final PromptPanelManager.PromptPanelCallback callback) {
        try {
            JSONArray response = new JSONArray(elements);
            ArrayList<Element2> result = new ArrayList<Element2>();
            for (int i = 0; i < response.length(); i++) {
                // Each array entry is read as a string and parsed again as a JSON object.
                String elementStr = response.getString(i);
                JSONObject elementJson = new JSONObject(elementStr);
                Element2 container = ModelFactory.getInstance().createGroupModel(elementJson);
                // Entries the factory cannot turn into an element are skipped.
                if (container != null) {
                    result.add(container);
                }
            }
            // Changes below go into the list returned by getItems.
            List<Element2> selectedItems = controller.getItems();
            int maxAnswerCount = getMaxAnswerCount();

            // With single selection, a non-empty result replaces the current selection.
            if (result.size() > 0 && maxAnswerCount == 1) {
                selectedItems.clear();
            }

            for (Element2 item : result) {
                // Duplicates are detected with Element2 equality and are skipped without counting
                // toward the limit.
                if (!selectedItems.contains(item)) {
                    // For example, max 3 with 2 already selected and two new items adds the first.
                    // The second shows the message and stops the loop.
                    if (selectedItems.size() < maxAnswerCount) {
                        //can only add items if max answer count still hasn't been reached
                        selectedItems.add(item);
                    } else {
                        //stop adding selected elements and show max message
                        PromptPanelManager.showCanAddSomeAtMostMessage(this.activity, this.viewPager, null, maxAnswerCount);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Any parse failure reports to the callback, which must then be non-null. Elements
            // parsed before the failure are not added.
            callback.onPromptError(e.getMessage());
        }
    }

    /**
     * Handles the search input's text change event (character by character).
     *
     * @param searchText text input in the prompt panel's search view.
     */
    public void onSearchTextChanged(String searchText) {
        setTouchEventForAESubPanelView(false);
        if (searchText != null && elementListController != null) {
            // The controller receives the raw text, while the comparisons below use the trimmed
            // text.
            elementListController.onSearchTextChanged(searchText);
            searchText = searchText.trim();

            // Clearing the search returns the geo icon to its default state.
            if (searchText.isEmpty() && getGeoView() != null) {
                getGeoViewController().setGeoIconState(LocationController.GeoIconState.GEO_ICON_DEFAULT);
            }

            // Text that matches the controller's stored search only re-shows the list without a
            // new adapter search.
            if (elementListController.getSearchText() != null
                    && searchText
                    .equals(elementListController.getSearchText())) {
                promptPanel.showElementList();
            } else {
                // The geo icon is marked as found only when the adapter classifies the text as a
                // geo search.
                if (promptPanel.getAdapter().search(searchText) == SearchListAdapter.SearchType.SEARCH_GEO) {
                    if (getGeoView() != null) {
                        getGeoViewController().setGeoIconState(LocationController.GeoIconState.GEO_ICON_FOUND);
                    }
                }
            }
        } else {
            // A null text or a missing controller just shows the list.
            promptPanel.showElementList();
        }
    }

    /**
     * Handles the event that occurs when we've changed the address in the geo view.
     */
    private void onAddressChanged(double latitude, double longitude, String addressString, LocationController.LocationPriority priority) {
        // Only the address text is used. The coordinates and priority are ignored.
        promptPanel.setSearchQuery(addressString);
    }

    /**
     * Binds the prompt panel's scanner and geo views, along with their respective listeners.
     */
    private void bindPromptViews(View promptPanel) {
        scannerButton = promptPanel.findViewById(ViewIds.ae_prompt_scanner_btn);
        geoIconView = promptPanel.findViewById(ViewIds.ae_promt_geo_icon_view);
        // Both views must be looked up before the scanner and geo bindings, which read them.
        enableScanner();
        bindGeoView();
    }

    /**
     * Sets the enabled state of the prompt panel.
     */
    public void setPromptExpanded(boolean expanded) {
        if (promptPanel != null) {
            promptPanel.setEnabledState(expanded, true);
        }
    }
}
