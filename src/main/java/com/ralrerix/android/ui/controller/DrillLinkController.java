/*
 * Wraps one document node that carries a link, drill URL or link menu, and turns taps on its views
 * into link actions. The constructor reads the node's link menu items and sizes. After that,
 * refresh or applyLayout position and show or hide the anchor view, and touch, tap and menu events
 * all end in runLinkAction. That method picks among the chosen menu entry, the drill URL, a raw
 * key sent to the host, and the plain link URL, in that order. For pending-transaction links,
 * setEnabledState and onCountChanged enable or dim the action view as the offline queue changes.
 * Subclasses supply the content, action and anchor views.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.ConditionalFormat;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ScrollingPanelLayout;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DrillLinkController implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
        PopupMenu.OnDismissListener, OfflineTransactionQueue.QueueListener {

    static {
        int[] menuStrings = {
                StringResourceIds.LEARN_MORE,
                StringResourceIds.SETTINGS,
                StringResourceIds.HELP
        };
    }

    /**
     * Parallel lists of title, URL and link type, one entry per menu item, plus the index of the
     * entry the user chose. The three lists always grow and shrink together, so one index
     * addresses the same item in each.
     */
    public static class LinkMenuItems {

        /**
         * Index into all three lists, starting at 0. Callers must keep it within size() before
         * reading the selected type or URL.
         */
        public int selectedIndex = 0;
        /**
         * Set when at least one source item had "idf" equal to 1. handleTouch reads it to run the
         * first entry straight away instead of showing the menu.
         */
        public boolean pending = false;

        /**
         * A null source leaves all lists empty. A JSONException stops parsing, but the items read
         * before it are kept. The lists exist before this body runs because the instance
         * initializer below runs ahead of any constructor body.
         */
        public LinkMenuItems(JSONObject source) {
            if (source != null) {
                try {
                    JSONArray items = source.getJSONArray("items");

                    int numberOfItems = items.length();
                    for (int k = 0; k < numberOfItems; k++) {
                        JSONObject item = items.getJSONObject(k);

                        // Missing keys give a null title or URL and type 0.
                        String title = item.has("n") ? item.optString("n") : null;
                        int type = item.has("lt") ? Integer.parseInt(item.optString("lt")) : 0;
                        String url = item.has("url") ? item.optString("url") : null;
                        boolean isPending = item.has("idf") && item.optInt("idf") == 1;
                        // Each pending item is inserted at index 0, so pending items end up in
                        // reverse source order ahead of the rest. For example, A (pending), B, C
                        // (pending) gives the list C, A, B.
                        if (isPending) {
                            // pending items go to the front of the list
                            prepend(title, url, type);
                            pending = true;
                        } else {
                            append(title, url, type);
                        }
                    }
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }
            }
        }

        public List<String> titles;
        public List<String> urls;
        public List<Integer> types;

        private void append(String title, String url, int type) {
            titles.add(title);
            urls.add(url);
            types.add(type);
        }

        private void prepend(String title, String url, int type) {
            titles.add(0, title);
            urls.add(0, url);
            types.add(0, type);
        }

        public int getSelectedType() {
            // Throws if selectedIndex is outside the list, including on an empty menu.
            return types.get(selectedIndex);
        }

        public String getSelectedUrl() {
            return urls.get(selectedIndex);
        }

        /**
         * Parses each URL in turn and stops at the first one whose type is a pending transaction.
         * A null or empty list gives false.
         */
        public boolean hasPendingTransaction() {
            boolean hasPending = false;
            if (urls != null) {
                for (int i = 0; i < urls.size(); i++) {
                    String url = urls.get(i);

                    // Each pass overwrites the flag, so the loop must break as soon as it is true
                    // or a later URL would clear it.
                    hasPending = new UrlParser(url).getUrlType() == UrlParser.UrlType.URLTypePendingTransaction;
                    if (hasPending) {
                        break;
                    }
                }
            }

            return hasPending;
        }

        public void resetSelection() {
            selectedIndex = 0;
        }

        public int size() {
            return (titles.size());
        }

        public List<String> getTitles() {
            return (titles);
        }

        /**
         * No range check. onMenuItemClick passes the item's order, which createPopupMenu sets to
         * the list index.
         */
        public void select(int index) {
            selectedIndex = index;
        }


        {
            // These lists are created here so that append and prepend work while the constructor
            // is still running.
            titles = new ArrayList<String>();
            urls = new ArrayList<String>();
            types = new ArrayList<Integer>();
        }
    }

    /**
     * Host that supplies the activity, the document host and keyed actions.
     */
    protected Commander pageHost;
    protected ViewController docView;
    /**
     * The model node this controller shows. Several methods cast it to ValueNode, so link and
     * threshold lookups expect that type.
     */
    protected BaseNode node;
    /**
     * Stays null when the node's bounds are not FormatSettings or have no download info. Most link
     * lookups branch on this null check.
     */
    protected LinkMenuItems menuData = null;

    // the bounds of latest adjusted layout
    protected float width;
    /**
     * Both sizes are in pixels, converted from dp by loadSizes but not yet scaled by the
     * document's scale ratio.
     */
    protected float height;
    // minimum width and height
    protected float minWidth;
    /**
     * Filled from the format's left and top values, not from separate minimum sizes.
     */
    protected float minHeight;
    /**
     * Last left, top, width and height stored by updateTouchBounds, in that order. They start at
     * -1.
     */
    protected float prevLeft = -1, prevTop = -1, prevX = -1, prevY = -1;

    /**
     * Built only by createPopupMenu, and only when there are menu items. handleTouch calls show()
     * on it, so it must be created first.
     */
    protected PopupMenu popupMenu;

    private int        borderStyle;
    protected boolean  hidden;
    protected int      shadowDepth;
    protected int      shadowEnabled;
    protected GestureDetector gestureDetector;

    /**
     * Set from outside through setBounds and used by updateContainerParams to size and place the
     * viz container.
     */
    protected RectF bounds;
    /**
     * Must be set through setParentLayout before applyLayout runs in a section details view,
     * because its type sets the shift.
     */
    protected ItemGroup parentLayout;
    /**
     * Shift in pixels already added to shiftedParams. Only the change is applied later.
     */
    private int appliedGroupShift = 0;
    private RelativeLayout.LayoutParams shiftedParams;
    /**
     * Returns the format's iw key only when it is non-empty. getRawLink returns it even when
     * empty, which is why runLinkAction checks both.
     */
    private String getLinkTarget() {
        String target = null;
        if (node.getBounds() instanceof FormatSettings) {
            FormatSettings formatSettings = (FormatSettings) node.getBounds();
            String iwKey = formatSettings.getIwKey();
            if (iwKey != null && iwKey.length() > 0) {
                target = iwKey;
            }
        }

        return target;
    }

    /**
     * The node is visible only when both its bounds and the node report visible.
     */
    private boolean isVisibleNow() {
        return node.getBounds().isVisible() && node.isVisible();
    }

    /**
     * Menu items come from the format's download info, not from a separate menu field.
     */
    private void loadMenuItems() {
        if (node.getBounds() instanceof FormatSettings) {
            final FormatSettings formatSettings = (FormatSettings) node.getBounds();
            final JSONObject menuOptions = formatSettings.getDownloadInfo();
            if (menuOptions != null) {
                menuData = new LinkMenuItems(menuOptions);
            }
        }
    }

    /**
     * Parameters are named x, y, left, top, but updateTouchBounds passes left, top, width, height.
     * Each value still goes back to the slot it is later compared with.
     */
    private void storeTouchBounds(float x, float y, float left, float top) {
        this.prevX = x;
        this.prevY = y;
        this.prevLeft = left;
        this.prevTop = top;
    }

    public RectF getBounds() {
        return bounds;
    }

    public ViewController getDocView() {
        return docView;
    }

    /**
     * FormatSettings with thresholds give the conditional format for the node's category, and
     * without thresholds their base format. Other bounds give their own format.
     */
    protected Geometry getGridData() {
        if (node.getBounds() instanceof FormatSettings) {
            FormatSettings gridData = (FormatSettings) node.getBounds();
            if (gridData.hasThresholds()) {
                return gridData.getThresholdFormat(((ValueNode) node).getCfCategory());
            } else {
                return gridData.getFormat();
            }
        }
        return node.getBounds().getFormat();
    }

    public float getWidth() {
        return width;
    }

    /**
     * Non-negative widths are multiplied by the scale ratio and rounded. For example, 100 px at
     * ratio 1.5 gives 150. Negative values pass through unscaled, so -2 stays -2.
     */
    public int getWidthPixels() {

        float ratio = getDocView().getScaleRatio();
        float width = this.width;
        if (width >= 0)
            width = width * ratio;

        return Math.round(width);

    }

    public int getBorderStyle() {
        return borderStyle;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public void onDismiss(PopupMenu paramPopupMenu) {
        // Dismissing the menu without a choice gets the same close hook as a choice.
        onMenuClosed();
    }

    protected void onMenuClosed() {
    }

    @Override
    public boolean onMenuItemClick(MenuItem paramMenuItem) {
        // The item's order is its list index, set in createPopupMenu. useDefault true makes
        // runLinkAction go straight to runDefaultAction with this selection.
        menuData.select(paramMenuItem.getOrder());
        runLinkAction((View) this.getAnchorView(), true);
        onMenuClosed();
        return true;
    }

    public boolean isDropShadow() {
        Geometry gridData = getGridData();
        // Only a stored value of exactly 1 counts as a drop shadow.
        return gridData.getLongProperty("DropShadowEffect") == 1;
    }

    public boolean hasLinkAction() {
        // True if any of the three link sources gives a non-null value. Each of them reads node
        // bounds or the node.
        return getLinkUrl() != null || getRawLink() != null || getDrillUrl() != null;
    }

    /**
     * Checks the drill URL first, then every menu URL. Either one being a pending-transaction URL
     * is enough.
     */
    public boolean isPendingTransaction() {
        boolean hasPending = false;
        String url = getDrillUrl();

        if (url != null) {
            hasPending = new UrlParser(url).getUrlType() == UrlParser.UrlType.URLTypePendingTransaction;
        }

        if (!hasPending && menuData != null) {
            hasPending = menuData.hasPendingTransaction();
        }

        return hasPending;
    }

    public boolean hasVizView() {
        // Needs selection enabled on the document view and a viz view already built by
        // createVizView.
        return isMenuEnabled() && vizView != null;
    }

    protected void createPopupMenu() {
        if (menuData != null && menuData.size() > 0) {
            View anchor = (View) getAnchorView();
            popupMenu = new PopupMenu(pageHost.getActivity(), anchor);
            for (int i = 0; i < menuData.size(); i++) {
                // Order i ties each item to index i in menuData, which onMenuItemClick relies on.
                popupMenu.getMenu().add(0, 0, i, (CharSequence) menuData.getTitles().get(i));
            }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(this);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Needs a link and an action view. A raw link without a drill URL is never tappable. Otherwise
     * the drill URL or the link URL is used, and only links that are not in-app count.
     */
    public boolean isMenuTappable() {

        boolean hasLink = false;

        if (hasLinkAction() && getActionView() != null) {
            String url = getDrillUrl();
            if (url == null) {
                url = getRawLink();
                if (url != null) {
                    // Raw links are handled through the host key, so they never make the menu
                    // tappable.
                    return false;
                }
            }
            if (url == null) {
                url = getLinkUrl();
            }

            UrlParser linkUrl = new UrlParser(url);
            hasLink = !linkUrl.isInAppUrl();
        }
        return hasLink;
    }

    public boolean isMenuEnabled() {
        if (!docView.isSelectable())
            return false;
        return true;
    }

    /**
     * Reads sizes only. Unlike refresh, it does not apply the layout.
     */
    public void reloadSize() {
        loadSizes();
    }

    public void loadSizes() {

        // Reads the activity from pageHost, so the constructor sets pageHost before calling this.
        AppCompatActivity context = pageHost.getActivity();
        Geometry gridData = getGridData();

        width  = StyleUtils.dpToPxFloat(gridData.getWidth(), context);
        height = StyleUtils.dpToPxFloat(gridData.getHeight(), context);
        // minWidth and minHeight come from getLeft and getTop, and borderStyle from getZIndex, not from
        // fields with matching names.
        minWidth  = StyleUtils.dpToPxFloat(gridData.getLeft(), context);
        minHeight  = StyleUtils.dpToPxFloat(gridData.getTop(), context);

        borderStyle = gridData.getZIndex();

        // Computed here, so applyLayout shows the current visibility only after this has run.
        hidden = !isVisibleNow();

        shadowEnabled = (int)gridData.getLongProperty("DropShadowEffect");
        long ln1 = gridData.getLongProperty("DropShadowDepth");
        int n1 = (ln1 == 0 && shadowEnabled == 1) ? 3 : (int)ln1;
        n1 = (ln1 == 0) ? 3 : (int)ln1;

        // Depth is DropShadowDepth in dp, or 3 dp when it is 0, then converted to pixels.
        shadowDepth = (int)StyleUtils.dpToPxFloat(n1, context);

        long lfillstyle = gridData.getLongProperty("FillStyle");
    }

    public void applyLayout() {

        // Casts docView to SectionLayoutController, so this method expects that type.
        if (((SectionLayoutController) docView).isSectionDetailsView() ) {
            // shift by the position of the parent group inside the section
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((View) getAnchorView()).getLayoutParams();
            // The offset is (group type - 1) content sizes, scaled. For example, type 3,
            // contentWidth 200 and ratio 1.5 add 600 px. Params that a subclass built afresh get
            // the whole offset; on params already shifted only the change is added, so repeated
            // calls do not shift the view again.
            if (lp != shiftedParams)
                appliedGroupShift = 0;
            boolean horizontal = ((SectionLayoutController)docView).isHorizontal;
            // Group type 1 gives no shift.
            int shift = (int) (((float)(parentLayout.getType() -1)) * (horizontal
                    ? ((SectionLayoutController)docView).contentWidth
                    : ((SectionLayoutController)docView).contentHeight) * docView.getScaleRatio());
            if(horizontal)
                lp.leftMargin += shift - appliedGroupShift;
            else
                lp.topMargin += shift - appliedGroupShift;
            appliedGroupShift = shift;
            shiftedParams = lp;
            ((View) getAnchorView()).setLayoutParams(lp);

        }

        // GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
        if (hidden)
            ((View) getAnchorView()).setVisibility(View.GONE);
        else
            ((View) getAnchorView()).setVisibility(View.VISIBLE);

        // The document is laid out again only when the anchor's left, top or measured size changed
        // since the last call, so repeated calls with the same geometry do not cause more layout
        // passes.
        if (updateTouchBounds(((View) getAnchorView()).getLeft(), ((View) getAnchorView())
                        .getTop(), ((View) getAnchorView()).getMeasuredWidth(), ((View) getAnchorView())
                .getMeasuredHeight())) {

            docView.layout();

        }
    }

    /**
     * Does nothing unless both bounds and a viz view exist. The bounds are scaled, then rounded
     * into width, height and left and top margins.
     */
    public void updateContainerParams() {

        RectF bounds = getBounds();
        LinearLayout container = getVizViewOrNull();
        if (bounds != null && container != null) {
            RectF boundsScaled = StyleUtils.rectToDpScaled(bounds, getDocView());
            ViewGroup.MarginLayoutParams params;
            // The params class has to match the parent layout type. Anything other than a
            // FrameLayout gets RelativeLayout params.
            if(getDocView().getLayout()  instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(0, 0);
            }
            else {
                params = new RelativeLayout.LayoutParams(0, 0);
            }
            params.width = Math.round(boundsScaled.width());
            params.height = Math.round(boundsScaled.height());
            params.leftMargin = Math.round(boundsScaled.left);
            params.topMargin = Math.round(boundsScaled.top);
            container.setLayoutParams(params);
        }
    }

    public void setParentLayout(ItemGroup parent) {
        parentLayout = parent;
    }

    /**
     * Order matters: applyLayout reads the hidden flag that loadSizes sets.
     */
    public void refresh() {
        loadSizes();
        applyLayout();
    }

    /**
     * When selection is off, no view is built and the last value, null unless set earlier, is
     * returned.
     */
    public ScrollingPanelLayout createVizView() {
        if(isMenuEnabled()) {
            vizView = new ScrollingPanelLayout(docView.getContext(), docView);
        }
        return vizView;
    }

    protected ScrollingPanelLayout vizView;


    public void onShow() {

    }

    public void onHide() {

    }

    /**
     * Removes the queue listener only for pending-transaction links, the only ones setEnabledState
     * registers.
     */
    public void releasePending() {
        if (isPendingTransaction()) {
            OfflineTransactionQueue.getInstance().removeQueueListener(this);
        }
    }

    /**
     * There are three cases. Without a viz view, RelativeLayout params fill the parent. With a viz
     * view holding a child, the params fill its scroll container as FrameLayout params, or the
     * view itself as LinearLayout params. A viz view without a child gives null.
     */
    public ViewGroup.LayoutParams createLayoutParams() {

        ScrollingPanelLayout container = getVizViewOrNull();

        if(container != null) {

            if(container.getVizChild() != null) {
                ViewGroup.LayoutParams  params;	// params for child view inside vizview, respecting container's layout
                if (container.hasScrollContainer()) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                            .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                            .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                return  params;
            }
            else{
                return null;
            }
        }
        else { // no vizview
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }

    public JSONObject buildRequestParams() {
        // Same URL precedence as runLinkAction: drill URL, then raw link, then link URL.
        String url = getDrillUrl();
        if (url == null) {
            url = getRawLink();
        }
        if (url == null) {
            url = getLinkUrl();
        }
        DossierLink diseLink = new DossierLink();
        diseLink.setLinkURL(url);

        HashMap<String, Object> params = new HashMap<>();
        Map<String, String> linkParams = diseLink.getLinkParams();
        // The subtype goes in under "st" only when it is non-empty.
        if (!diseLink.getSubtype().isEmpty()) {
            params.put("st", diseLink.getSubtype());
        }

        ServerConfig serverConfig = MstrApplication.getInstance().getAppConfig();
        if (serverConfig != null) {
            // The project is looked up from the link's own parameters first, and the document's
            // project is the fallback. With no app config, no project keys are added.
            Project project = serverConfig .findObjectFromParams(linkParams);

            if (project == null){
                project = node.getDocumentSettings().getProject();
            }

            params.put("projectID", project.getProjectId());
            params.put("iServer", project.getSessionName());
            params.put("iServerPort", project.getSessionPort());
            params.put("hostUrl", project.getServerName());
        }

        diseLink.addToMap(params);

        return new JSONObject(params);
    }

    public int getLinkType() {
        // Without menu data the type is 0, which runDefaultAction treats as opening the link.
        return menuData != null ? menuData.getSelectedType() : 0;
    }

    /**
     * Menu data takes priority. Without it, an empty node link URL is given as null.
     */
    public String getLinkUrl() {
        if (menuData != null) {
            return menuData.getSelectedUrl();
        }
        String displayValue = ((ValueNode) node).getLinkURL();
        return displayValue != null && displayValue.length() > 0 ? displayValue : null;
    }

    /**
     * Only FormatSettings bounds have a drill URL. The format URL wins, and the node link URL is
     * the fallback, so a node with such bounds and a non-empty link URL always has a drill URL.
     */
    public String getDrillUrl() {
        if (node.getBounds() instanceof FormatSettings) {
            FormatSettings formatSettings = (FormatSettings) node.getBounds();
            String urlValue = formatSettings.getURL();
            if (urlValue != null && urlValue.length() > 0)
                return urlValue;

            urlValue = ((ValueNode) node).getLinkURL();
            if (urlValue != null && urlValue.length() > 0)
                return urlValue;
        }
        return null;
    }

    /**
     * May return an empty string when the key is empty, unlike getLinkTarget.
     */
    public String getRawLink() {
        // Bounds that are not FormatSettings give no raw link.
        if (!(node.getBounds() instanceof FormatSettings)) {
            return null;
        }
        FormatSettings formatSettings = (FormatSettings) node.getBounds();
        return formatSettings.getIwKey();
    }

    public String getKey() {
        return node != null ? node.getKey() : null;
    }

    public abstract Clearable getContentView();

    public abstract Clearable getActionView();

    public abstract Clearable getAnchorView();

    public float getMinWidth() {
        return minWidth;
    }

    /**
     * Always scales, with no check for negative values, unlike getWidthPixels.
     */
    public int getMinWidthPixels() {
        float ratio = getDocView().getScaleRatio();
        float width = minWidth;
        width = width * ratio;
        return Math.round(width);
    }

    public float getMinHeight() {
        return minHeight;
    }

    public int getMinHeightPixels() {
        float ratio = getDocView().getScaleRatio();
        float height = minHeight;
        height = height * ratio;
        return Math.round(height);
    }

    /**
     * Same rule as getWidthPixels. Negative heights are returned unscaled.
     */
    public int getHeightPixels() {
        float ratio = getDocView().getScaleRatio();
        float height = this.height;
        if (height >= 0)
            height = height * ratio;

        return Math.round(height);
    }

    public ScrollingPanelLayout getVizViewOrNull() {
        return vizView;
    }

    /**
     * The params are not read. It does the same as refresh.
     */
    public void refreshWithParams(HashMap<String, Object> params) {
        loadSizes();
        applyLayout();
    }

    /**
     * log link drill action
     *
     * @param details details
     */
    private void logLinkDrill(String details) {
        // Skips tracking when there is no page host.
        if (pageHost != null) {
            String logAction = "URL API/Link Drill";
            Commander.trackEvent(null, null, logAction, null, details, 1, true);
        }
    }

    /**
     * Fields are set before the loads because loadSizes uses pageHost and both loads use node.
     */
    DrillLinkController(Commander pageHost, BaseNode node, ViewController docView) {

        this.pageHost = pageHost;
        this.node = node;
        this.docView = docView;

        loadMenuItems();
        loadSizes();
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    protected void handleTouch(MotionEvent event, boolean tapped) {
        final AppCompatActivity context = this.pageHost.getActivity();
        // A locked overlay host blocks all taps and long presses.
        if (context != null && context instanceof Commander.OverlayHost) {
            if (((Commander.OverlayHost) context).isOverlayLocked()) {
                return;
            }
        }

        if (tapped) {
            String urlValue = getDrillUrl();

            // The menu decides only when there is neither a drill URL nor a raw link. A pending
            // menu runs its first entry directly, and any other menu is shown for a choice.
            if (urlValue == null && getRawLink() == null) {
                if (menuData != null) {
                    if (this.menuData.pending) {
                        runLinkAction((View) getActionView(), false);

                    } else {
                        popupMenu.show();
                    }
                } else if (getLinkUrl() != null) {
                    runLinkAction((View) getActionView(), false);
                }
            } else {
                runLinkAction((View) getActionView(), false);
            }

        } else {
            // A long press shows the menu unless it has a single pending entry, which a tap
            // already runs.
            if (menuData != null && (!menuData.pending || menuData.size() > 1)) {
                popupMenu.show();
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fires on finger up or on a null event, and is skipped once the section view is released.
        // Returning true consumes every event, so the view gets no other touch handling.
        if ((event == null || event.getAction() == MotionEvent.ACTION_UP) && !((SectionLayoutController) getDocView()).isReleased) {

            runLinkAction(v, false);

        }
        return true;
    }

    public void onScroll(float distanceX, float distanceY) {
    }

    /**
     * Actions other than up, down and move give an empty string.
     */
    protected String actionName(int action) {
        String actionType = "";

        switch (action) {
            case MotionEvent.ACTION_UP:
                actionType = "ACTION_UP";
                break;
            case MotionEvent.ACTION_DOWN:
                actionType = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                actionType = "ACTION_MOVE";
                break;
        }
        return (actionType);
    }

    public void runLinkAction(View v, boolean useDefault) {
        final HashMap<String, Object> params;

        // Casts docView to SectionLayoutController. Once it is released, no action runs and
        // nothing is logged.
        if (((SectionLayoutController) getDocView()).isReleased) {
            return;
        }
        // log link drill
        logLinkDrill("Link Drill Times");
        // Priority is the chosen menu entry, then drill URL, then raw link, then link URL. Only
        // the first present source is used.
        if (useDefault) {
            runDefaultAction(v);
        } else if (getDrillUrl() != null) {

            String url = getDrillUrl();
            openLinkInView(url, v);

        } else if (getRawLink() != null) {
            String linkTarget = getLinkTarget();
            // With an empty iw key, getRawLink is non-null but the target is null, so nothing
            // runs.
            if (linkTarget != null) {
                params = new HashMap<String, Object>();
                params.put("POPUP_ANCHOR_VIEW", v);
                // The rect is in the view's own coordinates, from 0,0 to its width and height.
                final Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                params.put("POPUP_ANCHOR_RECT", rect);
                this.pageHost.executeForKey(linkTarget, params);
            }

        } else if (getLinkUrl() != null) {
            runDefaultAction(v);

        }
    }

    public void runDefaultAction(View v) {
        String url = getLinkUrl();
        int urlType = getLinkType();

        // Types 0, 1 and 2 all open the link. Any other type opens nothing, but the selection is
        // still reset.
        switch (urlType) {

            case 0:
                openLinkInView(url, v);
                break;

            case 1:
            case 2:
            {
                openLinkInView(url, v);
            }
            break;
        }

        // Returns the menu to its first entry so the next tap does not reuse this choice.
        if(menuData != null)
            menuData.resetSelection();
    }

    private void openLinkInView(String url, View sourceView) {
        Commander.DocumentHost docHost = this.pageHost.getDocumentHost();
        if (docHost != null) {
            // Casts the node bounds to ConditionalFormat to get the object name sent with the
            // link.
            docHost.getLinkHandler().handleLink(docHost.getDossierItem(), null, url, sourceView,
                    ((ConditionalFormat)node.getBounds()).getObjName());
        }
    }

    /**
     * Stores the given bounds and reports whether they differ from the last stored ones.
     */
    public boolean updateTouchBounds(float left, float top, float width, float height) {

        // A left of -1 is stored but never reported as a change.
        if (left == -1) {
            storeTouchBounds(left, top, width, height);
            return false;
        }
        if (prevX == left && prevY == top && prevLeft == width && prevTop == height) {
            return false;
        }

        storeTouchBounds(left, top, width, height);
        return true;
    }

    public void setEnabledState(boolean enabled, boolean checkPrompts) {

        // Does nothing without a link and an action view.
        if (hasLinkAction() && getActionView() != null) {
            View selectView = (View) getActionView();

            boolean isPending = isPendingTransaction();

            if (enabled) {
                selectView.setEnabled(true);
                selectView.setAlpha(1.0f);
                // Once enabled, a pending link no longer follows queue changes.
                if (isPending) {
                    OfflineTransactionQueue.getInstance().removeQueueListener(this);
                }

            } else {
                if (checkPrompts) {

                    String urlStr = getDrillUrl();

                    boolean hasPrompts = false;
                    if (urlStr != null) {
                        DossierLink link = new DossierLink();
                        link.setLinkURL(urlStr);

                        int showprompts = 0;
                        // Prompts count when the drill URL has a showPrompts parameter above 0.
                        if (link.getLinkParams().containsKey("showPrompts")) {
                            showprompts = Integer.parseInt(link.getLinkParams().get("showPrompts"));
                        }
                        hasPrompts = showprompts > 0;
                    }

                    boolean enable = false;
                    // For pending links the local flag is true when the queue has no groups. The
                    // listener is registered so onCountChanged can update the view later.
                    if (isPending) {
                        OfflineTransactionQueue dce = OfflineTransactionQueue.getInstance();
                        enable = !dce.hasGroups();
                        dce.addQueueListener(this);
                    }

                    // The view is enabled only when the flag is false and there are no prompts,
                    // and its alpha is left as it was. For example, a pending link with an empty
                    // queue gets dimmed to 0.3. A link that is not pending and has no prompts is
                    // enabled.
                    if (!enable && !hasPrompts) {
                        //Enable drill
                        selectView.setEnabled(true);

                    } else {
                        //Disable drill
                        selectView.setEnabled(false);
                        selectView.setAlpha(0.3f);
                    }

                } else {
                    selectView.setEnabled(false);
                    selectView.setAlpha(0.3f);
                }
            }
        }

    }

    @Override
    public void onCountChanged(int count) {

        // Called by the queue for listeners registered in setEnabledState. Any positive count
        // enables the action view at full alpha, and zero dims it to 0.3.
        final View aV = (View) getActionView();

        if (aV != null) {
            if (count > 0) {
                //Enable drill
                aV.setEnabled(true);
                aV.setAlpha(1.0f);
            } else {
                //Disable drill
                aV.setEnabled(false);
                aV.setAlpha(0.3f);
            }
        }

    }


}
