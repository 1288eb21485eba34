/*
 * Provides a comment composer view that inflates its own layout with a text box, an @-mention
 * button, a post button with a progress wheel and a user list for picking mentions. Edits flow
 * through one TextWatcher: typing '@' switches to a mention-picking mode that searches the user
 * list, deleting into a mention removes the whole mention, and every accepted change is pushed to
 * the CollaborationPanelController and re-highlighted. Mention offsets live in the controller and
 * must stay in step with the text, so each programmatic setText is guarded by one of two flags
 * that tell the watcher how much of its work to skip. Connection state from the controller decides
 * whether buttons are enabled and which status banner is shown above the button row. A global
 * layout listener estimates the soft keyboard height and pads the bottom of the panel by it.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.adapters.UserListAdapter;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.dossier.ui.view.DossierUserListView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.utils.StyleUtils;

import java.util.List;

import org.json.JSONObject;

public class CommentWritingPanel extends LinearLayout implements UserListAdapter.UserListListener, View.OnClickListener {
    /**
     * Mode values are compared by value against the mode field; MODE_AT_USER shrinks the text box
     * to a fixed height so the user list can be shown.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_AT_USER = 1;
    /**
     * Callbacks to the host: the @ button was tapped, the area above the text box was tapped, or
     * the server reported a new comment.
     */
    public interface CommentWritingPanelListener {
        public void onAtUserClicked();
        public void onTopAreaClicked();
        public void onCommentPosted();
    }
    AppCompatActivity activity;
    /**
     * Records which banner is showing, 2 for "not connected" and 3 for "connecting", so
     * updateBannerMargin can recompute the matching top offset after a layout change.
     */
    int bannerType;
    private View bottomGapView;
    FrameLayout commentArea;
    private CollaborationPanelController controller;
    CommentWritingPanelListener listener;
    private View userSearchLayout;
    /**
     * When true, the watcher skips onTextChanged and, in afterTextChanged, clears the flag and
     * returns without notifying the controller, so a reformatting setText cannot recurse.
     */
    private boolean ignoreAnyTextChange;

    View atUserLayout;
    ViewGroup contentView;
    private CommentEditText editText;
    private View atUserDividerView;
    ViewGroup atUserAndPostLayout;
    private View rootView;
    /**
     * When false, gaining focus only shows the cursor and does not pop up the soft keyboard.
     */
    private boolean softKeyboardHandling = true;

    TextView postButton;
    ProgressWheel progressWheel;

    /**
     * Cursor offset to restore after reformatText replaces the text; -1 means none is pending, and
     * it is reset to -1 once applied.
     */
    private int pendingSelection = -1;
    View topArea;
    /**
     * Unlike ignoreAnyTextChange, this skips only beforeTextChanged and onTextChanged;
     * afterTextChanged still notifies the controller and re-highlights, so it is used when the
     * text is replaced with mention offsets already updated.
     */
    public boolean suppressTextChangeListener;
    private int mode = MODE_NORMAL;
    private DossierUserListView userListView;
    private UserListAdapter userListAdapter;



    /**
     * The context must be an AppCompatActivity, and the controller must be set before initViews,
     * which reads its dossier to build the user list adapter.
     */
    public CommentWritingPanel(Context context, CollaborationPanelController controller) {
        super(context);
        this.controller = controller;
        this.activity = (AppCompatActivity) context;
        initViews();
    }


    private int getAtUserAndPostLayoutTop() {
        return atUserAndPostLayout.getTop();
    }


    /**
     * Sends the full current text to the controller so it can bring its stored mention names in
     * line with the text.
     */
    private void notifyContentChanged() {
        String content = editText.getText().toString();
        this.controller.updateMentionNames(content);
    }

    /**
     * Replaces the text with a colored copy; the ignore flag is set first because setText fires
     * the watcher again, and that nested pass must end without calling back into here.
     */
    private void reformatText() {
        String content = editText.getText().toString();
        setIgnoreAnyTextChange(true);
        this.editText.setText(highlightMentions(content));
        if (this.pendingSelection > -1) {
            this.editText.setSelection(this.pendingSelection);
            this.pendingSelection = -1;
        }
    }

    public int getCursorPosition() {
        return this.editText.getSelectionStart();
    }

    public String getInputContent() {
        return this.editText.getText().toString();
    }

    /**
     * In normal mode the text box gets height 0 and weight 1, so it fills the space left in the
     * vertical layout; in at-user mode it is fixed at 56dp and the cursor goes just after the '@'
     * that opened the mode.
     */
    private void updateEditTextLayout() {
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) this.editText.getLayoutParams();
        if (this.mode == MODE_NORMAL) {
            this.atUserDividerView.setVisibility(View.GONE);
            layParams.height = 0;
            layParams.weight = 1;
            this.editText.setLayoutParams(layParams);
            this.userListAdapter.clearSelection();
        } else {
            layParams.height = StyleUtils.roundDpToPx(56f, activity);
            layParams.weight = 0;
            this.editText.setLayoutParams(layParams);
            this.editText.setSelection(this.atSignIndex > -1 ? (this.atSignIndex + 1) : 0);
            this.atUserDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The post button is active only when the box holds at least one character; it returns early
     * if called before the text box exists.
     */
    private void refreshPostButton() {
        if (this.editText == null) {
            return;
        }
        String content = this.editText.getText().toString();
        boolean active = (content != null) && (content.length() > 0);
        updatePostEnabled(active);
    }

    /**
     * While a post is in flight the back key is consumed before the keyboard sees it, so the panel
     * cannot be dismissed mid-post.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//do nothing when progress wheel is visible
            if (this.progressWheel.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private void setIgnoreAnyTextChange(boolean ignore) {
        this.ignoreAnyTextChange = ignore;
    }

    /**
     * Despite its name, this only sets suppressTextChangeListener; afterTextChanged clears it
     * again.
     */
    private void setTextResetAndOnlyListenAfterChange(boolean b) {
        this.suppressTextChangeListener = b;
    }

    /**
     * Swallows every touch while the progress wheel is visible, blocking all child views during a
     * post.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.progressWheel.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Callbacks arrive as beforeTextChanged, onTextChanged, afterTextChanged for each edit; the
     * two flags decide which of these do real work.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (suppressTextChangeListener) {
                return;
            }
            if (ignoreAnyTextChange) {
                return;
            }

            // The first change after a reformat captures the cursor so reformatText can put it
            // back after setText moves it.
            if (pendingSelection < 0) {
                pendingSelection = editText.getSelectionStart();
            }

            String changedText = s.toString();
            String content = editText.getText().toString();

            int startSelectionIndex = editText.getSelectionStart();
            String strBeforeCursor = content.substring(0, startSelectionIndex);
            int idx = strBeforeCursor.lastIndexOf('@');

            // An '@' just before the cursor opens mention mode; if the same '@' is still recorded,
            // the user is typing a search term and the mode stays; otherwise, for example when the
            // cursor moves past a space, the panel returns to normal mode.
            if (idx == (startSelectionIndex-1) && idx > -1) {
                atSignIndex = idx;
                setViewMode(MODE_AT_USER);
                updateAtUserButtons(false);
            } else if (atSignIndex==idx && atSignIndex>-1 && mode!=MODE_NORMAL) {
                //do nothing, keep current mode
            } else {
                setViewMode(MODE_NORMAL);
                atSignIndex = -1;
            }
            // The else branch below is reached only if s is null.
            if (mode == MODE_NORMAL) {
                if (s != null) {
                    editText.setGravity(Gravity.LEFT);
                    editText.setCursorVisible(true);
                } else {
                    clearInput();
                }
            } else if (mode == MODE_AT_USER){
                // The search term is the text between the '@' and the cursor: for "hi @an" with
                // the cursor at 6, idx is 3 and the term is "an"; an empty term loads recent users
                // instead of searching.
                if (idx > -1) {
                    String searchText = changedText.substring(idx + 1, startSelectionIndex);
                    if (searchText.length() == 0) {//nothing typed after '@' yet: load the list, otherwise search by the typed text
                        userListAdapter.loadRecentUsers(true);
                    } else {
                        userListAdapter.beginSearch(searchText);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence string, int start, int count, int after) {
            // Deleting into a mention removes the whole mention at once rather than leaving a
            // partial name with stale offsets.
            int dist;
            if (suppressTextChangeListener || ignoreAnyTextChange) {
                return;
            }

            //need to also check if the cursor is in a mention.
            boolean deletion = count > after;

            // For a deletion the checked position is moved back by the number of removed
            // characters: with the cursor at 10 and one character deleted (count 1, after 0),
            // position 9 is checked.
            int cursor = getCursorPosition();
            int position = cursor;
            if (deletion) {
                dist = after - count;
                position += dist;
            }

            int startIdx = -1;
            int endIdx = -1;
            // The loop finds the index of the mention holding that position so the same index can
            // be removed from the controller.
            if (isCursorInMention(position)) {
                for (int i = 0; i < controller.getMentionCount(); i++) {
                    Comment.Mention mention = controller.getMention(i);
                    if (mention.containsOffset(position)) {
                        startIdx = mention.getStartOffset();
                        endIdx = mention.getEndOffset();

                        // Removes offsets startIdx through endIdx inclusive: in "hi Anna " with a
                        // mention at 3..6, the result is "hi  ", with the trailing space kept.
                        String currentStr = editText.getText().toString();
                        String modifiedStr = currentStr.substring(0, startIdx);
                        modifiedStr = modifiedStr+(((endIdx+1)<currentStr.length())?currentStr.substring(endIdx+1, currentStr.length()):"");

                        // Mode is reset and the mention dropped before setText so the nested
                        // watcher pass sees the updated mention list.
                        setViewMode(MODE_NORMAL);
                        controller.removeMention(i);

                        pendingSelection = startIdx;

                        // The nested setText skips the before and on steps but still runs
                        // afterTextChanged, which notifies the controller and reformats using the
                        // pending selection set above.
                        setTextResetAndOnlyListenAfterChange(true);
                        editText.setText(modifiedStr);
                        editText.setSelection(startIdx);
                        updateAtUserButtons(true);

                        break;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable string) {
            // The flag is read before both flags are cleared, because clearing must happen on
            // every pass, including the early-return one.
            boolean ignoreAnyTextChangeTemp = ignoreAnyTextChange;
            setTextResetAndOnlyListenAfterChange(false);
            setIgnoreAnyTextChange(false);
            if (ignoreAnyTextChangeTemp) {
                return;
            }
            // Order matters: the controller first updates its mentions from the text, then
            // highlighting uses those mentions, then the post button reflects the new length.
            CommentWritingPanel.this.notifyContentChanged();
            CommentWritingPanel.this.reformatText();
            CommentWritingPanel.this.refreshPostButton();
        }
    };

    /**
     * Index of the '@' that opened mention mode, or -1 when none is active.
     */
    private int atSignIndex = -1;

    /**
     * Picking from the list arrives here; only the first user in the list is used, and nothing
     * happens for a null or empty list.
     */
    @Override
    public void onItemsAdded(List<User> users, int offset) {
        User user = null;
        if (users != null && !users.isEmpty()) {
            user = users.get(0);
        }
        if (user == null) {
            return;
        }
        setViewMode(MODE_NORMAL);
        String content = editText.getText().toString();

        // The '@' searched for is the last one before the cursor; if none exists, no mention is
        // added.
        int startIndex = this.editText.getSelectionStart();
        String strBeforeCursor = content.substring(0, startIndex);
        int idx = strBeforeCursor.lastIndexOf('@');
        if (idx > -1) {
            boolean isGroup = user instanceof UserGroup;
            int mStartOffset = idx;
            // The mention covers the display name, plus the icon text for groups, but not the
            // added trailing space; for "hi @an" with user "Anna", the offsets are 3..6.
            int mEndOffset = mStartOffset + user.getDisplayName().length() - 1;
            if (isGroup) {
                mEndOffset+=getContext().getResources().getString(StringResourceIds.user_default_icon).length();
            }
            // The last argument is 2 for groups and 1 otherwise, the same coding used in
            // insertMention.
            Comment.Mention mention = new Comment.Mention(null, user.getUserId(), user.getDisplayName(), mStartOffset,
                    mEndOffset, isGroup?2:1);
            controller.addMention(mention);

            // The '@' and the typed search term are replaced by the name, keeping any text after
            // the cursor: "hi @an" becomes "hi Anna " with the cursor at 8.
            String strBeforeAt = content.substring(0, idx);
            String iconStr=isGroup?getContext().getResources().getString(StringResourceIds.user_default_icon):"";
            String name = iconStr + user.getDisplayName() + " ";

            String strAfter = (startIndex < (content.length())) ? content.substring(startIndex) : "";

            content = strBeforeAt + name + strAfter;
            // Offsets are already in the controller, so only afterTextChanged needs to run, to
            // sync and recolor.
            setTextResetAndOnlyListenAfterChange(true);
            int cursor = strBeforeAt.length() + name.length();
            pendingSelection = cursor;
            editText.setText(content);
            editText.setSelection(cursor);
            updateAtUserButtons(true);

        }
    }

    /**
     * The keyboard is requested 200 ms after focus, presumably so that the focus change has
     * settled before the input method is asked to show.
     */
    public void focusEditText() {
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(editText, 0);

            }
        }, 200);
    }
    public void setEnableSoftKeyBoardHandle(boolean value) {
        this.softKeyboardHandling = value;
    }


    @Override
    public void onRefreshed() {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onEmpty(boolean opening) {

    }

    @Override
    public void onCountChanged(int count, boolean isOpening) {

    }

    /**
     * The layout is rebuilt only on a real mode change, but entering normal mode always re-enables
     * the @ buttons, even when already in it.
     */
    public void setViewMode(int viewMode) {
        if (this.mode != viewMode) {
            this.mode = viewMode;
            updateEditTextLayout();
        }
        if(viewMode==MODE_NORMAL){
            updateAtUserButtons(true);
        }
    }

    /**
     * Both the container and its two labels depend on the session being active as well as on the
     * requested state.
     */
    private void updateAtUserButtons(boolean enabled) {
        boolean enable = enabled & CollaborationPanelController.isSessionActive();
        this.atUserLayout.setEnabled(enable);
        styleButton((TextView)atUserLayout.findViewById(ViewIds.dossier_search_full_screen_icon_notification),enabled);
        styleButton((TextView)atUserLayout.findViewById(ViewIds.collaboration_comment_at_user),enabled);
    }

    /**
     * Clearing the posting state here also re-enables the text box and hides the progress wheel.
     */
    private void updatePostEnabled(boolean enable) {
        setPostingState(false);
        styleButton(postButton, enable);
    }

    /**
     * Dispatches by view id for the @ button, the post button and the top area, the three views
     * registered with this listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.collaboration_at_user_layout) {
            if (listener != null) {
                listener.onAtUserClicked();
            }
            String text = this.editText.getText().toString();
            text += "@";
            int currentPos = this.editText.getSelectionStart();
            Editable editable = this.editText.getEditableText();
            // When the cursor is at the end of the text, or there is no selection, the '@' is
            // appended; the edit goes through the watcher, which switches to mention mode.
            if((currentPos >= 0) && (currentPos < editable.length())){
                editable.insert(currentPos, "@");
            } else {
                editable.append("@");
            }
            updateAtUserButtons(false);
        } else if (id == ViewIds.collaboration_comment_post_in_phone) {
            // Input is locked until onCommentEvent or onCommentReceived clears the posting state.
            setPostingState(true);
            String content = this.editText.getText().toString();
            controller.sendMentions(content);
        } else if (id == ViewIds.collaboration_comment_edit_top_area) {
            if (listener != null) {
                listener.onTopAreaClicked();
            }
        }
    }

    /**
     * A button is drawn in the theme color and enabled only if asked and the session is active;
     * otherwise it is greyed out and disabled.
     */
    private void styleButton(TextView button,boolean enabled) {
        if (button == null) return;
        boolean active = CollaborationPanelController.isSessionActive();
        enabled = enabled && active;
        button.setTextColor(this.activity.getResources().getColor(enabled ? ColorRes.color_primary_theme : ColorRes.color_secondary_text));
        button.setEnabled(enabled);
    }

    /**
     * Everything is looked up inside the inflated content view, so the ids must exist in that
     * layout or later casts and calls fail.
     */
    private void initViews() {
        this.rootView = getRootView();
        // Inflated with a null parent, then added to fill this panel.
        contentView = (LinearLayout) this.activity.getLayoutInflater().inflate(
                LayoutRes.comment_writting_fragment_view, null);
        this.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        this.bottomGapView = contentView.findViewById(ViewIds.view_bottom_gap);
        setupLayoutListeners();

        setClickable(true);

        commentArea = (FrameLayout)findViewById(ViewIds.collaboration_comment_area);

        editText = (CommentEditText)contentView.findViewById(ViewIds.dossier_collaboration_panel_comment_edit_text);


        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setCursorVisible(true);
                    if (!softKeyboardHandling) {
                        return;
                    }
                    focusEditText();
                }
            }
        });

        // Reports to the edit text whether a selection starts inside a mention.
        editText.setOnSelectionChangedListener(new CommentEditText.SelectionChangedListener() {

            @Override
            public boolean shouldInterceptSelection(int start, int selEnd) {
                return CommentWritingPanel.this.isCursorInMention(start);
            }
        });

        topArea = contentView.findViewById(ViewIds.collaboration_comment_edit_top_area);
        topArea.setOnClickListener(this);

        atUserDividerView = contentView.findViewById(ViewIds.collaboration_at_user_layout_layout_and_divider_above_it);

        userSearchLayout = contentView.findViewById(ViewIds.collaboration_user_search_layout);

        userListView = (DossierUserListView)contentView.findViewById(ViewIds.dossier_user_list_view);
        // The adapter reports list picks back through onItemsAdded, because the panel is
        // registered as its listener below.
        userListAdapter = new UserListAdapter(controller.getDossier(), true, true);
        userListView.setUserListAdapter(userListAdapter);

        // The user list's header is colored to match the at-user bar when that bar has a plain
        // color background.
        Drawable background = findViewById(ViewIds.collaboration_at_user_layout_layout_and_divider_above_it).getBackground();
        if (background instanceof ColorDrawable) {
            userListView.setFakeHeaderColor(((ColorDrawable)background).getColor());
        }

        userListAdapter.setListener(this);
        userListAdapter.setListView(userListView);

        atUserAndPostLayout = (ViewGroup)contentView.findViewById(ViewIds.collaboration_at_user_and_post_layout);

        // Only height changes matter: while a banner shows and the session is inactive, its top
        // margin is recomputed so it stays above the button row.
        this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldBottom == bottom) {
                    return;
                }
                if (BannerUtils.hasBanner(commentArea) && !CollaborationPanelController.isSessionActive()) {
                    updateBannerMargin();
                }
            }
        });
        atUserLayout = contentView.findViewById(ViewIds.collaboration_at_user_layout);
        atUserLayout.setOnClickListener(this);

        postButton = (TextView)contentView.findViewById(ViewIds.collaboration_comment_post_in_phone);
        postButton.setOnClickListener(this);

        progressWheel = (ProgressWheel)contentView.findViewById(ViewIds.collaboratioin_post_progress_wheel);
        this.refreshPostButton();
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public void setCommentWrittingPanelListener(CommentWritingPanelListener listener) {
        this.listener = listener;
    }
    public void setController(CollaborationPanelController controller) {
        this.controller = controller;
    }

    /**
     * Keyboard height is inferred from how much the visible window frame is shorter than the root
     * view.
     */
    private void setupLayoutListeners() {
        this.globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                if(rootView == null) {
                    return;
                }
                rootView.getWindowVisibleDisplayFrame(r);
                // For example, a root of 1920 px and a visible frame of 1200 px give a difference
                // of 720 px.
                int heightDiff = rootView.getHeight() - r.height();

                int minimumSizeAvailable = ScreenUtils.getKeyboardThreshold(activity);
                // A difference within the threshold is treated as no keyboard and removes the gap;
                // with a 200 px threshold, 720 px gives a 520 px gap.
                if (heightDiff <= minimumSizeAvailable) {
                    if (bottomGapView.getLayoutParams() != null) {
                        bottomGapView.getLayoutParams().height = 0;
                        bottomGapView.setVisibility(View.GONE);
                    }
                } else if (heightDiff > minimumSizeAvailable) {
                    if (bottomGapView.getLayoutParams() != null) {
                        bottomGapView.getLayoutParams().height = heightDiff-minimumSizeAvailable;
                        bottomGapView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Registered during construction, before the panel has a parent, so getRootView returns
        // the panel itself; on attach, rootView is refreshed to the real window root.
        this.getRootView().addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                rootView = CommentWritingPanel.this.getRootView();
                CommentWritingPanel.this.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                CommentWritingPanel.this.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(globalLayoutListener);
            }
        });
    }

    /**
     * The banner is placed so its bottom meets the top of the @/post row, using the measured
     * height of the message.
     */
    private void showNotConnectedBanner() {
        bannerType = 2;
        int bannerVerticalStartPosition = getAtUserAndPostLayoutTop()-getMessageHeight(activity.getResources().getString((StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN)));
        BannerUtils.showErrorBannerWithAction(activity, commentArea, bannerVerticalStartPosition,
                activity.getResources().getString(StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN), null, null);
    }

    private void showConnectingBanner() {
        boolean isConnected = CollaborationPanelController.isSessionActive();
        if (isConnected) {
            return;
        }
        // The connecting banner uses a fixed dimension for its height instead of measuring its
        // text.
        bannerType = 3;
        int bannerVerticalStartPosition = getAtUserAndPostLayoutTop()-getContext().getResources().getDimensionPixelSize(DimenRes.dossier_banner_message_height);
        BannerUtils.showNetworkStatusBanner(activity, commentArea, bannerVerticalStartPosition,
                getContext().getString(StringResourceIds.CONNECTING_TO_SERVER), 0L, null);
    }

    /**
     * Applies the same offsets as the show methods; margin stays 0 if the recorded banner type is
     * neither 2 nor 3.
     */
    private void updateBannerMargin() {
        if (!BannerUtils.hasBanner(commentArea)) return;
        View root = this.findViewById(ViewIds.dossier_banner_layout);
        if (root == null) {
            return;
        }
        int margin = 0;
        ViewGroup.LayoutParams param = root.getLayoutParams();
        if (param instanceof MarginLayoutParams) {
            if (bannerType == 2) {
                margin = getAtUserAndPostLayoutTop()-getMessageHeight(activity.getResources().getString((StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN)));
            } else if (bannerType == 3) {
                margin = getAtUserAndPostLayoutTop()-getContext().getResources().getDimensionPixelSize(DimenRes.dossier_banner_message_height);
            }
            ((MarginLayoutParams) param).topMargin = margin;
            root.setLayoutParams(param);
        }
    }

    /**
     * Enables posting and mentions and removes any status banner.
     */
    public void resetAndEnable() {
        updateState(true, true);
        BannerUtils.dismissBanner(commentArea, null);
    }

    /**
     * Also drops all stored mentions, which clearInput alone keeps.
     */
    public void clearComment() {
        controller.clearMentions();
        clearInput();
        BannerUtils.dismissBanner(commentArea, null);
    }

    /**
     * The ignore flag makes the watcher skip this setText, so the controller is not told about the
     * empty text and nothing is reformatted.
     */
    public void clearInput() {
        setIgnoreAnyTextChange(true);
        pendingSelection = -1;
        this.editText.setText(null);
        this.editText.setCursorVisible(false);
        this.setViewMode(MODE_NORMAL);

    }

    /**
     * On non-phones the user list is centered and capped: at 2 px per dp, 480dp minus 48dp is 864
     * px, so a 1200 px screen (1104 px after margins) gets 864 px.
     */
    public void updateLayoutWidth() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.userSearchLayout.getLayoutParams();
        if(!ScreenUtils.isPhone()){
            final int maxWidth = StyleUtils.roundDpToPx(480, activity);
            final int normalWidthWithArrow = ScreenUtils.getScreenWidth(this.activity) ;
            final int maxWidthWidthHorizontalMargins = maxWidth - StyleUtils.roundDpToPx(24 * 2, activity);
            final int normalWidthWithHorizontalMargins = normalWidthWithArrow - StyleUtils.roundDpToPx(24 * 2, activity);
            int loadingWidth = Math.min(maxWidthWidthHorizontalMargins, normalWidthWithHorizontalMargins);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.width = loadingWidth;
        }else{
            layoutParams.gravity = Gravity.NO_GRAVITY;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        this.userSearchLayout.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the styled text from the controller's mentions; each stored end offset is
     * inclusive, hence the +1 for the exclusive span end.
     */
    private SpannableStringBuilder highlightMentions(String content) {
        SpannableStringBuilder str = new SpannableStringBuilder(content);
        for (int i=0;i<controller.getMentionCount();i++) {
            Comment.Mention mention = controller.getMention(i);
            int startOffset = mention.getStartOffset();
            int endOffset = mention.getEndOffset();

            str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(ColorRes.color_primary_theme)),
                    startOffset, endOffset + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Groups start with the icon text, so the icon font is applied at the mention's first
            // character.
            if (mention.isGroup()) {
                StyleUtils.applyIconFont(str, getContext(), startOffset);
            }
        }
        return str;
    }

    private boolean isCursorInMention(int startSelectionIndex) {
        return this.controller.hasMentionAt(startSelectionIndex);
    }

    /**
     * Replaces the whole comment with this one mention at offset 0 and discards every other stored
     * mention.
     */
    public void insertMention(Comment.Mention mention) {
        if (mention == null) {
            return;
        }
        setTextResetAndOnlyListenAfterChange(true);
        String content = "";
        boolean isGroup = mention.isGroup();
        String name = mention.getText();
        int startOffset = 0;
        // For a user "Anna", the offsets are 0..3; groups extend the end by the icon text length.
        int endOffset = startOffset+name.length()-1;
        if (isGroup) {
            endOffset+=getContext().getResources().getString(StringResourceIds.user_default_icon).length();
        }

        mention = new Comment.Mention(mention.getJson(), mention.getDefinition(), mention.getText(), startOffset, endOffset, mention.isGroup()?2:1);

        controller.clearMentions();
        controller.addMention(mention);

        String iconStr=isGroup?getContext().getResources().getString(StringResourceIds.user_default_icon):"";
        name = iconStr + name + " ";
        content += name;
        // The cursor goes after the trailing space, for example 5 for "Anna ".
        pendingSelection = content.length();

        // Because suppressTextChangeListener is set, afterTextChanged still syncs and reformats,
        // restoring this cursor from pendingSelection.
        this.editText.setText(highlightMentions(content));
        this.editText.setSelection(content.length());
    }

    private int getMessageHeight(String msg) {
        return BannerUtils.measureBannerHeight(this.commentArea, msg);
    }

    /**
     * Post and mention buttons are set together; the post step also ends any posting state.
     */
    private void updateState(boolean postEnable, boolean addMentionEnable) {
        updatePostEnabled(postEnable);
        updateAtUserButtons(addMentionEnable);
    }

    public void showConnectionError() {
        showNotConnectedBanner();
        updateState(false, false);
    }

    public void hideKeyboard() {
        ScreenUtils.hideKeyboard(this.getContext(), this.editText.getWindowToken());
    }

    public void onConnecting() {
        BannerUtils.dismissBanner(commentArea, null);
        showConnectingBanner();
        updateState(false, false);
    }

    public void setEnabledState(boolean enabled) {
        updateState(enabled, enabled);
    }

    /**
     * The post button becomes invisible rather than gone, keeping its space so the row does not
     * shift while the wheel shows.
     */
    public void setPostingState(boolean state) {
        this.postButton.setVisibility(state?View.INVISIBLE:View.VISIBLE);
        this.progressWheel.setVisibility(state?View.VISIBLE:View.GONE);
        this.editText.setEnabled(!state);
    }

    /**
     * Expects non-null data; a missing operation reads as an empty string and only clears the
     * posting state.
     */
    public void onCommentEvent(JSONObject data) {
        String operation = data.optString("operation");
        // After a successful post the post button is disabled while mentions stay available, and
        // the host is notified.
        if (operation.equals("comment.new")) {
            updateState(false, true);
            if (this.listener != null) {
                listener.onCommentPosted();
            }
        }
        this.setPostingState(false);
    }
    /**
     * Accepts null data; a new comment while the manager has a reset pending disables both
     * buttons.
     */
    public void onCommentReceived(JSONObject data) {
        this.setPostingState(false);
        String operation = data != null ? data.optString("operation", null) : null;
        if ("comment.new".equals(operation) && (CollaborationManager.getInstance().isResetPending())) {
            updateState(false, false);
        }
    }
}
