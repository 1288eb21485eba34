/*
 * Builds the body of the share dialog: a header with the dossier's name, owner, relative modified
 * time and icon, plus a field for adding invitees by mention, a user search list, an optional
 * message, a bookmark picker popup and copy-link and more-share actions. Typing in the invitee
 * field goes through AtUserTextWatcher, which calls onQueryChanged to search the UserListAdapter.
 * Users picked from the list come back through onItemsAdded, and addAtUser and removeAtUser keep
 * atUsers and selectedUsers in step. A global layout listener notices visible-frame changes such
 * as the keyboard, and computeLayout, applyScrollOffset and resetContentHeight resize
 * scrollContent so the user list keeps a minimum visible height. Sending goes through
 * InviteUserController with this view as the callback; it is deferred through sendPending while
 * the collaboration service still needs setup.
 */
package com.ralrerix.android.dossier.ui.view.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.InviteUserController;
import com.ralrerix.android.share.ClipboardUtils;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.adapters.ShareBookmarkAdapter;
import com.ralrerix.android.adapters.UserListAdapter;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierDisplayInfo;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.view.DossierUserListView;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.collaboration.AtUserTextWatcher;
import com.ralrerix.android.dossier.ui.view.collaboration.CommentEditText;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenIds;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.ShareDossier)
public class ShareView extends FrameLayout implements AtUserTextWatcher.TextInputListener, UserListAdapter.UserListListener, AtUserTextWatcher.AtUserProvider, View.OnClickListener, InviteUserController.ResultCallback, CollaborationManager.CollaborationListener {
    //Set when sending has to wait until the collaboration service is ready
    private boolean sendPending = false;
    /**
     * The bookmark adapter fires this when its checked set changes; showBookmarkPopup uses it to
     * refresh the count text and the maximum warning while the popup is open.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }
    private DossierDisplayInfo dossierInfo;
    private Context context;
    /**
     * All bookmarks that can be shared; its size is the second number in the include-bookmark
     * text, and an empty list disables the toggle.
     */
    private List<EmbeddedBookmark> bookmarks;
    /**
     * Bookmarks chosen to go with the link or invitation; replaced when the bookmark popup is
     * dismissed or by updateShareData, and read by the share link, the invitation and the log
     * text.
     */
    private List<EmbeddedBookmark> sharedBookmarks;
    private String ownerName;
    private LayoutInflater inflater;
    private TextView titleView;
    private TextView dossierNameView;
    private TextView ownerView;
    private TextView dividerView;
    private TextView updateDateView;
    private IconFontTextView toggleButton;
    private LoaderImageView infoImage;
    private ImageView defaultDossierImage;
    private ImageView defaultRsdImage;

    private View userListContainer;
    private View lineSeparator;
    private ConstraintLayout scrollContent;
    private NestedScrollView scrollView;
    private View includeBookmarkView;
    private TextView includeBookmarkText;
    private TextView maxWarningView;
    private DossierUserListView userListView;
    private UserListAdapter userListAdapter;
    private EditText messageInput;
    private CommentEditText invitedUsers;
    private AtUserTextWatcher atUserWatcher;
    private Button okButton;
    private LinearLayout overlay;
    private ShareDossierDialog dialog;
    /**
     * Mirrors the watcher's mention popup state; onRefreshed shows the user list only while this
     * is true.
     */
    private boolean popupVisible = false;
    /**
     * Mentions currently in the invitee text; getAtUserList hands out a copy.
     */
    private List<Comment.Mention> atUsers = new ArrayList<>();
    /**
     * Users who will get the invitation; when it is empty, the OK button stays disabled and
     * sendInvitation does nothing.
     */
    private ArrayList<User> selectedUsers = new ArrayList<>();

    /**
     * Sizes of the visible window frame and of this view's visible rect at the last global layout;
     * both are null until the first layout pass, which is only recorded.
     */
    private Point lastWindowSize;
    private Point lastGlobalSize;

    /**
     * Extra content height last added by applyScrollOffset; while the scroll position is beyond
     * it, resetContentHeight leaves the layout alone.
     */
    private int pendingScrollOffset = 0;
    private boolean isPhoneLayout = false;
    private int minContentHeight = 0;

    /**
     * Fields are stored before init because inflation and the header fill read dossierInfo, the
     * bookmark lists and the dialog; a null dossierInfo fails in init, which dereferences it.
     */
    public ShareView(Context context, final DossierDisplayInfo dossierInfo, final List<EmbeddedBookmark> bookmarks, final List<EmbeddedBookmark> sharedBookmarks, String ownerName, final ShareDossierDialog dialog) {
        super(context);

        this.context = context;
        this.dossierInfo = dossierInfo;
        this.dialog = dialog;
        this.bookmarks = bookmarks;
        this.sharedBookmarks = sharedBookmarks;
        this.ownerName = ownerName;

        isPhoneLayout = !MstrApplication.getInstance().isTablet();
        // Lower bound for scrollContent's height whenever it is reset to fill the scroll view.
        this.minContentHeight = this.getResources().getDimensionPixelSize(DimenRes.share_dossier_content_min_height);

        this.init();
    }

    /**
     * Gives the text used in log lines: for a dossier named Sales with two shared bookmarks it
     * yields "Sales with 2 bookmarks", with none just "Sales", and with no dossier info an empty
     * name.
     */
    private String getSharedLogString() {
        StringBuilder shared = new StringBuilder(this.dossierInfo == null ? "" : this.dossierInfo.getName());
        if (this.sharedBookmarks != null && this.sharedBookmarks.size() > 0) {
            shared.append(" with ").append(this.sharedBookmarks.size()).append(" bookmarks");
        }
        return shared.toString();
    }

    /**
     * Applies computeLayout's decision: nothing when adjust is false, grow-and-scroll for a
     * positive offset, otherwise shrink the content back to the scroll view's height.
     */
    private void adjustLayout() {
        ScrollAdjust adjust = this.computeLayout();
        if (!adjust.adjust) {
            return;
        }

        if (adjust.offset > 0) {
            this.applyScrollOffset(adjust.offset);
        } else {
            this.resetContentHeight();
        }
    }

    /**
     * Fills the include-bookmark text with the shared and total counts, e.g. 1 and 3, and greys
     * out both the toggle and the text in the hint color when there are no bookmarks; both lists
     * must be non-null.
     */
    private void updateIncludeBookmarkState() {
        includeBookmarkText.setText(this.context.getResources().getString(StringResourceIds.INCLUDE_BOOKMARK, this.sharedBookmarks.size(), this.bookmarks.size()));
        if (this.bookmarks.size() == 0) {
            toggleButton.setEnabled(false);
            toggleButton.setTextColor(this.context.getResources().getColor(ColorRes.color_hint));
            includeBookmarkText.setEnabled(false);
            includeBookmarkText.setTextColor(this.context.getResources().getColor(ColorRes.color_hint));
        } else {
            toggleButton.setEnabled(true);
            toggleButton.setTextColor(this.context.getResources().getColor(ColorRes.color_primary_theme));
            includeBookmarkText.setEnabled(true);
            includeBookmarkText.setTextColor(this.context.getResources().getColor(ColorRes.color_primary_text));
        }
    }

    /**
     * Places the user list container directly under lineSeparator and stretches it to the bottom
     * of scrollContent, e.g. separator top 300 and height 2 in a 900 px content give top 302 and
     * height 598; the height never goes below zero.
     */
    private void updateListContainerHeight() {
        ViewGroup.LayoutParams lpListView = userListContainer.getLayoutParams();
        if (lpListView != null) {
            Rect dossierRect = new Rect();
            // An empty Rect offset this way holds the separator's top-left corner in scrollContent
            // coordinates.
            scrollContent.offsetDescendantRectToMyCoords(lineSeparator, dossierRect);
            int top = dossierRect.top + lineSeparator.getHeight();
            userListContainer.setTop(top);
            int height = Math.max(0, scrollContent.getHeight() - top);
            // Requesting layout only on a real change matters because scrollContent's layout
            // listener calls back into this method.
            if (lpListView.height != height) {
                lpListView.height = height;
                userListContainer.requestLayout();
            }
        }
    }

    /**
     * Returns a new list, so a caller changing it does not touch atUsers.
     */
    @Override
    public List<Comment.Mention> getAtUserList() {
        return new ArrayList<>(atUsers);
    }

    /**
     * Dispatches on view id: OK starts an invitation, copy puts the link built with
     * sharedBookmarks on the clipboard and shows a toast, and more opens ShareHelper's link
     * sharing only while the dialog's activity is alive.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.okButton) {
            this.onInviteClicked();
        } else if (id == ViewIds.copy_link_icon) {
            if (this.dossierInfo != null) {
                ClipboardUtils.copyToClipboard(this.context, this.dossierInfo.getShareLink(this.sharedBookmarks));
                SafeToast.makeText(this.context, this.context.getString(StringResourceIds.LINK_COPIED), Toast.LENGTH_SHORT).show();
                MstrLog.info("Link is copied for : " + this.getSharedLogString());
            }
        } else if (id == ViewIds.more_icon) {
            Activity activity = this.dialog.getActivity();
            if (activity != null && !activity.isFinishing()) {
                ShareHelper.shareDossierLink(MstrApplication.getInstance().getServerInfo(), activity, dossierInfo, this.sharedBookmarks);
            }
            MstrLog.info("More is clicked for : " + this.getSharedLogString());
        }
    }

    /**
     * The include-bookmark row is hidden for the document (rsd) variant and whenever
     * InviteUserController reports no active dossier.
     */
    private void updateTitle(boolean isRsdDossier) {
        titleView.setText(isRsdDossier ? StringResourceIds.SHARE_DOCUMENT : StringResourceIds.SHARE_DOSSIER);
        includeBookmarkView.setVisibility(isRsdDossier || !InviteUserController.hasActiveDossier() ? View.GONE : View.VISIBLE);
    }

    /**
     * With delay, adjustLayout runs from the view's message queue, so it reads sizes after the
     * current layout pass instead of during it.
     */
    private void refreshLayout(boolean delay) {
        if (delay) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    adjustLayout();
                }
            });
        } else {
            adjustLayout();
        }
    }

    /**
     * Hiding the list also clears the adapter's selection, and shrinks the content only when no
     * users are selected yet; showing it re-places the container under the separator.
     */
    private void setUserListVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (userListContainer != null && userListContainer.getVisibility() != visibility) {
            userListContainer.setVisibility(visibility);
        }

        if (!visible) {
            userListAdapter.clearSelection();
            if (this.selectedUsers.size() == 0) {
                this.resetContentHeight();
            }
        } else {
            this.updateListContainerHeight();
        }
    }

    /**
     * Decides whether scrollContent must grow so the user list keeps room for a minimum number of
     * result rows above the keyboard, e.g. 3 rows of 48 px give minPopupHeight 144. The keyboard
     * is judged open from the visible frame on tablets and from the view's visible rect on phones.
     * The result is adjust false (do nothing), a positive offset (grow and scroll), or offset 0
     * with adjust true (reset).
     */
    private ScrollAdjust computeLayout() {
        ScrollAdjust adjust = new ScrollAdjust();

        int dy = 0;
        int minPopupHeight = this.getResources().getInteger(DimenIds.user_search_min_visible_item_count) * this.getResources().getDimensionPixelSize(DimenRes.user_result_item_height);
        DisplayMetrics metric = Resources.getSystem().getDisplayMetrics();
        int screenHeight = metric.heightPixels;
        boolean isPortrait = screenHeight > metric.widthPixels;
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        Rect globalRect = new Rect();
        this.getGlobalVisibleRect(globalRect);
        // Moves globalRect so its top sits at the visible frame's top; its height is unchanged.
        globalRect.offset(0, rect.top - globalRect.top);

        boolean keyboardShow = false;
        View toolBar = this.findViewById(ViewIds.dossier_dialog_toolbar);
        int toolbarHeight = toolBar == null ? 0 : toolBar.getHeight();

        int bottomHiddenHeight = 0;
        // Phone landscape gets no keyboard handling: the content is pinned to the larger of the
        // scroll view's height and minContentHeight, and adjust stays false.
        if (isPhoneLayout) {
            if (!isPortrait) {
                int contentHeight = Math.max(this.scrollView.getHeight(), minContentHeight);
                this.scrollContent.setMaxHeight(contentHeight);
                this.scrollContent.setMinHeight(contentHeight);
                this.scrollContent.requestLayout();
                return adjust;
            }

            // Screen height minus the visible frame bottom approximates the keyboard height, e.g.
            // 2000 - 1200 = 800.
            bottomHiddenHeight = screenHeight - rect.bottom;
            keyboardShow = globalRect.bottom < screenHeight;
        } else {
            keyboardShow = rect.bottom < screenHeight;
            bottomHiddenHeight = screenHeight - rect.bottom;
        }

        boolean overflow = true;
        // Room left for the list inside this view once the toolbar and the hidden bottom are
        // removed.
        int listHeight = globalRect.height() - toolbarHeight - bottomHiddenHeight;
        //Check if we have enough space for the user list
        if (keyboardShow && hasInvitedText() && listHeight > minPopupHeight) {
            // visibleScrollHeight is the part of the scroll view below the separator and above the
            // hidden bottom, e.g. 1400 - 500 - 800 = 100; with minPopupHeight 144, an offset of 44
            // is returned to grow the content and scroll by that much.
            Rect dossierRect = new Rect();
            scrollContent.offsetDescendantRectToMyCoords(lineSeparator, dossierRect);
            int desTop = dossierRect.top + lineSeparator.getHeight();
            int scrollHeight = this.scrollView.getHeight();
            int visibleScrollHeight = scrollHeight - desTop - bottomHiddenHeight;
            int top = this.scrollView.getScrollY();
            if (visibleScrollHeight < minPopupHeight) {
                dy = minPopupHeight - visibleScrollHeight;
                adjust.offset = dy;
                adjust.adjust = true;
                return adjust;
            } else {
                //Check if we need to shrink the panel
                overflow = top <= 0 || visibleScrollHeight - top < minPopupHeight ? false : true;
            }
        }

        // overflow stays true when the space check is skipped; after the check it is true only
        // when the view is scrolled down and visibleScrollHeight minus the scroll still reaches
        // minPopupHeight. In both cases offset 0 with adjust true makes adjustLayout call
        // resetContentHeight.
        if (overflow) {
            adjust.offset = 0;
            adjust.adjust = true;
        }

        return adjust;
    }

    /**
     * Removes the overlay only while it is still a child of this view, so repeated calls do
     * nothing.
     */
    private void removeOverlay() {
        if (isOverlayAttached()) {
            this.removeView(overlay);
        }
    }

    /**
     * Inflates the share layout into this FrameLayout and caches its views; every lookup depends
     * on ids that layout defines.
     */
    private void inflateViews() {
        inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutRes.dossier_share_dossier_layout, this);
        //Title
        dossierNameView = findViewById(ViewIds.dossier_name);
        ownerView = findViewById(ViewIds.owner);
        dividerView = findViewById(ViewIds.divider_line);
        updateDateView = findViewById(ViewIds.update_date);
        messageInput = findViewById(ViewIds.message);
        okButton = findViewById(ViewIds.okButton);
        titleView = findViewById(ViewIds.title);
        includeBookmarkView = findViewById(ViewIds.dossier_share_dossier_include_bookmark);
        includeBookmarkText = findViewById(ViewIds.include_bookmark);
        toggleButton = findViewById(ViewIds.toggle_button);
        maxWarningView = findViewById(ViewIds.reach_maximum_warning);

        findViewById(ViewIds.copy_link_icon).setOnClickListener(this);
        // The message box is shown only when there is an active dossier; sendInvitation still
        // reads its text when it is hidden.
        messageInput.setVisibility(InviteUserController.hasActiveDossier() ? View.VISIBLE : View.GONE);

        findViewById(ViewIds.more_icon).setOnClickListener(this);

        infoImage = findViewById(ViewIds.info_image);
        defaultDossierImage = findViewById(ViewIds.default_dossier_image);
        defaultRsdImage = findViewById(ViewIds.default_rsd_image);
        int padding = context.getResources().getDimensionPixelOffset(DimenRes.share_dossier_action_bar_padding);
        View pr = findViewById(ViewIds.dossier_dialog_toolbar);
        // Replaces only the toolbar's horizontal padding and keeps its vertical padding.
        pr.setPadding(padding, pr.getPaddingTop(), padding, pr.getPaddingBottom());

        // Between down and up, the parent is asked not to intercept, so dragging inside the
        // message box scrolls the box and not the outer NestedScrollView; returning false leaves
        // the touch to the EditText, and ACTION_MASK strips the pointer index bits.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }
        });
    }

    /**
     * Order matters: views must be inflated and the scroll and list views bound by initUserList
     * before the header, listeners and layout tracking use them.
     */
    private void init() {
        this.inflateViews();

        this.initUserList();

        this.updateTitle(this.dossierInfo.isRsdDossier());

        dossierNameView.setText(dossierInfo.getName());
        ownerView.setText(dossierInfo.getOwnerName());
        updateDateView.setText(getRelativeUpdateDate());

        //Truncate the ownerView if its width is overflowed.
        findViewById(ViewIds.owner_info_layout).addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs only on width changes: the owner width is capped at the dialog width minus
                // the date and divider widths and a fixed interval, e.g. 600 - 120 - 10 - 40 =
                // 430, so a 500 px owner text is cut to 430.
                if ((right - left) != (oldRight - oldLeft)) {
                    int maxOwnerWidth = (int) (dialog.getView().getWidth() - updateDateView.getWidth() - dividerView.getWidth() - context.getResources().getDimension(DimenRes.share_bookmark_maximum_owner_length_interval));
                    if (ownerView.getWidth() > maxOwnerWidth) {
                        ownerView.setWidth(maxOwnerWidth);
                    }
                }
            }
        });

        okButton.setOnClickListener(this);

        // Shows the collapsed arrow while the popup is open; the popup's dismiss listener puts the
        // other arrow back.
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButton.setText(context.getResources().getString(StringResourceIds.drop_down_in_pdf_options_collapsed));
                showBookmarkPopup();
            }
        });

        updateIncludeBookmarkState();

        loadDossierImage();

        // Watches the whole view tree so keyboard show and hide, which change the visible frame,
        // trigger a delayed relayout; it does nothing once the dialog's activity is gone or
        // finishing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Activity activity = dialog.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Rect window = new Rect();
                ShareView.this.getWindowVisibleDisplayFrame(window);
                Rect globalRect = new Rect();
                ShareView.this.getGlobalVisibleRect(globalRect);

                //Just ignore the first layout change event.
                if (lastWindowSize == null || lastGlobalSize == null) {
                    lastWindowSize = new Point(window.width(), window.height());
                    lastGlobalSize = new Point(globalRect.width(), globalRect.height());
                    return;
                }

                //If the visible size is changed (e.g. by the keyboard), adjust the height
                if (lastWindowSize.x != window.width() || lastWindowSize.y != window.height() || lastGlobalSize.x != globalRect.width() || lastGlobalSize.y != globalRect.height()) {
                    // The stored sizes are updated after scheduling, so later passes with the same
                    // sizes do nothing.
                    refreshLayout(true);
                    lastWindowSize.x = window.width();
                    lastWindowSize.y = window.height();
                    lastGlobalSize.x = globalRect.width();
                    lastGlobalSize.y = globalRect.height();
                    return;
                }
            }
        });
    }

    private boolean isOverlayAttached() {
        return this.overlay != null && this.overlay.getParent() == this;
    }

    /**
     * Undoes applyScrollOffset: when the scroll position exceeds the pending offset it returns
     * without changes; otherwise it scrolls to the top and sizes the content to the scroll view's
     * height, raised to minContentHeight, e.g. a 1400 px parent with a 1600 px minimum gives 1600.
     */
    private void resetContentHeight() {
        final NestedScrollView parent = (NestedScrollView) scrollContent.getParent();
        int top = parent.getScrollY();
        if (pendingScrollOffset < top) {
            return;
        }

        pendingScrollOffset = 0;
        if (top != 0) {
            parent.smoothScrollTo(0, 0);
        }

        int height = parent.getHeight();
        if (scrollContent.getHeight() != height) {
            height = Math.max(height, this.minContentHeight);
            scrollContent.setMaxHeight(height);
            scrollContent.setMinHeight(height);
            scrollContent.requestLayout();
        }
    }

    /**
     * When the core collaboration manager says the current server still needs setup and the cache
     * CollaborationManager is paused, it only sets sendPending; onResetChanged sends later,
     * otherwise it sends now.
     */
    private void onInviteClicked() {
        final ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        final boolean setupPending = com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().needsServerSetup(serverConnection) && CollaborationManager.getInstance().isPaused();

        if (setupPending) {
            sendPending = true;
            return;
        }

        this.sendInvitation();
    }

    /**
     * With no selected users nothing is sent; the message text goes along as the custom note, and
     * this view gets the outcome in onResult.
     */
    private void sendInvitation() {
        if (this.selectedUsers.size() > 0) {
            String custom = this.messageInput != null ? this.messageInput.getText().toString() : null;
            userListAdapter.getController().sendInvite(dossierInfo, this.selectedUsers, this.sharedBookmarks, custom, ShareView.this);
            MstrLog.info("Start to send invitation for: " + getSharedLogString());
        }
    }
    /**
     * Shows the dossier or document placeholder and removes the spinner while the icon loads, then
     * swaps in the real image once it has loaded; on failure the placeholder stays.
     */
    private void loadDossierImage() {
        if (dossierInfo == null || infoImage == null || defaultDossierImage == null || defaultRsdImage == null) {
            return;
        }

        setImageLoading(true);
        infoImage.setImageURL(dossierInfo.getIconPath());
        infoImage.removeView(infoImage.getSpinner());
        infoImage.loadImage(dossierInfo.getIconPath(), new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoaded(CacheKey key, byte[] image) {
                setImageLoading(false);
            }

            @Override
            public void onFailure(CacheKey key, String message) {

            }
        });
    }

    /**
     * Binds the scroll and list views and creates the user adapter; it is marked as at its limit
     * and not loading before any search runs.
     */
    private void initUserList() {
        scrollView = findViewById(ViewIds.scroll_view);
        scrollContent = findViewById(ViewIds.scroll_content);
        userListContainer = findViewById(ViewIds.dossier_share_user_list_container);
        lineSeparator = findViewById(ViewIds.dossier_line_separator2);
        userListView = findViewById(ViewIds.dossier_share_user_list_view);
        userListAdapter = new UserListAdapter(null, true, false);
        userListView.setUserListAdapter(userListAdapter);
        userListAdapter.setListener(this);
        userListAdapter.setListView(userListView);

        userListAdapter.setLimitReached(true);
        userListAdapter.stopLoading();

        invitedUsers = findViewById(ViewIds.invited_users);
        // Lets a long list of invitees scroll inside the field.
        invitedUsers.setMovementMethod(new ScrollingMovementMethod());
        atUserWatcher = new AtUserTextWatcher(invitedUsers, this, this);
        invitedUsers.addTextChangedListener(atUserWatcher);
        // Focus makes the watcher show every added user; losing focus, including through
        // hideKeyboard, collapses the overflow.
        invitedUsers.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    atUserWatcher.showAllUsers();
                } else {
                    atUserWatcher.collapseOverflow();
                }
            }
        });
        invitedUsers.setOnSelectionChangedListener(atUserWatcher);
        // Done action, and no fullscreen extract editor in landscape, so the field and the list
        // below stay visible.
        invitedUsers.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Raw input type avoids changing the key listener; the visible-password variation asks
        // keyboards for plain input while multi-line still allows wrapping.
        invitedUsers.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        findViewById(ViewIds.scroll_view).addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if ((oldBottom-oldTop) != (bottom - top)) {
                    //Since the parent scrollview is changed, we need to calculate again
                    scrollContent.requestLayout();
                }
            }
        });

        // When scrollContent's height changes, the list container is re-placed and re-stretched to
        // its bottom.
        scrollContent.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if ((oldBottom-oldTop) != (bottom - top)) {
                    updateListContainerHeight();
                }
            }
        });
    }

    /**
     * Whitespace-only text counts as empty, so the keyboard check in computeLayout is skipped.
     */
    private boolean hasInvitedText() {
        return ((TextView) this.findViewById(ViewIds.invited_users)).getText().toString().trim().length() > 0;
    }

    /**
     * Hides the keyboards first, then opens a focusable drop-down of bookmarks that a tap outside
     * can dismiss; the counts update live, but sharedBookmarks only takes the new selection when
     * the popup is dismissed.
     */
    private void showBookmarkPopup() {
        //Let's close the keyboard anyway
        this.hideKeyboard(invitedUsers);
        this.hideKeyboard(messageInput);

        PopupWindow popup = new PopupWindow(context);
        View view = inflater.inflate(LayoutRes.dossier_share_dossier_bookmark_list, null);
        popup.setContentView(view);
        RecyclerView recyclerView = view.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final ShareBookmarkAdapter adapter = new ShareBookmarkAdapter(context, bookmarks, sharedBookmarks, ownerName);
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionChanged() {
                int count = adapter.getSelectedBookmarks().size();
                includeBookmarkText.setText(context.getResources().getString(StringResourceIds.INCLUDE_BOOKMARK, count, bookmarks.size()));
                maxWarningView.setVisibility(adapter.isSelectionFull() ? VISIBLE : GONE);
            }
        });
        recyclerView.setAdapter(adapter);

        popup.setWidth(context.getResources().getDimensionPixelSize(DimenRes.prompt_main_panel_width_when_expanded));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Shifts the drop-down 10 px left and 15 px up from the row's bottom-left corner.
        popup.showAsDropDown(includeBookmarkView, -10, -15);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleButton.setText(context.getResources().getString(StringResourceIds.drop_down_in_pdf_options_not_collapsed));
                sharedBookmarks = adapter.getSelectedBookmarks();
            }
        });
    }
    public boolean isUserListShown() {
        return userListContainer != null && userListContainer.getVisibility() == View.VISIBLE;
    }
    /**
     * Lays a full-size overlay over the dialog with an info bubble under the include-bookmark row;
     * a touch outside the bubble removes the overlay, and the touch listener always returns false,
     * so touches are never consumed by it.
     */
    public void showTooltip() {
        this.hideKeyboard(invitedUsers);
        this.hideKeyboard(messageInput);

        overlay = new LinearLayout(context);
        if (overlay != null) {
            this.addView(overlay, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            overlay.removeAllViews();
            overlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (overlay.getChildCount() == 0) {
                        return false;
                    }
                    View info = overlay.getChildAt(0);
                    int[] location = new int[2];
                    info.getLocationOnScreen(location);
                    if (motionEvent.getRawX() >= location[0] && motionEvent.getRawX() <= location[0] + info.getWidth() && motionEvent.getRawY() >= location[1] && motionEvent.getRawY() <= location[1] + info.getHeight()) {
                        return false;
                    } else {
                        // if clicked outside info view then remove
                        // overlay
                        removeOverlay();
                        return false;
                    }
                }
            });


            View infoView = inflater.inflate(LayoutRes.pdf_content_info_view, this, false);

            Rect dossierRect = new Rect();
            View dossierTooltipIcon = findViewById(ViewIds.dossier_share_dossier_include_bookmark);
            offsetDescendantRectToMyCoords(dossierTooltipIcon, dossierRect);
            dossierRect.right = dossierRect.left + dossierTooltipIcon.getWidth();
            dossierRect.bottom = dossierRect.top + dossierTooltipIcon.getHeight();

            overlay.addView(infoView);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Left margin is the smaller of the row's left edge and its width minus a minimum
            // right space, e.g. min(24, 600 - 200) = 24.
            layoutParams.leftMargin = Math.min(dossierRect.left, dossierTooltipIcon.getWidth() - context.getResources().getDimensionPixelSize(DimenRes.pdf_info_view_min_right_space));
            // Top margin puts the bubble a fifth of the row height above the row's bottom, e.g.
            // 400 - 50 / 5 = 390.
            layoutParams.topMargin = dossierRect.bottom - dossierTooltipIcon.getHeight() / 5;
            infoView.setLayoutParams(layoutParams);

            TextView textView = (TextView) infoView.findViewById(ViewIds.pdf_info_text);
            textView.setText(StringResourceIds.SHARE_DOSSIER_TOOLTIP_INFO);

        }
    }

    /**
     * Enabled only with at least one selected user and either the watcher's full-list mode or no
     * typed text after the mentions.
     */
    public void updateOkButton() {
        okButton.setEnabled(selectedUsers.size() > 0 && (atUserWatcher.isFullListMode() || !atUserWatcher.hasTextAfterUsers()));
    }

    /**
     * While loading, only the placeholder for the dossier's type is visible; afterwards only the
     * loaded image is.
     */
    private void setImageLoading(boolean isLoading) {
        if (isLoading) {
            infoImage.setVisibility(View.GONE);
            if (!dossierInfo.isRsdDossier()) {
                defaultDossierImage.setVisibility(View.VISIBLE);
                defaultRsdImage.setVisibility(View.GONE);
            } else {
                defaultDossierImage.setVisibility(View.GONE);
                defaultRsdImage.setVisibility(View.VISIBLE);
            }
        } else {
            infoImage.setVisibility(View.VISIBLE);
            defaultDossierImage.setVisibility(View.GONE);
            defaultRsdImage.setVisibility(View.GONE);
        }
    }


    /**
     * The watcher calls this; hiding the popup also hides the user list and may shrink the
     * content.
     */
    @Override
    public void setPopupVisible(boolean visible) {
        this.popupVisible = visible;
        if (!popupVisible) {
            this.setUserListVisible(false);
        }
    }

    /**
     * Runs when the collaboration reset state changes; a deferred invitation is sent only on a
     * true reset.
     */
    @Override
    public void onResetChanged(boolean reset) {
        if (reset && this.sendPending) {
            //DO send the invitation
            this.sendInvitation();
        }
        this.sendPending = false;
    }

    /**
     * May be called off the UI thread, so only the field updates happen here and the view refresh
     * is posted to the UI thread.
     */
    public void updateShareData(List<EmbeddedBookmark> bookmarks, List<EmbeddedBookmark> sharedBookmarks, String ownerName) {
        this.bookmarks = bookmarks;
        this.sharedBookmarks = sharedBookmarks;
        this.ownerName = ownerName;
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateIncludeBookmarkState();
            }
        });
    }

    /**
     * After results refresh, the list is shown on the UI thread only when the popup is wanted and
     * the list is still hidden.
     */
    @Override
    public void onRefreshed() {
        if (!isUserListShown() && popupVisible) {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUserListVisible(true);
                }
            });
        }
    }

    /**
     * Parses the modified timestamp with milliseconds and a zone offset and formats the elapsed
     * milliseconds with an empty prefix; any parse or format failure gives an empty string.
     */
    public String getRelativeUpdateDate() {
        if (null == this.dossierInfo || this.dossierInfo.getDateModified().isEmpty()) {
            return "";
        }
        try {
            Date currentDate = new Date();
            Date dateModified = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(this.dossierInfo.getDateModified());
            return RelativeTimeFormatter.formatRelativeWithPrefix("", currentDate.getTime() - dateModified.getTime(), context);
        } catch(Exception e) {
            MstrLog.ignoreThrowable(e);
            return "";
        }
    }

    /**
     * Grows the content by offset beyond the scroll view's height and scrolls by that amount, e.g.
     * a 1400 px parent and offset 44 give 1444 px content scrolled to 44; the offset is kept for
     * resetContentHeight.
     */
    private void applyScrollOffset(final int offset) {
        if (offset <= 0) {
            return;
        }

        final NestedScrollView parent = (NestedScrollView) scrollContent.getParent();
        int height = parent.getHeight() + offset;
        if (scrollContent.getHeight() != height) {
            this.scrollContent.setMinHeight(height);
            this.scrollContent.setMaxHeight(height);
            this.scrollContent.requestLayout();
        }
        //Scroll after the new height has been laid out
        if (parent.getScrollY() != offset) {
            // The 50 ms delay lets the taller content be laid out first, so the scroll is not
            // clamped to the old height.
            scrollContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parent.smoothScrollTo(0, offset);
                }
            }, 50);
        }
        this.pendingScrollOffset = offset;
    }

    /**
     * Does nothing while the dialog fragment is not added. On success the dialog is told and the
     * send is logged; on failure the message comes from the exception or the result string and an
     * error alert is shown.
     */
    @Override
    public void onResult(final boolean success, final Object result) {
        if (!this.dialog.isAdded()) {//The dialog is not ready yet
            return;
        }

        UiThread.runOnUiThread(new Runnable() {
            @Override
            @MSTRLogInclude(tag=MSTRLogFeature.ShareDossier)
            public void run() {
                if (success) {//Success
                    if (dialog != null) {
                        dialog.onInviteSent();
                    }
                    MstrLog.info("Sending invitation is successful for : " + getSharedLogString());
                } else {//Failed
                    //Create a dialog with buttons to let user decide what to do
                    String message;
                    boolean unauthorized = false;
                    if (result instanceof InfrastructureException) {
                        InfrastructureException infEx = (InfrastructureException) result;
                        message = infEx.messageForEndUser;
                        // The unauthorized flag decides whether the alert offers a retry.
                        unauthorized = InfrastructureException.isUnauthorized(infEx);
                    } else if (result != null) {
                        message = result.toString();
                        try {
                            JSONObject jo = new JSONObject(message);
                            // For a JSON string result the flag comes from
                            // CollaborationClient.isSuccessCode on its code field, which is 0 when
                            // absent; text that is not JSON leaves the flag false.
                            int code = jo.optInt("code", 0);
                            unauthorized = CollaborationClient.isSuccessCode(code);
                        } catch (JSONException e) {
                            MstrLog.ignoreThrowable(e);
                        }
                    } else {
                        message = "";
                    }

                    MstrLog.severe("Sending invitation failed for : " + getSharedLogString() + ", error message: " + message);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareView.this.getContext());
                    builder.setMessage(MstrApplication.getInstance().getResources().getString(StringResourceIds.FAILED_INVITE_USER_INFO));
                    builder.setTitle(MstrApplication.getInstance().getResources().getString(StringResourceIds.ERROR));
                    builder.setPositiveButton(MstrApplication.getInstance().getResources().getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!unauthorized) { // only show Retry button in other cases except unauthorized
                        builder.setNegativeButton(MstrApplication.getInstance().getResources().getString(StringResourceIds.TRY_AGAIN),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retry goes through onInviteClicked, so the server-setup
                                    // check runs again before sending.
                                    onInviteClicked();
                                }
                            });
                    }
                    AlertDialog errDlg = builder.create();
                    errDlg.show();
                }
            }
        });

    }

    /**
     * Drops one mention; if another mention with the same definition remains (the user was
     * mentioned twice), the user stays selected, otherwise the selected user whose id equals the
     * definition is removed.
     */
    @Override
    public void removeAtUser(Comment.Mention mention) {
        if (mention != null) {
            atUsers.remove(mention);
        }
        if (containsMention(atUsers, mention)) {
            return;
        }

        //Remove the mentioned user if existed
        User user = null;
        for (User oc : selectedUsers) {
            if (oc.getUserId().equals(mention.getDefinition())) {
                user = oc;
                break;
            }
        }

        if (user != null) {
            selectedUsers.remove(user);
        }
    }

    /**
     * Matches by definition string, not object equality, so separate mention objects for one user
     * count as the same.
     */
    private boolean containsMention(List<Comment.Mention> mentionList, Comment.Mention user) {
        for (Comment.Mention mention : mentionList) {
            if (mention.getDefinition().equals(user.getDefinition())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void addAtUser(Comment.Mention mention, User user) {
        if (mention != null && !atUsers.contains(mention)) {
            atUsers.add(mention);
        }

        if (user != null && !this.selectedUsers.contains(user)) {
            this.selectedUsers.add(user);
        }
    }

    /**
     * A non-empty query starts a search and a delayed relayout so the results get room; an empty
     * query only clears the selection.
     */
    @Override
    public void onQueryChanged(String query) {
        if (!TextUtils.isEmpty(query)) {
            this.userListAdapter.search(query);
            this.refreshLayout(true);
        } else {
            userListAdapter.clearSelection();
        }
    }

    @Override
    public void onTextLengthChanged(int textLength) {
        this.updateOkButton();
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onCountChanged(int count, boolean success) {
    }

    @Override
    public void onEmpty(boolean empty) {
    }

    /**
     * Chosen users become mentions in the invitee text, then the popup and list are closed.
     */
    @Override
    public void onItemsAdded(List<User> items, int position) {
        if (items == null) {
            return;
        }

        this.atUserWatcher.insertMentions(items);
        this.setPopupVisible(false);
    }

    @Override
    public void onTimeOut() {
    }

    /**
     * Acts only on the focused view; clearing focus also fires that view's focus listener.
     */
    private void hideKeyboard(View input) {
        if (input.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
        }
    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onReconnected() {

    }

    @Override
    public void onOnlineChanged(final boolean isOnline) {
    }

    //Result of computeLayout: whether to adjust and by which scroll offset
    static class ScrollAdjust {
        /**
         * Extra content height and scroll target; read only when adjust is true, where 0 means
         * reset to the scroll view's height.
         */
        int    offset;
        boolean adjust;

        ScrollAdjust() {
            this.offset = 0;
            this.adjust = false;
        }
    }
}
