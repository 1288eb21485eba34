/*
 * Runs the document viewer's action bar. It keeps two copies of most buttons, one in the bar and
 * one inside a MoreMenuPopup, and decides what each copy shows and enables from the hosting
 * DocumentViewerActivity and its current DossierFragment. Every click goes through one onClick.
 * The share popup, the chapter list and the more menu are handled locally, and every other action
 * is passed to an ActionBarClickListener. setActivity must run before initViews, which builds the
 * more menu and looks up both sets of views that the rest of the class uses. updateChapterList
 * fills the chapter state that the title text and the chapter popup read.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.fragment.AutoAddToLibraryFragment;
import com.ralrerix.android.dossier.ui.view.CustTopRightCircleIconView;
import com.ralrerix.android.dossier.ui.view.DossierOptionsPanel;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.MoreMenuPopup;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.dossier.ui.view.ShareDossierInviteView;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.share.LibraryActionBar;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.ChapterListAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StyleUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RSDActionBarView extends RelativeLayout implements View.OnClickListener, ChapterListAdapter
    .ChapterClickListener, AutoAddToLibraryFragment.AutoAddListener, CollaborationManager.TopicListener,
    com.ralrerix.android.cache.CollaborationManager.CollaborationListener {
    /**
     * Ids that setUpMenuIcons looks up both in the bar and in the more menu content to set their
     * enabled state and colour. An id that is missing from one of the two yields null, and
     * setViewEnabledWithColor ignores null.
     */
    static final private int[] toolbarButtonIds = {ViewIds.rsd_pageby_button, ViewIds.rsd_reprompt_button, ViewIds.rsd_more_button,
        ViewIds.rsd_offline_trans_button, ViewIds.rsd_offline_trans_icon, ViewIds.rsd_share_button,
        ViewIds.rsd_info_button, ViewIds.rsd_chapter_button, ViewIds.rsd_reset_button,
        ViewIds.rsd_add_to_library_container, ViewIds.rsd_document_name_container, ViewIds.rsd_action_options_container,
        ViewIds.rsd_notification_icon_click_container, ViewIds.rsd_toc_button};

    /**
     * Views in the bar itself, found by initViews with findViewById on this layout.
     */
    private View backButton;
    private View chapterButton;
    private View resetButton;
    private View infoButton;
    private View repromptButton;
    private View pagebyButton;
    private View shareButton;
    private View notificationIconClickContainer;
    private View notificationIcon;
    private View collaborationButton;
    private View collaborationIconLayout;
    private View addToLibraryContainer;
    private View actionOptionsContainer;
    private View tocButton;
    /**
     * The fields ending in InMenu are the copies found in the more menu popup's content view.
     * Visibility and enabled changes are applied to both copies together, mostly through
     * setVisibilityPair and setViewEnabledWithColor.
     */
    private View resetButtonInMenu;
    private View addToLibraryContainerInMenu;
    private View infoButtonInMenu;
    private View offlineTransButtonInMenu;
    private View offlineTransCountInMenu;
    private View repromptButtonInMenu;
    private View pagebyButtonInMenu;
    private View collaborationIconLayoutInMenu;
    private View shareButtonInMenu;
    private View notificationIconClickContainerInMenu;
    private View notificationIconInMenu;
    private View actionOptionsContainerInMenu;
    private View closeButton;
    private View offlineTransIcon;
    private View offlineTransCount;
    private View moreButton;
    private View menuIconsContainer;
    private View documentNameContainer;
    /**
     * Created once by ensureMoreMenuPopup and reused. Several methods call getContentView on it
     * without a null check, so initViews must have run first.
     */
    private MoreMenuPopup moreMenuPopup;

    /**
     * Index into chapters of the layout on screen; -1 means none is known. getCurrentLayoutKey and
     * getCurrentLayoutTitle return null unless it lies within the list.
     */
    private int currentLayoutIndex = -1;
    /**
     * Layouts of the current document as returned by LayoutController.getPagesForOrientation, set
     * by updateChapterList; null until that has run with a non-empty result.
     */
    private List<ContainerNode> chapters;
    private ActionBarClickListener actionBarClickListener;
    private SharePopupWindow sharePopup;
    private TocPopupWindow chapterPopup;
    private String currentTitle;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private TextView currentLayoutNameView;
    private PagePagerHelper.PageListener pageSwitchDelegate;
    /**
     * Set to true only by the banner's "not now" handler. While false, updateAddToLibraryView
     * hides both add-to-library buttons and offers the banner instead.
     */
    private boolean addToLibraryDismissed = false;
    /**
     * This flag and hasNewComment are combined in updateNotificationDot to decide whether the more
     * button shows its dot.
     */
    private boolean hasNewNotification = false;
    private boolean hasNewComment = false;
    /**
     * Guards against registering this view twice with the cache CollaborationManager, since both
     * the constructor and onAttachedToWindow register it.
     */
    private boolean collaborationListenerAdded = false;
    private DocumentViewerActivity activity;
    /**
     * Filters and controls share popup items. allowItem reuses the rules in canPerformAction.
     * shouldDismissOnClick keeps the popup open after a click on item 3 or 4 and closes it for
     * every other item.
     */
    private SharePopupWindow.ShareActionHandler sharePopupItemFilter = new SharePopupWindow.ShareActionHandler() {
        @Override
        public boolean allowItem(View view, int itemId) {
            return canPerformAction(itemId);
        }

        @Override
        public boolean shouldDismissOnClick(View view, int itemId) {
            return itemId != 3 && itemId != 4;
        }
    };

    /**
     * Sends share popup item clicks into this view's onClick, so items such as share_dossier,
     * mstr_share or export_pdf are dispatched by the same id checks as the bar buttons.
     */
    private SharePopupWindow.ItemClickListener sharePopupItemClickListener = new SharePopupWindow.ItemClickListener() {
        @Override
        public void onItemClicked(View view, int itemId) {
            RSDActionBarView.this.onClick(view);
        }
    };

    /**
     * One listener shared by the popups that the activity opens for this bar (the notification
     * panel and the options popup). It lets onPopupDismissed restart the auto refresh.
     */
    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            RSDActionBarView.this.onPopupDismissed();
        }
    };

    public RSDActionBarView(Context context) {
        // Delegates to the three-argument constructor, which registers this view as a
        // collaboration listener.
        this(context, null);
    }

    /**
     * True only when a current fragment exists, has a back target and reports the same document.
     * updateCollaborationVisibility uses it to hide the close button on tablets.
     */
    private boolean isCollaborationEnabled() {
        DossierFragment fragment = this.activity.getCurrentFragment();
        return fragment != null && fragment.hasBackTarget() && fragment.isSameDocument();
    }

    /**
     * Expects a current fragment. The result is true when Commander is enabled and the fragment is
     * either fit to screen or collapsed.
     */
    private boolean isLibraryAvailable() {
        return Commander.isEnabled() && (this.activity.getCurrentFragment().isFitToScreen() || this.activity.getCurrentFragment()
            .isCollapsed());
    }

    /**
     * Passes null to updateNewCommentDot on the activity's panel controller, when there is one, to
     * clear the new-comment marker.
     */
    private void clearCollaborationSelection() {
        CollaborationPanelController documentCache = activity.getCollaborationManager();
        if (documentCache != null) {
            documentCache.updateNewCommentDot(null);
        }
    }

    /**
     * The info button is hidden in both places here. Phones get the chapter button and tablets get
     * the TOC button, and both stay hidden while an overlay is active.
     */
    private void updateChapterButtons() {
        boolean isInfoWindowShown = activity.isOverlayActive();
        setVisibilityPair(infoButton, infoButtonInMenu, false);
        setVisibilityPair(chapterButton, null, !isInfoWindowShown && !ScreenUtils.isTablet(activity));
        setVisibilityPair(tocButton, null, !isInfoWindowShown && ScreenUtils.isTablet(activity));
    }

    /**
     * Builds the plus badge from a circle and two bars sized from 10dp, 1dp and 6dp.
     */
    private void updateAddToLibraryIconSizes() {
        int addBadgeSize = StyleUtils.roundDpToPx(10.0F, activity);
        int lineThickness = StyleUtils.roundDpToPx(1.0F, activity);
        int lineLength = StyleUtils.roundDpToPx(6.0F, activity);

        // keep the plus sign centered inside the circle
        if ((lineLength - lineThickness) % 2 != 0) {
            // Centring needs (length - thickness) and (badge - length) to be even so both gaps
            // split into whole pixels. With 30, 3 and 18 px, 18 - 3 = 15 is odd, so length becomes
            // 19. Then 30 - 19 = 11 is odd, so the badge becomes 31, leaving 8 px on each side of
            // a 19 px bar and 8 px on each side of the 3 px bar inside it.
            lineLength++;
        }
        if ((addBadgeSize - lineLength) % 2 != 0) {
            addBadgeSize++;
        }

        // The circle, vertical bar and horizontal bar must sit inside a FrameLayout, because their
        // layout params are cast to FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(ViewIds.add_circle).getLayoutParams();
        params.width = addBadgeSize;
        params.height = addBadgeSize;
        findViewById(ViewIds.add_circle).setLayoutParams(params);

        params = (FrameLayout.LayoutParams) findViewById(ViewIds.add_vertical).getLayoutParams();
        params.height = lineLength;
        params.width = lineThickness;
        findViewById(ViewIds.add_vertical).setLayoutParams(params);

        params = (FrameLayout.LayoutParams) findViewById(ViewIds.add_horizontal).getLayoutParams();
        params.width = lineLength;
        params.height = lineThickness;
        findViewById(ViewIds.add_horizontal).setLayoutParams(params);
    }

    /**
     * The collaboration icon is offered only when all of these hold: Commander is enabled, the
     * fragment is absent or not collapsed, the user has the project privilege, the server check
     * passes, no overlay is active and the collaboration server is connected.
     */
    private boolean isCollaborationActionVisible() {
        boolean isServerConnected = CollaborationManager.getInstance().isServerConnected();
        DossierFragment fragment = this.activity.getCurrentFragment();

        return Commander.isEnabled() && (fragment == null || !fragment.isCollapsed()) && isCollaborationFeatureEnabled()
            && isCollaborationSupported() && !activity.isOverlayActive() && isServerConnected;
    }

    /**
     * Decides whether the share button has anything to offer. Each share menu id is mapped to its
     * action type and checked with canPerformAction; the loop returns on the first allowed one and
     * yields false when none is allowed.
     */
    private boolean hasEnabledMenuItem() {
        for (int i = 0; i < SharePopupWindow.shareMenuIds.length; i++) {
            if (canPerformAction(SharePopupWindow.menuTypeForId(SharePopupWindow.shareMenuIds[i]))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the chapter popup lazily on first use and keeps it for later calls. It is shown only
     * when buildChapters returns a non-null array, so a document with no layouts leaves it closed.
     */
    private void showChapterList() {
        if (this.chapterPopup == null) {
            this.chapterPopup = new TocPopupWindow();
            this.chapterPopup.setSelectionListener(this);
            this.chapterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Use the internal dismiss listener to reset the action bar.
                    RSDActionBarView.this.onPopupDismissed();

                    // A dismiss that is still in progress keeps the TOC button tinted; the tint is
                    // cleared only once the popup has finished dismissing.
                    if (RSDActionBarView.this.chapterPopup.isDismissing()) {
                        return;
                    }

                    tintIconView(tocButton, false);
                }
            });
        }

        Chapter[] rsdChapters = this.buildChapters(this.chapters);
        String currentDossierId = activity.getCurrentFragment().getDocumentId();
        String title = activity.getCurrentFragment().getTitleValue();

        if (rsdChapters != null) {
            // The popup is told whether the fragment is fit to screen or collapsed. Once it is
            // shown, pending refresh messages are cancelled so the popup is not interrupted.
            this.chapterPopup.show(activity, title, activity.getDocumentModel(), rsdChapters, currentDossierId, activity
                .getCurrentFragment().isFitToScreen() || activity.getCurrentFragment().isCollapsed(), false);
            this.activity.cancelRefreshMessages();
        }
    }

    private void refreshSharePopup() {
        // Updates the share popup's items for the current network reachability; called after
        // showing it and on online or topic changes.
        SharePopupWindow.notifyVisibility(this.sharePopup, MstrApplication.getInstance().isNetworkReachable());
    }

    private void updateNotificationDot() {
        // Only a CustTopRightCircleIconView can draw the dot. A new comment or notification counts
        // only while its item is visible in the more menu; for example, hasNewComment with the
        // collaboration item GONE shows no dot.
        if (this.moreButton instanceof CustTopRightCircleIconView) {
            boolean isNotificationShown = notificationIconClickContainerInMenu.getVisibility() == VISIBLE;

            boolean isCollaborationShown = collaborationIconLayoutInMenu.getVisibility() == VISIBLE;
            ((CustTopRightCircleIconView) moreButton).setShowDot((hasNewComment && isCollaborationShown) || (hasNewNotification &&
                isNotificationShown));
        }
    }

    private String getCurrentLayoutKey() {
        // Returns the key of the current layout, or null when there are no chapters or the index
        // is -1 or out of range.
        if (this.chapters != null && this.currentLayoutIndex >= 0 && this.currentLayoutIndex < this.chapters.size()) {
            return this.chapters.get(this.currentLayoutIndex).getKey();
        }

        return null;
    }

    private String getCurrentLayoutTitle() {
        if (this.chapters != null && this.currentLayoutIndex >= 0 && this.currentLayoutIndex < this.chapters.size()) {
            BaseNode layout = this.chapters.get(this.currentLayoutIndex);
            // A layout with an empty title is shown under the default_chapter_name string. The
            // same fallback is used in buildChapters so the bar and the popup agree.
            return ((FormattedNode) layout.getBounds()).getTitle().isEmpty() ? this.getResources()
                .getString(StringResourceIds.default_chapter_name) : ((FormattedNode) layout.getBounds()).getTitle();
        }

        return null;
    }

    /**
     * Builds "document | layout" for the tablet title and shortens it when the measured text would
     * not fit. With no layout name the document title is returned alone.
     */
    private String getJoinedNames() {
        String docName = this.getCurrentTitle();
        String layoutName = this.getCurrentLayoutTitle();
        if (layoutName == null) {
            layoutName = "";
        }

        if (TextUtils.isEmpty(layoutName)) {
            return docName;
        }

        String joined = docName + " | " + layoutName;

        ViewGroup containerLayout = (ViewGroup) this.documentNameContainer.getParent();
        // Only 85% of the title container's inner width is counted as usable. A width of 1 or less
        // means the container has not been laid out yet, so the full string is returned
        // unmeasured.
        float containerWidth = (containerLayout.getWidth() - containerLayout.getPaddingStart() - containerLayout.getPaddingEnd()) * 0.85f;

        if (containerWidth <= 1) {
            return joined;
        }

        // ratio is the measured text width over the usable width; below 1 the text fits and is
        // returned unchanged.
        float expectedWidth = this.currentLayoutNameView.getPaint().measureText(joined);
        float ratio = expectedWidth / containerWidth;

        if (ratio < 1) {
            return joined;
        }

        // maxLength scales the combined character count by the overflow. For example, 30 + 10
        // characters measuring 600 px in a 400 px space give ratio 1.5 and maxLength 26. The
        // document name is longer and 10 <= 13, so it is cut to 26 - 10 = 16 characters plus
        // "...". Two 20-character names at ratio 2 give maxLength 20, and each is cut to 10
        // characters.
        int maxLength = (int) ((docName.length() + layoutName.length()) / ratio);
        // is going to spill, shrink the strings proportionally
        if (docName.length() > layoutName.length() && layoutName.length() <= maxLength / 2) {
            docName = docName.substring(0, maxLength - layoutName.length()) + "...";
        } else if (docName.length() <= layoutName.length() && docName.length() <= maxLength / 2) {
            layoutName = layoutName.substring(0, maxLength - docName.length()) + "...";
        } else {
            int amount = maxLength / 2;
            docName = docName.substring(0, amount) + "...";
            layoutName = layoutName.substring(0, amount) + "...";
        }

        return docName + " | " + layoutName;
    }

    private String getProjectID() {
        // With no activity set there is no fragment to ask, so null is returned.
        if (activity == null) {
            return null;
        }
        return activity.getCurrentFragment().getDataSource().getProjectId();
    }

    public ActionBarClickListener getActionBarClickListener() {
        return this.actionBarClickListener;
    }

    public View getCollaborationIconLayoutView() {
        // Large tablets host the collaboration icon in the more menu popup; other devices have it
        // in the bar itself.
        if (ScreenUtils.isLargeTablet(activity)) {
            return moreMenuPopup.getContentView().findViewById(ViewIds.dossier_collaboration_icon_layout);
        } else {
            return this.findViewById(ViewIds.dossier_collaboration_icon_layout);
        }
    }

    public View getCollaborationIconView() {
        if (ScreenUtils.isLargeTablet(activity)) {
            return moreMenuPopup.getContentView().findViewById(ViewIds.rsd_collaboration_button);
        } else {
            return this.findViewById(ViewIds.rsd_collaboration_button);
        }
    }

    public String getCurrentTitle() {
        return this.currentTitle;
    }

    /**
     * Returns null when there are no chapters; otherwise it builds a new array on each call.
     */
    public Chapter[] getRsdChapters() {
        return this.buildChapters(this.chapters);
    }

    public SharePopupWindow getSharePopupWindow() {
        return sharePopup;
    }

    public void updateBackButton() {
        // Counts history entries from the link-drill path when link drill is enabled, and from the
        // activity's stack otherwise.
        int linkDrillSize = LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? LinkDrillManager.INSTANCE.getLinkPathSize() : activity
            .getStackSize();
        DossierFragment frag = activity.getCurrentFragment();

        boolean hasPendingActions = activity.isReloading() && frag.isPendingAction();
        boolean hasStackElements = linkDrillSize > 1;
        boolean activeController = this.activity.isControllerBusy();
        // The back button shows when there is more than one entry to go back to, when a pending
        // action exists during a reload, or when the controller is busy.
        boolean canVisible = hasStackElements || hasPendingActions || activeController;

        View actionBar = this.findViewById(ViewIds.rsd_back_button);
        actionBar.setVisibility(canVisible ? View.VISIBLE : View.GONE);

        // Sets only the left padding: the wider left padding while a pending action exists, and
        // the normal spacing between items otherwise.
        int padding = getResources().getDimensionPixelSize(hasPendingActions ? DimenRes.rsd_actionbar_left_padding : DimenRes
            .rsd_actionbar_padding_between_items);
        actionBar.setPadding(padding, actionBar.getPaddingTop(), actionBar.getPaddingRight(), actionBar.getPaddingBottom());
    }

    public void setDismissListener() {
        activity.showNotificationPanel(popupDismissListener);
    }

    /**
     * Central click handler for both sets of buttons, for share popup items forwarded by
     * sharePopupItemClickListener, and for the banner's Add button. The clicked view is tinted as
     * pressed before anything else.
     */
    @Override
    public void onClick(View v) {
        tintIconView(v, true);
        int id = v.getId();

        // Every click except the more button and the add-to-library container closes the more
        // menu, so a menu item click also dismisses the menu it came from.
        if (id != ViewIds.rsd_more_button && id != ViewIds.rsd_add_to_library_container) {
            dismissMoreMenu();
        }

        // The activity cache is flushed on every click except the collaboration icon.
        if (id != ViewIds.dossier_collaboration_icon_layout) {
            this.activity.flushCache();
        }
        // Set when the auto add-to-library dialog takes over this click.
        boolean validTrigger = false;

        // The first add-to-library click, while the "used before" setting is false, opens
        // AutoAddToLibraryFragment instead of adding. onChoice then records the setting, so later
        // clicks go straight to the listener.
        if ((id == ViewIds.rsd_add_to_library_container || id == ViewIds.action_text) && !ScreenUtils.getBooleanSetting(this
            .getContext(), DossierOptionsPanel.useAddToLibraryBeforeKey) && this.activity != null && !this.activity.isFinishing()) {
            FragmentManager fManager = this.activity.getSupportFragmentManager();
            AutoAddToLibraryFragment dialog = new AutoAddToLibraryFragment();
            dialog.setListener(this);

            dialog.show(fManager, "autoAddToLibrary");
            validTrigger = true;
        }

        // Share and the chapter list are handled here directly and run even when no
        // ActionBarClickListener is set.
        if (id == ViewIds.rsd_share_button) {
            activity.dismissPopupIfShowing(false);

            activity.flushCache();

            showSharePopup(v);
            this.refreshSharePopup();
        } else if (id == ViewIds.rsd_document_name_container || id == ViewIds.rsd_toc_button) {
            showChapterList();
        } else if (this.actionBarClickListener != null) {
            if (id == ViewIds.rsd_close_button) {
                this.actionBarClickListener.onCloseButtonClicked(v);
            } else if (id == ViewIds.rsd_back_button) {
                this.actionBarClickListener.onBackButtonClicked(v);
            } else if (id == ViewIds.rsd_pageby_button) {
                this.actionBarClickListener.onGroupByItemClicked(v);
            } else if (id == ViewIds.rsd_reprompt_button) {
                this.actionBarClickListener.onRePromptItemClicked(v);
            } else if (id == ViewIds.rsd_offline_trans_button || id == ViewIds.rsd_offline_trans_icon) {
                this.actionBarClickListener.onOfflineTransactionItemClicked(v);
            } else if (id == ViewIds.share_dossier) {
                // share_dossier is an item of the share popup, reached through the forwarding item
                // listener once showSharePopup has created that popup.
                sharePopup.showShareDialog(this.activity.getSupportFragmentManager());
            } else if (id == ViewIds.annotations) {
                this.actionBarClickListener.onAnnotationItemClicked(v);
            } else if (id == ViewIds.rsd_info_button || id == ViewIds.info_button) {
                this.actionBarClickListener.onInfoItemClicked(v);
            } else if (id == ViewIds.rsd_reset_button) {
                this.actionBarClickListener.onResetItemClicked(v);
            } else if (id == ViewIds.mstr_share) {
                this.actionBarClickListener.onShareClicked(this.sharePopup.getContentView(), v);
            } else if (id == ViewIds.pdf_downloaded) {
                ShareHelper.openExportedFile(this.activity, "pdf", this.activity.getDocumentModel());
            } else if (id == ViewIds.export_pdf) {
                sharePopup.refresh();
            } else if (id == ViewIds.rsd_add_to_library_container || id == ViewIds.action_text) {
                // In case the auto add to library dialog was skipped, this is the
                // default behavior.
                if (!validTrigger) {
                    this.actionBarClickListener.onAddToLibraryPerformed(v);
                    setViewsVisibility(v, null, true);
                }
            } else if (id == ViewIds.dossier_collaboration_icon_layout) {
                this.actionBarClickListener.onCollaborationClicked(v);
                // Only large tablets keep the collaboration icon tinted as active after the click.
                if (ScreenUtils.isLargeTablet(activity)) {
                    setCollaborationActive(true);
                }
            } else if (id == ViewIds.rsd_more_button) {
                // The menu is anchored to the activity's action bar view rather than to the
                // clicked button, and the add-to-library badge on the more button is tinted as
                // pressed with it.
                showMoreMenu(activity.getActionBarView());
                tintIconView(findViewById(ViewIds.add_to_library_badge), true);
            } else if (id == ViewIds.rsd_notification_icon_click_container) {
                this.actionBarClickListener.onNotificationClicked(v);
            } else if (id == ViewIds.rsd_action_options_container) {
                this.actionBarClickListener.onOptionsClicked(v);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pad the title container so its content stays centered in the action bar.
        ViewGroup parent = (ViewGroup) this.documentNameContainer.getParent();
        // offset is the gap to the right of the title container minus the gap to its left. With a
        // width of 1000 and the container spanning 200 to 700, the gaps are 300 and 200, so offset
        // 100 becomes start padding and the content centre moves from 450 to 500, the middle of
        // the bar. A negative offset becomes end padding instead. The padding is set only when it
        // differs, so a pass that has already applied it does not request another layout.
        int offset = getWidth() - parent.getRight() - parent.getLeft();
        if (offset < 0) {
            int paddingEnd = parent.getPaddingEnd();
            int endPadding = -offset;
            if (paddingEnd != endPadding) {
                parent.setPadding(0, 0, endPadding, 0);
            }
        } else if (parent.getPaddingStart() != offset) {
            parent.setPadding(offset, 0, 0, 0);
        }
    }

    public void setDismissListenerSilent() {
        // Opens the activity's options popup with the shared dismiss listener; the false argument
        // is passed through unchanged.
        activity.showOptionsPopup(false, popupDismissListener);
    }

    public void refreshMenuState() {
        // Recomputes the chapter buttons, the add-to-library offer, reset visibility and share
        // visibility for the current fragment. It expects a current fragment.
        boolean isDemoServer = MstrApplication.getInstance().isDemoMode();

        this.updateChapterButtons();

        DossierFragment fragment = activity.getCurrentFragment();
        boolean shouldHideAddToLibrary = fragment.isFitToScreen() || fragment.isCollapsed() || fragment.isRestoring() || fragment
            .hasBackTarget();
        // The add-to-library offer applies only to non-tablet devices, outside demo mode, outside
        // a personal view, and when the fragment is not fit to screen, collapsed, restoring or
        // showing a back target.
        updateAddToLibraryView(!MstrApplication.getInstance().isTablet() && !isDemoServer && !activity.getCurrentFragment().isPersonalView() && !shouldHideAddToLibrary,
            false);

        // Reset is visible only when neither demo mode nor any of those hiding conditions applies.
        setResetVisible(isDemoServer || shouldHideAddToLibrary ? false : true);

        updateShareVisibility();
    }

    public void updateButtonsAsync() {
        // Posts its work to the UI thread, so callers on other threads, such as onAccessChanged,
        // can use it.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // updateInfoVisibility must run first, because the enabled state below reads the
                // collaboration icon's visibility.
                updateInfoVisibility();
                boolean isCollaborationAllowed = isCollaborationAllowed() && !activity.isReloading();

                boolean isCollaborationVisible = isCollaborationAllowed && collaborationIconLayout.getVisibility() == View
                    .VISIBLE ? true : false;
                collaborationIconLayout.setEnabled(isCollaborationVisible);
                collaborationIconLayoutInMenu.setEnabled(isCollaborationVisible);
                collaborationButton.setEnabled(isCollaborationVisible);
                // Once the offline dossier is ready the button gets the pressed tint. Otherwise
                // its text colour follows the enabled state.
                if (isDocumentViewerActive()) {
                    tintIconView(collaborationButton, true);
                } else {
                    ((TextView) collaborationButton).setTextColor(getResources().getColor(isCollaborationVisible ? ColorRes
                        .color_primary_theme : ColorRes.rsd_actionbar_button_disabled_color));
                }
                // On large tablets the more menu holds its own collaboration entry, which is
                // updated separately. The new-comment flag is also cleared there when the library
                // is available.
                if (moreMenuPopup != null && ScreenUtils.isLargeTablet(RSDActionBarView.this.getContext())) {
                    moreMenuPopup.setCollaborationEnabled(isCollaborationVisible);
                    if (isLibraryAvailable()) {
                        setHasNewComment(false);
                    }
                }

                if (isCollaborationVisible) {
                    clearCollaborationSelection();
                }
            }
        });
    }

    /**
     * Shows the collaboration icon, in the action bar and in the more menu, only when collaboration can be used.
     */
    public void updateInfoVisibility() {
        // The icon shows when isCollaborationActionVisible holds and either the fragment has no
        // back target or the activity can show online content. Otherwise both copies are GONE.
        boolean hasOnlineCollaboration = hasCollaborationSession();
        boolean isCollaborationActionVisible = (!hasOnlineCollaboration && isCollaborationActionVisible()) || (isCollaborationActionVisible
            () && activity.canShowOnlineContent());
        int visibility = !isCollaborationActionVisible ? View.GONE : View.VISIBLE;
        collaborationIconLayoutInMenu.setVisibility(visibility);
        collaborationIconLayout.setVisibility(visibility);
    }

    public void setActionBarClickListener(ActionBarClickListener actionBarClickListener) {
        this.actionBarClickListener = actionBarClickListener;
    }

    public void setActivity(DocumentViewerActivity activity) {
        this.activity = activity;
    }

    public void setCurrentTitle(final String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public void setHasNewComment(boolean hasNewComment) {
        this.hasNewComment = hasNewComment;
        updateNotificationDot();
    }

    public void setHasNewNotification(boolean hasNewNotification) {
        this.hasNewNotification = hasNewNotification;
        updateNotificationDot();
    }

    public void setUpForFullScreen(DossierFragment fragment) {
        // Leaves everything unchanged unless the fragment, its controller, the document controller
        // and the document view all exist. Refresh messages are cancelled before the document is
        // checked for null.
        if (fragment == null || fragment.getController() == null || fragment.getController().getDocumentController() == null || fragment
            .getController().getDocumentController().getDocumentView() == null) {
            return;
        }
        DocumentSettings document = fragment.getDocument();

        activity.cancelRefreshMessages();
        if (document == null) {
            return;
        }

        boolean isFullScreen = fragment.isPressed();
        // Sticky mode means full screen in report mode. The bar stays hidden behind a floating
        // toggle instead of being hidden outright.
        boolean isSticky = isFullScreen && fragment.isReportMode();

        if (isFullScreen) {
            if (isSticky) {
                // The floating toggle button
                RootViewerContainer baseContainer = fragment.getController().getDocumentController().getDocumentView();
                // The toggle is added only once per document view, so repeated calls do not stack
                // overlays.
                if (!baseContainer.isOverlayAdded()) {
                    baseContainer.addOverlayView(activity.createActionBarToggle(), activity.createToggleLayoutParams());
                }

                // Auto refresh is scheduled only while the support action bar is showing and the
                // activity is not used as the home screen.
                if (activity.getSupportActionBar().isShowing() && !activity.isUsedAsHomeScreen()) {
                    activity.scheduleAutoRefresh();
                }
            } else {
                activity.setActionBarVisible(false);
            }
        } else {
            activity.setActionBarVisible(true);
        }
    }

    public void setUpForLayout(DossierFragment fragment) {
        // While an overlay is active only the title is refreshed; otherwise the chapter list is
        // rebuilt from the fragment's controller, which also refreshes the title.
        if (activity.isOverlayActive()) {
            updateTitleView();
        } else if (fragment.getDocument() != null) {
            this.updateChapterList(null, fragment.getController());
        }
    }

    /**
     * Sets visibility and enabled state of every menu icon for the fragment. A null fragment
     * changes nothing. It relies on initViews having created moreMenuPopup.
     */
    public void setUpMenuIcons(DossierFragment fragment) {
        if (fragment != null) {
            boolean isOverlayActive = activity.isOverlayActive();
            boolean showPageBy = fragment.isPageBySupported() && !isOverlayActive;
            setVisibilityPair(pagebyButton, pagebyButtonInMenu, showPageBy);
            boolean showReprompt = fragment.isRepromptSupported() && !isOverlayActive;
            setVisibilityPair(repromptButton, repromptButtonInMenu, showReprompt);

            OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
            // With Commander enabled, only queued entries for this data source and message count.
            // Otherwise any queued group counts.
            boolean hasTransactions = Commander.isEnabled() && queue.countEntriesFor(fragment.getDataSource(), fragment
                .getMessageId()) > 0 || !Commander.isEnabled() && queue.hasGroups();
            boolean showOfflineTransactions = fragment.getDocument() != null && hasTransactions && !isOverlayActive;
            setVisibilityPair(offlineTransIcon, offlineTransButtonInMenu, showOfflineTransactions);
            if (hasTransactions && Commander.isEnabled()) {
                // The badge shows at most 99, so a count of 150 is displayed as "99". The text is
                // set only in the Commander case; otherwise it keeps its previous value.
                int count = queue.countEntriesFor(fragment.getDataSource(), fragment.getMessageId());
                ((TextView) offlineTransCount).setText(count > 99 ? String.valueOf(99) : String.valueOf(count));
                ((TextView) offlineTransCountInMenu).setText(count > 99 ? String.valueOf(99) : String.valueOf(count));
            }
            setVisibilityPair(offlineTransCount, offlineTransCountInMenu, showOfflineTransactions);

            boolean enabled = isCollaborationAllowed();
            // refreshMenuState runs after enabled is read but before the loop, so the loop's
            // enabled state and colour are applied to visibility that is already up to date.
            refreshMenuState();
            for (int i = 0; i < toolbarButtonIds.length; i++) {
                View view = findViewById(toolbarButtonIds[i]);
                View menuView = moreMenuPopup.getContentView().findViewById(toolbarButtonIds[i]);
                setViewEnabledWithColor(view, enabled);
                setViewEnabledWithColor(menuView, enabled);
            }
            setViewEnabledWithColor(findViewById(ViewIds.rsd_notification_icon), enabled);
            updateButtonsAsync();
            updateLibraryButtons(enabled && MstrApplication.getInstance().isNetworkReachable());

            // Reset is enabled only when the menu is allowed, the network is reachable, and either
            // displayMode is above 0 or partial manipulations exist.
            boolean resetEnabled = enabled && (activity.displayMode > 0 || activity.hasPartialManipulations()) && MstrApplication.getInstance()
                .isNetworkReachable();
            setViewEnabledWithColor(resetButton, resetEnabled);
            setViewEnabledWithColor(resetButtonInMenu, resetEnabled);
            if (moreMenuPopup != null && ScreenUtils.isLargeTablet(getContext())) {
                moreMenuPopup.setResetEnabled(resetEnabled);
            }

            // setViewEnabledWithColor has just reset icon colours, so buttons whose popup or panel
            // is still open get their pressed tint back.
            if (sharePopup != null && sharePopup.isShowing()) {
                tintIconView(shareButton, true);
            }
            if (activity.getActiveController() != null && activity.getActiveController().isGroupbyVisible()) {
                tintIconView(pagebyButton, true);
            }
        }
    }

    public void setUpdateDelegateForPageSwitch(PagePagerHelper.PageListener listener) {
        this.pageSwitchDelegate = listener;
    }

    public void updateCollaborationVisibility() {
        // Both flags come from the current fragment. The options and notification items need a
        // back target plus the activity's permission. On tablets the close button is hidden only
        // when isCollaborationEnabled also holds, and on phones it is always visible.
        boolean onlineCollaborationEnabled = hasCollaborationSession();
        boolean hasCollaborationSession = isCollaborationEnabled();

        int actionOptionsVisibility = activity.getCanShowOptionsPopup() && onlineCollaborationEnabled ? View.VISIBLE : View.GONE;
        actionOptionsContainerInMenu.setVisibility(actionOptionsVisibility);
        actionOptionsContainer.setVisibility(actionOptionsVisibility);

        int notificationIconVisibility = activity.canShowPresenter() && onlineCollaborationEnabled ? View.VISIBLE : View.GONE;
        notificationIconClickContainer.setVisibility(notificationIconVisibility);
        notificationIconClickContainerInMenu.setVisibility(notificationIconVisibility);

        if (MstrApplication.getInstance().isTablet()) {
            // With no current fragment on a tablet, the close button keeps its previous
            // visibility.
            if (activity.getCurrentFragment() != null) {
                closeButton.setVisibility(hasCollaborationSession ? View.GONE : View.VISIBLE);
            }
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void applyCollaborationStyle() {
        // The user profile is bound into both the more menu content and the bar, and only when the
        // activity can show the options popup.
        if (activity.getCanShowOptionsPopup()) {
            LibraryActionBar.UserProfileBinder.bindUserProfile(activity, (ViewGroup) moreMenuPopup.getContentView());
            LibraryActionBar.UserProfileBinder.bindUserProfile(activity, (ViewGroup) this);
        }
    }

    public void updateShareVisibility() {
        // Share is visible in both places only when at least one share action is allowed and the
        // fragment has no back target.
        boolean onlineCollaborationEnabled = hasCollaborationSession();
        boolean hasEnabledMenuItem = hasEnabledMenuItem();
        int shareDossierVisibility = (hasEnabledMenuItem && !onlineCollaborationEnabled) ? View.VISIBLE : View.GONE;
        shareButton.setVisibility(shareDossierVisibility);
        shareButtonInMenu.setVisibility(shareDossierVisibility);
    }

    public RSDActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons free their space in the bar. Either view
     * may be null, and a null one is skipped.
     */
    private void setVisibilityPair(View view1, View view2, boolean visible) {
        if (view1 != null) {
            view1.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (view2 != null) {
            view2.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setActionButtonState(View actionBar, boolean enabled) {
        // Looks for ViewIds.action_button inside the given view, such as the add-to-library banner
        // under the activity's content view, and sets its enabled state.
        if (actionBar != null) {
            View button = actionBar.findViewById(ViewIds.action_button);
            ScreenUtils.setButtonEnabled(button, enabled);
        }
    }

    private void setViewEnabledWithColor(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        // Enabled views use the primary theme colour and disabled ones the disabled action bar
        // colour.
        int enabledColor = getResources().getColor(enabled ? ColorRes.color_primary_theme : ColorRes
            .rsd_actionbar_button_disabled_color);

        // The title container is enabled and recoloured only on phones with no active overlay. On
        // tablets, and while an overlay is shown, updateTitleView owns its state.
        if (view.getId() == ViewIds.rsd_document_name_container) {
            if (!ScreenUtils.isTablet(MstrApplication.getInstance()) && (activity == null || !activity.isOverlayActive())) {
                currentLayoutNameView.setTextColor(enabledColor);
                view.setEnabled(enabled);
            }
        } else {
            view.setEnabled(enabled);
        }
        // Only icon-font views are recoloured here; other views just change their enabled state.
        if (view instanceof IconFontTextView) {
            ((TextView) view).setTextColor(enabledColor);
        }
    }

    private void updateLibraryButtons(boolean enabled) {
        ScreenUtils.setButtonEnabled(addToLibraryContainerInMenu, enabled);
        ScreenUtils.setButtonEnabled(addToLibraryContainer, enabled);
    }

    public void setResetVisible(boolean isVisible) {
        // Reset is also hidden in both places while an overlay is active, whatever the caller
        // asked for.
        boolean shouldTabletResetVisible = isVisible && !activity.isOverlayActive();
        setVisibilityPair(resetButton, resetButtonInMenu, shouldTabletResetVisible);
    }

    public void dismissSharePopup() {
        // Acts on the chapter popup, not on sharePopup.
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
    }

    public void applyFullScreen(boolean fullscreen) {
        // Reapplies the side padding and swaps between the more button (normal mode) and the
        // inline icon row plus left icons (full screen).
        int sidePadding = ScreenUtils.getSidePadding(this.getContext());
        setPadding(sidePadding, 0, sidePadding, 0);
        // Full screen hides the more button and shows the
        // inline icons.
        moreButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        clearCollaborationSelection();
        menuIconsContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        setLeftIconsVisible(fullscreen);

        if (sharePopup != null && sharePopup.isShowing()) {
            // An open share popup is closed when the mode changes.
            sharePopup.closePopup();
        }

        if (chapterPopup != null && chapterPopup.isShowing()) {
            // The chapter popup is toggled rather than dismissed.
            chapterPopup.toggle();
        }
    }

    public boolean isAnyPopupShowing() {
        // Counts as busy whenever any of the bar's three popups, an activity popup, document
        // loading or a showing collaboration panel is present.
        return moreMenuPopup != null && moreMenuPopup.isShowing() || sharePopup != null && sharePopup.isShowing() || chapterPopup != null &&
            chapterPopup.isShowing() || activity.hasPopupOpen() || activity.isLoadingDocument() || (activity.getCollaborationManager() != null &&
            activity.getCollaborationManager().isPanelShowing());
    }

    /**
     * Looks up every bar and menu view and wires their clicks to this view. It must run after
     * setActivity, because the popup is built with the activity, and before methods that touch the
     * view fields.
     */
    public void initViews() {
        ensureMoreMenuPopup();
        View moreMenuContent = moreMenuPopup.getContentView();

        closeButton = findViewById(ViewIds.rsd_close_button);
        backButton = findViewById(ViewIds.rsd_back_button);
        moreButton = findViewById(ViewIds.rsd_more_button);

        infoButton = findViewById(ViewIds.rsd_info_button);
        resetButton = findViewById(ViewIds.rsd_reset_button);
        repromptButton = findViewById(ViewIds.rsd_reprompt_button);
        pagebyButton = findViewById(ViewIds.rsd_pageby_button);
        offlineTransIcon = findViewById(ViewIds.rsd_offline_trans_icon);
        offlineTransCount = findViewById(ViewIds.rsd_offline_trans_count);

        chapterButton = findViewById(ViewIds.rsd_chapter_button);
        shareButton = findViewById(ViewIds.rsd_share_button);
        addToLibraryContainer = findViewById(ViewIds.rsd_add_to_library_container);
        collaborationIconLayout = findViewById(ViewIds.dossier_collaboration_icon_layout);
        collaborationButton = findViewById(ViewIds.rsd_collaboration_button);
        actionOptionsContainer = findViewById(ViewIds.rsd_action_options_container);
        notificationIconClickContainer = findViewById(ViewIds.rsd_notification_icon_click_container);
        notificationIcon = findViewById(ViewIds.rsd_notification_icon);
        tocButton = findViewById(ViewIds.rsd_toc_button);

        resetButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_reset_button);
        addToLibraryContainerInMenu = moreMenuContent.findViewById(ViewIds.rsd_add_to_library_container);
        infoButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_info_button);
        offlineTransButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_offline_trans_button);
        offlineTransCountInMenu = moreMenuContent.findViewById(ViewIds.rsd_offline_trans_count);
        repromptButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_reprompt_button);
        pagebyButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_pageby_button);
        collaborationIconLayoutInMenu = moreMenuContent.findViewById(ViewIds.dossier_collaboration_icon_layout);
        shareButtonInMenu = moreMenuContent.findViewById(ViewIds.rsd_share_button);
        notificationIconClickContainerInMenu = moreMenuContent.findViewById(ViewIds.rsd_notification_icon_click_container);
        notificationIconInMenu = moreMenuContent.findViewById(ViewIds.rsd_notification_icon);
        actionOptionsContainerInMenu = moreMenuContent.findViewById(ViewIds.rsd_action_options_container);

        menuIconsContainer = findViewById(ViewIds.viewMenuIcons);
        documentNameContainer = findViewById(ViewIds.rsd_document_name_container);

        int sidePadding = ScreenUtils.getSidePadding(this.getContext());
        setPadding(sidePadding, 0, sidePadding, 0);
        // Tablets start with the inline icons and the left icon group. Phones start with
        // everything behind the more button.
        boolean isTablet = ScreenUtils.isTablet(this.getContext());

        moreButton.setVisibility(isTablet ? View.GONE : View.VISIBLE);
        menuIconsContainer.setVisibility(isTablet ? View.VISIBLE : View.GONE);
        setLeftIconsVisible(isTablet);

        this.currentLayoutNameView = (TextView) this.findViewById(ViewIds.rsd_current_layout_name);

        resetButtonInMenu.setOnClickListener(this);
        addToLibraryContainerInMenu.setOnClickListener(this);
        infoButtonInMenu.setOnClickListener(this);
        offlineTransButtonInMenu.setOnClickListener(this);
        offlineTransCountInMenu.setOnClickListener(this);
        repromptButtonInMenu.setOnClickListener(this);
        pagebyButtonInMenu.setOnClickListener(this);
        collaborationIconLayoutInMenu.setOnClickListener(this);
        shareButtonInMenu.setOnClickListener(this);
        actionOptionsContainerInMenu.setOnClickListener(this);
        notificationIconClickContainerInMenu.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        pagebyButton.setOnClickListener(this);
        repromptButton.setOnClickListener(this);
        offlineTransIcon.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        this.addToLibraryContainer.setOnClickListener(this);
        this.collaborationIconLayout.setOnClickListener(this);
        this.actionOptionsContainer.setOnClickListener(this);
        this.notificationIconClickContainer.setOnClickListener(this);
        this.tocButton.setOnClickListener(this);
        this.documentNameContainer.setOnClickListener(this);

        // Runs after the lookups above so the badge parts are found in this layout.
        updateAddToLibraryIconSizes();

        // On tablets the close button shows the home icon glyph at 20sp.
        if (MstrApplication.getInstance().isTablet()) {
            ((IconFontTextView) closeButton).setText(StringResourceIds.action_bar_home_icon);
            ((IconFontTextView) closeButton).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        }

        updateCollaborationVisibility();
    }

    public boolean dismissChapterPopup() {
        // Returns true only when a showing chapter popup was actually dismissed.
        if (this.chapterPopup != null && this.chapterPopup.isShowing()) {
            this.chapterPopup.dismiss();
            return true;
        }
        return false;
    }

    public void onPopupDismissed() {
        // Auto refresh is restarted after a popup closes, but only while the activity reports
        // isPressed.
        if (activity.isPressed()) {
            activity.scheduleAutoRefresh();
        }
    }

    /**
     * Sets the title text, colour and clickability in one of three modes: overlay, tablet or
     * phone. It does nothing before setActivity.
     */
    public void updateTitleView() {
        if (activity == null) {
            return;
        }
        boolean isInfoWindowActive = activity.isOverlayActive();
        this.updateChapterButtons();

        // With an overlay active, the title shows the document title and cannot be tapped.
        if (isInfoWindowActive) {
            this.chapterButton.setVisibility(View.GONE);

            this.currentLayoutNameView.setTextColor(activity.getColor(ColorRes.color_primary_theme));
            this.currentLayoutNameView.setText(this.getCurrentTitle());
            this.documentNameContainer.setEnabled(false);
        } else if (ScreenUtils.isTablet(activity)) {
            this.chapterButton.setVisibility(View.GONE);

            this.currentLayoutNameView.setTextColor(activity.getColor(ColorRes.color_primary_text));
            this.currentLayoutNameView.setText(this.getJoinedNames());
            this.documentNameContainer.setEnabled(false);
        } else {
            // Phones show the current layout name, falling back to the document title, and the
            // title opens the chapter list.
            this.chapterButton.setVisibility(View.VISIBLE);

            this.currentLayoutNameView.setTextColor(activity.getColor(ColorRes.color_primary_theme));
            String name = this.getCurrentLayoutTitle();
            this.currentLayoutNameView.setText(TextUtils.isEmpty(name) ? this.getCurrentTitle() : name);
            this.documentNameContainer.setEnabled(true);
        }
        this.currentLayoutNameView.requestLayout();
    }

    public RSDActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Registers with the cache CollaborationManager as soon as the view is built;
        // onDetachedFromWindow removes it and onAttachedToWindow adds it back.
        super(context, attrs, defStyleAttr);
        com.ralrerix.android.cache.CollaborationManager.getInstance().addListener(this);
        collaborationListenerAdded = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!collaborationListenerAdded) {
            com.ralrerix.android.cache.CollaborationManager.getInstance().addListener(this);
            collaborationListenerAdded = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach keeps the singleton manager from holding this view once it
        // leaves the window.
        com.ralrerix.android.cache.CollaborationManager.getInstance().removeListener(this);
        collaborationListenerAdded = false;
        super.onDetachedFromWindow();
    }

    public void showMoreMenu(View anchor) {
        // Does nothing until ensureMoreMenuPopup has created the popup.
        if (moreMenuPopup != null) {
            moreMenuPopup.showAnchored(anchor);
        }
    }

    /**
     * Shows or removes the "not added to library" banner over the activity's content view. It is
     * never shown while the activity is reloading.
     */
    public void showAddToLibraryDialog(boolean show) {
        boolean canShowDialog = show && !this.activity.isReloading();
        final ViewGroup viewTostShareLayout = (ViewGroup) this.activity.findViewById(android.R.id.content);

        if (canShowDialog) {
            BannerUtils.showActionBanner(activity, (ViewGroup) activity.findViewById(android.R.id.content), 0, activity.getString
                (StringResourceIds.DOCUMENT_NOT_ADDED_TO_LIBRARY), this.activity.getString(StringResourceIds.ADD_CAPITAL), new View
                .OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Add button goes through onClick, whose add-to-library branch also
                    // accepts ViewIds.action_text.
                    RSDActionBarView.this.onClick(v);
                }
            }, this.activity.getString(StringResourceIds.NOT_NOW_FOR_ADD_TO_LIBRARY), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Not now" marks the offer as dismissed and reruns updateAddToLibraryView
                    // with animation, so the regular add-to-library button takes the banner's
                    // place.
                    addToLibraryDismissed = true;
                    updateAddToLibraryView(true, true);
                }
            }, true);

            // The banner's action button is enabled only while the network is reachable.
            setActionButtonState(viewTostShareLayout, MstrApplication.getInstance().isNetworkReachable());
        } else {
            BannerUtils.dismissActionBanner(viewTostShareLayout, false, null);
        }
    }

    /**
     * Static, so popups and other bars can reuse it. A null view is ignored, and views whose label
     * is text (info, close, back, downloaded PDF) are never tinted.
     */
    public static void tintIconView(final View v, boolean pressed) {
        if (v == null) {
            return;
        }

        List<Integer> hasText = Arrays.asList(new Integer[]{ViewIds.info_button, ViewIds.rsd_close_button, ViewIds.rsd_back_button,
            ViewIds.pdf_downloaded});
        if (hasText.contains(v.getId())) {
            return;
        }

        // The pressed colour wins. Otherwise the colour follows the view's own enabled state.
        int tintColor = v.getResources().getColor(pressed ? ColorRes.rsd_actionbar_icon_clicked_color : (v.isEnabled() ? ColorRes
            .color_primary_theme : ColorRes.rsd_actionbar_button_disabled_color));
        // A container that is not itself an icon font view is tinted through the collaboration
        // icon or offline transaction icon it holds, and only on tablets.
        View collaborationButton = v.findViewById(ViewIds.rsd_collaboration_button);
        View offlineTransIcon = v.findViewById(ViewIds.rsd_offline_trans_icon);
        if (v instanceof IconFontTextView) {
            ((IconFontTextView) v).setTextColor(tintColor);
        } else if (collaborationButton != null && ScreenUtils.isTablet(v.getContext())) {
            ((IconFontTextView) collaborationButton).setTextColor(tintColor);
        } else if (offlineTransIcon != null && ScreenUtils.isTablet(v.getContext())) {
            ((IconFontTextView) offlineTransIcon).setTextColor(tintColor);
        }

        // The badge is a drawn circle, so its background drawable is recoloured and the plus bars
        // are dimmed to 0.8 alpha while pressed.
        if (v.getId() == ViewIds.add_to_library_badge) {
            GradientDrawable addCircleBackground = (GradientDrawable) v.findViewById(ViewIds.add_circle).getBackground();

            addCircleBackground.setColor(tintColor);
            v.findViewById(ViewIds.add_horizontal).setAlpha(pressed ? 0.8f : 1);
            v.findViewById(ViewIds.add_vertical).setAlpha(pressed ? 0.8f : 1);

            // make sure we flush the changes immediately
            addCircleBackground.invalidateSelf();
        }
    }

    private void setLeftIconsVisible(boolean isVisible) {
        findViewById(ViewIds.left_icons_for_tablets).setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void onChoice(View view, boolean doNotAskAgainSelected) {
        if (actionBarClickListener != null) {
            actionBarClickListener.onAddToLibraryPerformed(view);
        }

        ScreenUtils.setBooleanSetting(activity, DossierOptionsPanel.autoAddToLibraryKey, doNotAskAgainSelected);
        ScreenUtils.setBooleanSetting(activity, DossierOptionsPanel.useAddToLibraryBeforeKey, true);
        setViewsVisibility(addToLibraryContainerInMenu, addToLibraryContainer, true);
    }

    /**
     * Swaps the add-to-library icon for its progress bar, or back again, inside the given bar or
     * menu.
     */
    public void updateAddToLibraryLayout(View actionBar, boolean inProgress) {
        View addToLibraryContainer = actionBar.findViewById(ViewIds.rsd_add_to_library_container);
        if (addToLibraryContainer == null) {
            return;
        }

        // Pin the container to its current size so swapping in the progress bar does not resize it.
        ViewGroup.LayoutParams params = addToLibraryContainer.getLayoutParams();
        // Negative sizes are the WRAP_CONTENT or MATCH_PARENT markers. They are replaced by the
        // current pixel size only once the container has a measured width and height above zero.
        if (params.width < 0 || params.height < 0) {
            int width = addToLibraryContainer.getWidth();
            int height = addToLibraryContainer.getHeight();

            if (width > 0 && height > 0) {
                params.width = addToLibraryContainer.getWidth();
                params.height = addToLibraryContainer.getHeight();
                ViewGroup parent = (ViewGroup) addToLibraryContainer.getParent();
                parent.updateViewLayout(addToLibraryContainer, params);
            }
        }

        View addToLibrary = actionBar.findViewById(ViewIds.rsd_add_to_library);
        View libraryProgress = actionBar.findViewById(ViewIds.rsd_add_to_library_progressbar);

        addToLibrary.setVisibility(inProgress ? GONE : VISIBLE);
        libraryProgress.setVisibility(inProgress ? VISIBLE : GONE);
    }

    public void setCollaborationActive(boolean active) {
        tintIconView(collaborationButton, active);
    }

    public boolean isCollaborationAllowed() {
        // Menu actions are allowed only when the activity's menu is enabled and no info window
        // controller is showing.
        boolean isInfoWindowShown = activity.isInfoWindowControllerShowing();
        return activity.isMenuEnabled() && !isInfoWindowShown;
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // Going offline marks the topic as unsubscribed, and the share popup is refreshed in
        // either case.
        if (!online) {
            setTopicSubscribed(false);
        }
        this.refreshSharePopup();
    }

    /**
     * Rebuilds the chapter list for the current fragment. A commander that belongs to another
     * fragment is ignored, and nothing changes when the fragment has no controller, no document or
     * no pages.
     */
    public void updateChapterList(AdapterView.OnItemSelectedListener itemSelectedListener, Commander commander) {
        DossierFragment currentFragment = activity.getCurrentFragment();

        if (commander == null || commander.getDossierFragment() == currentFragment) {
            if (currentFragment.getController() == null || currentFragment.getDocument() == null) {
                return;
            }

            Commander currentCommander = currentFragment.getController();
            List<ContainerNode> containerNodes = LayoutController.getPagesForOrientation(currentFragment.getDocument(), activity
                .getTransaction());
            if (containerNodes.size() < 1) {
                return;
            }
            // The index is reset before reading the stored one, so without a document controller
            // or mini view controller no layout is marked current.
            this.currentLayoutIndex = -1;
            if (currentCommander != null && currentCommander.getDocumentController() != null) {
                LayoutController layoutController = currentCommander.getDocumentController().getMiniViewController();

                // When the caller gives no listener, the mini view controller's own listener is
                // used, so chapter clicks still reach the layout switcher.
                if (itemSelectedListener == null && layoutController != null) {
                    itemSelectedListener = layoutController.getItemSelectedListener();
                }

                if (layoutController != null) {
                    this.currentLayoutIndex = layoutController.getStoredIndexFor(activity.getTransaction());
                }
            }

            this.chapters = containerNodes;
            this.itemSelectedListener = itemSelectedListener;

            this.updateTitleView();

            // An open chapter popup is refreshed in place with the new chapters and current key.
            if (chapterPopup != null && chapterPopup.isShowing()) {
                chapterPopup.updateChapters(this.buildChapters(this.chapters), this.getCurrentLayoutKey());
            }

            // The delegate is notified even when the index is -1.
            this.notifyPageSwitch(this.currentLayoutIndex);
        }
    }

    /**
     * Sets the more button dot through setHasNewNotification and the dots on both notification
     * icons, which must be CustTopRightCircleIconView instances.
     */
    public void setNotificationShown(boolean show) {
        this.setHasNewNotification(show);

        ((CustTopRightCircleIconView) notificationIcon).setShowDot(show);
        ((CustTopRightCircleIconView) notificationIconInMenu).setShowDot(show);
    }

    public boolean isCollaborationFeatureEnabled() {
        // Checks a numbered project privilege on the current server, using the project of the
        // current fragment's data source.
        return PrivilegeManager.getInstance().hasProjectPrivilege(LoginManager.getInstance().getServer(), getProjectID(), 263);
    }

    private boolean isDocumentViewerActive() {
        return activity != null && activity.isOfflineDossierReady();
    }

    private boolean isCollaborationSupported() {
        return CollaborationManager.getInstance().needsServerSetup(LoginManager.getInstance().getServer());
    }

    public void updateAddToLibraryView(boolean visible, boolean animate) {
        // inMain is false while an overlay is active, so the buttons are not shown over it.
        boolean inMain = visible && !this.activity.isOverlayActive();
        boolean tablet = ScreenUtils.isTablet(activity);

        // Until the banner has been dismissed, the buttons stay hidden and the banner carries the
        // offer.
        if (!addToLibraryDismissed) {
            addToLibraryContainer.setVisibility(View.GONE);
            addToLibraryContainerInMenu.setVisibility(View.GONE);

            showAddToLibraryDialog(visible);
        } else {
            View addToLibraryBadge = findViewById(ViewIds.add_to_library_badge);

            if (tablet) {
                // Tablets fade the bar button in over 1000 ms, only when animation is asked for
                // and the support action bar is showing, and never show the badge.
                if (animate && this.activity.getSupportActionBar().isShowing()) {
                    AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                    anim.setDuration(1000);
                    addToLibraryContainer.startAnimation(anim);
                }

                setVisibilityPair(addToLibraryContainer, addToLibraryContainerInMenu, inMain);

                // this is a tablet ...
                addToLibraryBadge.setVisibility(View.GONE);
            } else {
                // this is a phone...
                addToLibraryContainer.setVisibility(View.GONE);
                setVisibilityPair(null, addToLibraryContainerInMenu, inMain);

                if (visible) {
                    if (animate && this.activity.getSupportActionBar().isShowing()) {
                        // The badge fades in while sliding up from 18dp below over 500 ms, kept
                        // above other views with ZORDER_TOP.
                        AnimationSet animset = new AnimationSet(false);
                        animset.setZAdjustment(Animation.ZORDER_TOP);

                        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                        anim.setZAdjustment(Animation.ZORDER_TOP);
                        animset.addAnimation(anim);

                        float dy = StyleUtils.dpToPxValue(18.0F, activity);

                        TranslateAnimation translate = new TranslateAnimation(0f, 0f, dy, 0f);
                        translate.setZAdjustment(Animation.ZORDER_TOP);
                        animset.addAnimation(translate);

                        animset.setDuration(500);

                        addToLibraryBadge.startAnimation(animset);
                    }

                    addToLibraryBadge.setVisibility(View.VISIBLE);
                } else {
                    addToLibraryBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds the bar to a fragment in order: full screen state, back button, title, layout and
     * chapter state, then section flags and menu icons. A null fragment is ignored.
     */
    public void bindLayout(DossierFragment fragment) {
        if (fragment == null) {
            return;
        }
        Commander commander = fragment.getController();
        DocumentViewerController controller = null;
        DocumentSettings document = fragment.getDocument();
        this.setUpForFullScreen(fragment);
        this.updateBackButton();

        if (commander != null && commander.getDocumentController() != null) {
            controller = commander.getDocumentController();
        }
        String title;
        // The title comes from the peeked info window when the controller is busy, from the
        // document name during a reload, and from the document otherwise. With no document the
        // method returns after the back button update.
        if (this.activity.isControllerBusy() && controller.peekInfoWindow() != null) {
            title = controller.peekInfoWindow().getTitleValue();
        } else if (activity.isReloading()) {
            title = activity.getDocumentName();
        } else {
            if (document == null) {
                return;
            }
            title = activity.getDocumentTitle(document);
        }

        this.setCurrentTitle(title);
        this.setUpForLayout(fragment);

        if (document != null && document.getData() != null) {
            // Non-info-window layouts are counted only when the selected doc view index is above
            // 1. The fragment is marked as having multiple sections when more than one is counted.
            boolean isMultiSection = document.getDefinition().getSelectedDocViewIndex() > 1;
            int formattedNodes = 0;

            if (isMultiSection) {
                for (FormattedNode bounds : document.getDefinition().getLayouts()) {
                    if (!bounds.isInfoWindow()) {
                        formattedNodes++;
                    }
                }
            }
            fragment.setHasMultipleSections(formattedNodes > 1);
            ContainerNode containerNode = document.getData().findSection(document.getCurrentLayoutKey());
            if (containerNode != null) {
                // The favourite flag is set when the current section has at least one group-by. A
                // section that cannot be found leaves the flag unchanged.
                fragment.setFavoriteFlag(containerNode.getGroupBys() != null && containerNode.getGroupBys().getSize() > 0);
            }

            // Prompts set hasLinks to true. Their absence leaves the earlier value.
            if (document.getPrompts() != null && document.getPrompts().getCount() > 0) {
                fragment.setHasLinks(true);
            }

            this.setUpMenuIcons(fragment);
            this.updateCollaborationVisibility();
        }
    }

    public void setAddToLibraryVisible(boolean isVisible) {
        // Runs the progress switch on both containers with the given flag, then recomputes the
        // menu and closes the more menu.
        setViewsVisibility(addToLibraryContainer, addToLibraryContainerInMenu, isVisible);
        refreshMenuState();
        dismissMoreMenu();
    }

    /**
     * Decides whether a share action type may be offered. Type 1 needs an expanded pane, no
     * overlay and the OpenIn feature; type 2 needs only the feature; type 3 also needs a reachable
     * network; type 4 is never allowed; every other type is allowed.
     */
    private boolean canPerformAction(int which) {
        boolean hasOpenInFeature = MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn);
        boolean canShareInApp = !activity.isOverlayActive();
        boolean collapsedPane = activity.getCurrentFragment().isCollapsed();

        switch (which) {
        case 1:
            return !collapsedPane && canShareInApp && hasOpenInFeature;
        case 2:
            return hasOpenInFeature;
        case 3:
            return !collapsedPane && canShareInApp && hasOpenInFeature && MstrApplication.getInstance().isNetworkReachable();
        case 4:
            return false;
        default:
            return true;
        }
    }

    /**
     * Creates the share popup once and reuses it. Its dismiss listener restores full window alpha,
     * clears the share tint and unregisters the popup's content view from the collaboration
     * manager.
     */
    private void showSharePopup(View anchor) {
        if (this.sharePopup == null) {
            this.sharePopup = new SharePopupWindow();
            this.sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ScreenUtils.setWindowAlpha(RSDActionBarView.this.activity, 1.0F);
                    tintIconView(shareButton, false);
                    // The cast assumes the popup's content view is a ShareDossierInviteView.
                    com.ralrerix.android.cache.CollaborationManager.getInstance().removeListener((ShareDossierInviteView) RSDActionBarView.this.sharePopup.getContentView());
                    RSDActionBarView.this.onPopupDismissed();
                }
            });
            this.sharePopup.setActionHandler(this.sharePopupItemFilter);
            this.sharePopup.setItemClickListener(this.sharePopupItemClickListener);
        }

        View initAnchor = anchor.findViewById(ViewIds.rsd_share_button);
        this.sharePopup.show(activity, activity.getDocumentModel(), MstrApplication.getInstance().isNetworkReachable(), null);
        View exportLayout = this.sharePopup.getContentView().findViewById(ViewIds.dossier_share);
        // The dossier_share section is forced visible on every show.
        exportLayout.setVisibility(View.VISIBLE);

        // When the popup did not open, the anchor's tint is cleared at once. When it did, refresh
        // messages are cancelled so the popup is not interrupted.
        if (!this.sharePopup.isShowing()) {
            tintIconView(initAnchor, false);
        } else {
            this.activity.cancelRefreshMessages();
        }
    }

    /**
     * Shows the offline indicator when offline. Reset is enabled only when the menu is allowed,
     * displayMode is above 0, the bar is online and flag is set; library buttons need the menu
     * allowed and online.
     */
    public void setOfflineState(boolean isOnline, boolean flag) {
        this.findViewById(ViewIds.dossier_offline_indicator).setVisibility(isOnline ? View.GONE : VISIBLE);
        boolean enableReset = isCollaborationAllowed() && this.activity.displayMode > 0 && isOnline && flag;

        setViewEnabledWithColor(this.resetButton, enableReset);
        setViewEnabledWithColor(this.resetButtonInMenu, enableReset);

        this.updateLibraryButtons(isCollaborationAllowed() && isOnline);
        setActionButtonState(this.activity.findViewById(android.R.id.content), isOnline);

        if (moreMenuPopup != null && ScreenUtils.isLargeTablet(this.getContext())) {
            moreMenuPopup.setResetEnabled(enableReset);
        }

        // Open popups are told the new state: the share popup through onPdfExportFinished and the
        // chapter popup through its controls.
        if (sharePopup != null) {
            sharePopup.onPdfExportFinished(isOnline);
        }

        if (chapterPopup != null) {
            chapterPopup.setControlsEnabled(isOnline);
        }
    }

    /**
     * Converts layouts into Chapter items with key, display name and the fragment's title as the
     * dossier name. It returns null rather than an empty array for a null or empty list.
     */
    private Chapter[] buildChapters(List<ContainerNode> chapters) {
        if (chapters == null || chapters.size() == 0) {
            return null;
        }
        String dossierName = this.activity.getCurrentFragment().getTitleValue();
        Chapter[] rsdChapters = new Chapter[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) {
            BaseNode node = chapters.get(i);
            FormattedNode nodeBounds = (FormattedNode) node.getBounds();
            Chapter rsdChapter = new Chapter();
            rsdChapter.setChapterKey(node.getKey());
            rsdChapter.setChapterName(nodeBounds.getTitle().isEmpty() ? this.getResources().getString(StringResourceIds
                .default_chapter_name) : nodeBounds.getTitle());
            rsdChapter.setDossierName(dossierName);
            rsdChapters[i] = rsdChapter;
        }
        return rsdChapters;
    }

    @Override
    public void onChapterClick(final View view, Chapter con, int index) {
        if (this.itemSelectedListener != null) {
            // The chosen index is passed as both position and id, with no AdapterView parent.
            this.itemSelectedListener.onItemSelected(null, view, index, index);
        }
        // The bar names the chosen layout.
        this.currentLayoutIndex = index;
        // updateTitleView runs after the index is set, because the phone title and the tablet
        // joined name read it.
        this.updateTitleView();

        this.notifyPageSwitch(index);
        // In a project that is not collaborative, switching chapters resets the collaboration
        // state and hides the panel.
        if (!CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            setCollaborationInitialDataIsReady(false);
            setTopicSubscribed(false);
            CollaborationPanelController controller = activity.getCollaborationManager();
            if (controller != null) {
                controller.setCollaborationVisible(false);
            }
        }
    }

    public void notifyPageSwitch(int index) {
        // Nothing happens until setUpdateDelegateForPageSwitch has supplied a listener.
        if (this.pageSwitchDelegate != null) {
            this.pageSwitchDelegate.onPageSelected(index);
        }
    }

    public void onTopicReady(boolean ready) {
        // Only readiness is acted on; a false value changes nothing.
        if (ready) {
            setTopicSubscribed(true);
            this.refreshSharePopup();
        }
    }

    /**
     * Each non-null view is passed to updateAddToLibraryLayout, so a bar view and its menu copy
     * switch to or from progress together.
     */
    public void setViewsVisibility(View actionBar, View actionBar2, boolean inProgress) {
        if (actionBar != null) {
            updateAddToLibraryLayout(actionBar, inProgress);
        }

        if (actionBar2 != null) {
            updateAddToLibraryLayout(actionBar2, inProgress);
        }
    }

    public void dismissMoreMenu() {
        if (moreMenuPopup != null) {
            moreMenuPopup.dismiss();
        }
    }

    private void ensureMoreMenuPopup() {
        // The dismiss listener clears the more button and badge tints that onClick applied when
        // opening the menu.
        if (moreMenuPopup == null) {
            moreMenuPopup = new MoreMenuPopup(activity);
            moreMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    tintIconView(moreButton, false);
                    tintIconView(findViewById(ViewIds.add_to_library_badge), false);
                    RSDActionBarView.this.onPopupDismissed();
                }
            });
        }
    }

    public void updateSharePopupContent(DossierItem item, int fileSize, int previousSize, String fileName) {
        // Export progress is written into the share popup only while it is showing.
        if (this.sharePopup != null && sharePopup.isShowing()) {
            ShareHelper.updateExportViews(item, sharePopup.getContentView(), fileSize, previousSize, fileName);
        }
    }

    @Override
    public void onAccessChanged(boolean access) {
        updateButtonsAsync();
    }

    @Override
    public void onPageClick(View view, Page page) {
    }

    @Override
    public void onCommentsLoaded(List<Comment> comments) {
    }

    @Override
    public void onTopicsChanged() {
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onTopicSubscribed(JSONObject state) {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onTimeOut() {
    }

    @Override
    public void onResetChanged(boolean resetPending) {
    }

    public void setCollaborationInitialDataIsReady(boolean isReady) {
    }

    public void setOpenCollaborationPanelRunnable(Runnable runnable) {
    }

    public void setTopicSubscribed(boolean subscribed) {
    }

    /**
     * True when a current fragment exists and has a back target. Share, options and notification
     * visibility depend on it.
     */
    private boolean hasCollaborationSession() {
        DossierFragment fragment = activity.getCurrentFragment();
        return fragment != null && fragment.hasBackTarget();
    }

    public interface StateListener {
        void onStateChanged(boolean isActive);
    }

    /**
     * Receives every click that onClick does not handle itself. The view passed is the one
     * clicked, except onShareClicked, which also gets the share popup's content view.
     */
    public interface ActionBarClickListener {
        void onShareClicked(View thiz, View anchor);

        void onAddToLibraryPerformed(View v);

        void onAnnotationItemClicked(View v);

        void onBackButtonClicked(View v);

        void onCloseButtonClicked(View v);

        void onCollaborationClicked(View v);

        void onGroupByItemClicked(View v);

        void onInfoItemClicked(View v);

        void onNotificationClicked(View v);

        void onOfflineTransactionItemClicked(View v);

        void onOptionsClicked(View v);

        void onRePromptItemClicked(View v);

        void onResetItemClicked(View v);
    }
}
