/*
 * Shows a chapter table of contents as a popup under the activity's support action bar, with a
 * header title, a chapter list and a favorite toggle. show() stores the activity, dossier and
 * chapters and builds the views on the first call. On later calls it reloads the adapter instead.
 * It then sets the favorite button and calls showAtActionBar, which sizes the window through
 * applyLayout and measurePopup and positions it. Phones get a full-width popup with a slide
 * animation, a rotating anchor and a dim view from the activity; tablets get a rounded, elevated
 * card offset from the left. Picking a chapter or releasing a touch on the header leads to
 * animateDismiss, while favorite taps update the icon at once and wait for a GroupManager
 * callback.
 */
package com.ralrerix.android.ui.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.GroupManager;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment;
import com.ralrerix.android.infrastructure.DossierInstanceManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.ChapterListAdapter;
import com.ralrerix.android.keyboard.UiThread;

/**
 * Serves as its own chapter selection, click and touch listener. Most fields are filled by show()
 * and initViews(), so the other methods expect show() to have run at least once.
 */
public class TocPopupWindow extends PopupWindow implements ChapterListAdapter.ChapterSelectionListener, View.OnClickListener, View.OnTouchListener {
    RecyclerView chapterList;
    private View toolbarAnchor;
    String documentName;
    Chapter[] chapters;
    private View dimBackground;
    /**
     * True only while toggle() runs its dismiss() call in the case where it will re-show the
     * popup; isDismissing() exposes it.
     */
    private boolean dismissing = false;
    RecyclerView.LayoutManager layoutManager;
    TextView favoriteButton;
    private View touchOverlay;
    private View popupView;
    /**
     * Passed to the adapter when the views are built and read again by toggle().
     */
    private boolean expandable;
    private TextView titleView;
    private View headerContainer;
    ChapterListAdapter tocAdapter;
    /**
     * 选中章节监听
     */
    ChapterListAdapter.ChapterClickListener selectionListener;
    private DossierItem dossier;
    AppCompatActivity activity;

    /**
     * The dim view is shown on phones and hidden on tablets.
     */
    private void updateDimVisibility() {
        boolean istablet = ScreenUtils.isTablet(activity);
        if (dimBackground != null) {
            dimBackground.setVisibility(istablet ? View.GONE : View.VISIBLE);
        }
    }

    private void hideDim() {
        if (dimBackground != null) {
            dimBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses the anchor rotation from 180 to 0 degrees. On phones the list plays slide_out_top
     * and the window closes 150 ms later, so the animation has time to show; tablets close at
     * once.
     */
    private void animateDismiss() {
        ObjectAnimator.ofFloat(toolbarAnchor, "rotationX", 180f, 0f)
                .setDuration(activity.getResources().getInteger(R.integer.rsd_tool_bar_header_animation_time))
                .start();
        if (!ScreenUtils.isTablet(activity)) {
            chapterList.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_top));
            chapterList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideDim();
                    dismiss();
                }
            }, 150);
        } else {
            hideDim();
            dismiss();
        }
    }

    /**
     * Runs only when no content view exists yet, and reads activity, chapters, documentName,
     * expandable and selectionListener, so show() must assign those first.
     */
    private void initViews() {
        popupView = View.inflate(activity, R.layout.toc_popup_window, null);
        this.setContentView(popupView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // A focusable popup takes input focus, so the back key closes it and routes through the
        // dismiss() override.
        this.setFocusable(true);
        this.setOutsideTouchable(false);

        setBackgroundDrawable(popupView.getContext().getDrawable(R.drawable.toc_popup_background));

        chapterList = popupView.findViewById(R.id.chapter_list);
        headerContainer = popupView.findViewById(R.id.toc_header_container);
        toolbarAnchor = popupView.findViewById(R.id.tv_tool_bar_anchor);

        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        chapterList.setLayoutManager(layoutManager);
        // documentName holds the section value assigned in show(), not the title text.
        tocAdapter = new ChapterListAdapter(activity, chapters, documentName, expandable);
        tocAdapter.setClickListener(selectionListener);
        // Registering this window makes any chapter pick call onSelectionChanged, which closes the
        // popup.
        tocAdapter.setSelectionListener(this);
        chapterList.setAdapter(tocAdapter);
        touchOverlay = new View(activity);

        //非列表区域的触摸会关闭弹窗
        touchOverlay.setOnTouchListener(this);
        // onTouch consumes every event on the header, so touches there never reach views beneath
        // it.
        headerContainer.setOnTouchListener(this);

        titleView = headerContainer.findViewById(R.id.tv_tool_bar_title);
        // The dim view lives in the activity's layout, not the popup, and may be absent, which is
        // why every use checks for null.
        dimBackground = activity.findViewById(R.id.view_background_dim);
        favoriteButton = popupView.findViewById(R.id.tv_favorite_button);
        favoriteButton.setOnClickListener(this);
    }

    /**
     * 在ActionBar下方显示弹窗
     */
    private void showAtActionBar() {

        // Without a support action bar there is no anchor, and the popup is not shown.
        ActionBar actionBar = activity.getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        boolean isTablet = ScreenUtils.isTablet(activity);
        updateDimVisibility();

        // Must run before measurePopup, which reads the header height and list padding that
        // applyLayout sets.
        applyLayout(isTablet);
        int[] wh = measurePopup(activity, chapterList);

        /*
          wh[0]:PopWindow宽度
          padding宽度左右各减去header的padding值
         */
        int headerMaxWidth;
        if (isTablet) {
            // Tablets hide the anchor, so only the header padding is taken off.
            headerMaxWidth = wh[0] - headerContainer.getPaddingLeft() * 2;
        } else {
            /*
              padding宽度左右各减去header的padding值
              减去toolbarAnchor宽度
            */
            headerMaxWidth = wh[0] - headerContainer.getPaddingLeft() * 2 - toolbarAnchor.getLayoutParams().width;
        }
        titleView.setMaxWidth(headerMaxWidth);

        setWidth(wh[0]);
        setHeight(wh[1]);

        //popupwindow顶部与actionbar底部重叠的大小
        int topOverlap = activity.getResources().getDimensionPixelSize(R.dimen.rsd_pop_window_top_over_lap);

        // 下拉框向上移动的距离：重叠部分 + 顶部padding
        int dropMoveStartHeight = topOverlap + popupView.getPaddingTop();
        int actionBarHeight = actionBar.getCustomView().getHeight();
        // actionbar高度 - web_view_actionbar_height + 上移距离
        int dropMoveEndHeight = actionBarHeight - activity.getResources().getDimensionPixelSize(R.dimen.web_view_actionbar_height) + dropMoveStartHeight;

        int dropMoveHeight;
        int offsetX = 0;
        if (isTablet) {
            // Example: overlap 8 and top padding 4 give a start of 12; a custom view of 64 with
            // web_view_actionbar_height 56 gives an end of 64 - 56 + 12 = 20, so the popup moves
            // up 12 when the dossier can be viewed and 20 otherwise.
            dropMoveHeight = dossier.canBeViewed() ? -dropMoveStartHeight : -dropMoveEndHeight;
            offsetX = activity.getResources().getDimensionPixelSize(R.dimen.rsd_pop_window_left_margin);
        } else {
            // Moving up by the whole custom view height puts the popup's top at the action bar's
            // top edge instead of below it.
            dropMoveHeight = -actionBarHeight;
        }

        /*
          设置pop的动画样式
         */
        if (!isTablet) {
            // Phones run their own anchor and slide animation, so style 0 turns off the window
            // animation; -1 keeps the platform default on tablets.
            animateOpen();
            setAnimationStyle(0);
        } else {
            setAnimationStyle(-1);
        }
        showAsDropDown(actionBar.getCustomView(), offsetX, dropMoveHeight);
    }

    private void animateOpen() {
        ObjectAnimator.ofFloat(toolbarAnchor, "rotationX", 0f, 180f)
                .setDuration(activity.getResources().getInteger(R.integer.rsd_tool_bar_header_animation_time))
                .start();
        chapterList.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_top));
    }

    /**
     * Every close path, including the back key and toggle(), passes here, so the dim view is
     * hidden however the popup closes.
     */
    @Override
    public void dismiss() {
        hideDim();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_favorite_button) {
            // The icon flips before the server answers, and the button stays disabled until
            // FavoriteCallback re-enables it, blocking repeat taps. The callback gets the old
            // state to restore.
            boolean targetAddFavorite = !dossier.isInFavorite();
            updateFavoriteIcon(targetAddFavorite);
            favoriteButton.setEnabled(false);

            // Only DossierLibraryActivity supplies a fragment; from any other activity null is
            // passed.
            LibraryFragment fragment = null;
            if (activity instanceof DossierLibraryActivity) {
                fragment = ((DossierLibraryActivity) activity).getRecyclerFragment();
            }
            // 失败时恢复为原来的收藏状态
            GroupManager.INSTANCE.setFavorite(targetAddFavorite, dossier, fragment, new FavoriteCallback(this, !targetAddFavorite));
        }
    }

    // 点击顶部工具栏区域直接关闭目录列表
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP closes the popup; returning true also swallows the down and move events
        // of the same gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onSelectionChanged(null);
        }
        return true;
    }

    /**
     * Changes only the glyph text and colour of the button, not the dossier's favorite state.
     */
    final void updateFavoriteIcon(boolean addFavorite) {
        if (addFavorite) {
            favoriteButton.setText(R.string.icon_favorite_fill_btn);
            favoriteButton.setTextColor(activity.getResources().getColor(R.color.color_orange));
        } else {
            favoriteButton.setText(R.string.icon_favorite_line_btn);
            favoriteButton.setTextColor(activity.getResources().getColor(R.color.color_primary_theme));
        }
    }

    public void refreshFavorite() {
        // A dossier already in personal view is marked again directly; otherwise the instance
        // manager reports the state and any new instance id through the listener.
        if (dossier.isInPersonalView()) {
            setFavorite(true, true);
        } else {
            DossierInstanceManager.InstanceListener instanceListener = new DossierInstanceManager.InstanceListener() {
                @Override
                public void onPersonalViewResult(boolean inPersonalView, boolean inFavorite) {
                    setFavorite(inPersonalView, inFavorite);
                }

                @Override
                public void onInstanceId(String instanceId) {
                    dossier.setInstanceId(instanceId);
                }
            };
            DossierInstanceManager.getInstance().createOrReuseInstance(dossier.getProjectID(), dossier.getTargetID(), dossier.getInstanceId(), dossier.canBeViewed(), instanceListener);
        }
    }

    // 显示目录弹窗
    public void show(AppCompatActivity activity, String documentName, DossierItem dossier, Chapter[] chapters, String section, boolean showFavorite, boolean expandable) {
        // The documentName argument is used only as the title, while the documentName field
        // receives section.
        this.activity = activity;
        this.dossier = dossier;
        this.chapters = chapters;
        this.documentName = section;
        this.expandable = expandable;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // The first call builds the views; later calls keep them and just swap in the new chapters
        // and section.
        if (getContentView() == null) {
            initViews();
        } else {
            tocAdapter.setChapters(chapters, section);
            tocAdapter.notifyDataSetChanged();
        }

        // An empty name leaves the previous title in place.
        if (!TextUtils.isEmpty(documentName)) {
            titleView.setText(documentName);
        }

        // 个人视图状态同步
        if (activity instanceof DocumentViewerActivity) {
            refreshFavorite();
        }

        boolean personalView = dossier.isInPersonalView();
        // Defaults to the dossier's personal-view flag; in DossierLibraryActivity the activity's
        // own answer replaces it.
        boolean isWebFragmentInteractive = personalView;
        if (activity instanceof DossierLibraryActivity) {
            isWebFragmentInteractive = ((DossierLibraryActivity) activity).isWebFragmentInteractive();
        }

        updateFavoriteIcon(dossier.isInFavorite());
        boolean isFavoritesEnabled = MstrApplication.getInstance().getServerInfo().showFavorites();
        // Visible only when the server shows favorites, the web fragment is interactive,
        // showFavorite is false and the app is not in demo mode.
        favoriteButton.setVisibility((isFavoritesEnabled && isWebFragmentInteractive && !showFavorite && !MstrApplication.getInstance().isDemoMode()) ? View.VISIBLE : View.GONE);

        showAtActionBar();

        // 目录弹窗弹出时会跳转到选中的那一章节
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.smoothScrollToPosition(chapterList, null, tocAdapter.getSelectedPosition());
            }
        }, 100);

        // These adapter fields are set after the rows were first bound; setControlsEnabled below
        // calls notifyDataSetChanged, so the rows rebind with them.
        tocAdapter.dossierId = dossier.getTargetID();
        tocAdapter.projectInfo = MstrApplication.getInstance().getAppConfig().findObjectInServer(MstrApplication.getInstance().getServerInfo(), dossier.getProjectID());

        boolean isReachable = MstrApplication.getInstance().isNetworkReachable();
        setControlsEnabled(isReachable);
    }

    /**
     * Phone headers are as tall as the status bar, tablet headers use a fixed dimension, and the
     * header's right padding is always 0.
     */
    private void applyLayout(boolean isTablet) {
        /*
          设置布局参数
         */
        CardView card = (CardView) popupView;
        headerContainer.getLayoutParams().height = isTablet ? activity.getResources().getDimensionPixelSize(R.dimen.pop_up_window_header_height) : ScreenUtils.getStatusBarHeight(activity);
        int padding = activity.getResources().getDimensionPixelSize(isTablet ? R.dimen.pop_up_window_header_padding_tablet : R.dimen.pop_up_window_header_padding_phone);
        headerContainer.setPadding(padding, headerContainer.getPaddingTop(), 0, headerContainer.getPaddingBottom());
        headerContainer.setElevation(activity.getResources().getDimensionPixelSize(R.dimen.popover_first_elevation));

        toolbarAnchor.setVisibility(isTablet ? View.GONE : View.VISIBLE);

        int contentPaddingRight = activity.getResources().getDimensionPixelSize(isTablet ? R.dimen.pop_over_menu_content_padding_horizontal_tablet : R.dimen.pop_over_menu_content_padding_horizontal_phone);
        int itemPaddingLeft = activity.getResources().getDimensionPixelSize(isTablet ? R.dimen.toc_page_item_padding_left_tablet : R.dimen.toc_page_item_padding_left_phone);
        int itemPaddingTop = activity.getResources().getDimensionPixelSize(isTablet ? R.dimen.toc_content_top_padding_tablet : R.dimen.toc_content_top_padding_phone);
        chapterList.setPadding(itemPaddingLeft, itemPaddingTop, contentPaddingRight, chapterList.getPaddingBottom());

        // Tablets get rounded corners and a shadow; phones get square corners and no elevation.
        card.setRadius(isTablet ? activity.getResources().getDimensionPixelSize(R.dimen.rsd_more_menu_pop_round_radius) : 0);
        setElevation(isTablet ? activity.getResources().getDimensionPixelSize(R.dimen.rsd_actionbar_dropdown_shadow_size) : 0);
    }

    public void toggle() {
        boolean shouldClose = false;
        // shouldClose is false only when the popup is expandable and the device is a tablet in
        // landscape.
        if (!expandable || !ScreenUtils.isLandscape(activity) || !ScreenUtils.isTablet(activity)) {
            shouldClose = true;
        }

        // The window is dismissed in every case; when shouldClose is true it is shown again right
        // away, re-measured for the current screen.
        dismissing = shouldClose;
        this.dismiss();
        dismissing = false;

        if (shouldClose) {
            showAtActionBar();
        }
    }

    /**
     * Writes the second argument into the dossier's personal-view flag.
     */
    private void setFavorite(boolean isFavoritesEnabled, boolean isFavoritesTemplate) {
        dossier.setInPersonalView(isFavoritesTemplate);
    }

    /**
     * Can be called before the views exist; the stored listener is handed to the adapter when
     * initViews creates it.
     */
    public void setSelectionListener(ChapterListAdapter.ChapterClickListener listener) {
        selectionListener = listener;
        if (tocAdapter != null) {
            tocAdapter.setClickListener(listener);
        }
    }

    /**
     * Does nothing when either argument is null or before show() has built the adapter.
     */
    public void updateChapters(Chapter[] chapters, String pageByValue) {
        if (chapters == null || pageByValue == null || tocAdapter == null) {
            return;
        }

        tocAdapter.setChapters(chapters, pageByValue);
        tocAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(View view) {
        animateDismiss();
    }

    /**
     * 计算弹窗的宽和高
     */
    private int[] measurePopup(Activity activity, View gridView) {
        boolean isTablet = ScreenUtils.isTablet(activity);

        int[] wh = new int[2];
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();
        int menuMinHeight = activity.getResources().getDimensionPixelSize(R.dimen.rsd_pop_window_min_height);

        // 内容高度包括header和列表项
        int itemHeight = headerContainer.getLayoutParams().height + tocAdapter.getItemCount() * activity.getResources().getDimensionPixelSize(R.dimen.pop_up_window_list_item_height);
        // Example: header 48 plus 5 items of 40 gives 248; with top padding 8 counted twice the
        // content height is 264.
        int contentHeight = itemHeight + gridView.getPaddingTop() * 2;

        // 减去导航栏高度和rsd_pop_window_height_gap
        int menuMaxHeight = screenHeight - ScreenUtils.getNavigationBarHeight(activity) - activity.getResources().getDimensionPixelSize(R.dimen.rsd_pop_window_height_gap);

        int overlap = activity.getResources().getDimensionPixelSize(R.dimen.rsd_pop_window_top_over_lap);
        // Example: screen 2000, navigation bar 100 and gap 100 give 1800; on a tablet with status
        // bar 50 and overlap 8 the limit becomes 1800 - 50 + 16 = 1766.
        int tabletMaxHeight = menuMaxHeight - ScreenUtils.getStatusBarHeight(activity) + overlap * 2;
        if (isTablet) {
            menuMaxHeight = tabletMaxHeight;
        }

        int menuMaxWidth = activity.getResources().getDimensionPixelSize(R.dimen.pop_over_menu_max_width);
        int menuMinWidth = activity.getResources().getDimensionPixelSize(R.dimen.pop_over_menu_min_width);
        int menuWidth = tocAdapter.getMaxItemWidth();

        // Tablets clamp the widest item between the min and max widths; phones always use the full
        // screen width.
        if (isTablet) {
            if (menuWidth < menuMinWidth) {
                menuWidth = menuMinWidth;
            } else if (menuWidth < menuMaxWidth) {
                //如果宽度介于最小宽度和最大宽度之间，直接使用计算的宽度
                menuWidth = menuWidth;
            } else {
                menuWidth = menuMaxWidth;
            }
        } else {
            menuWidth = screenWidth;
        }

        // Heights below the minimum are raised to it and heights at or above the maximum are cut
        // to it, so long lists scroll inside the popup.
        if (contentHeight < menuMinHeight) {
            contentHeight = menuMinHeight;
        } else if (contentHeight >= menuMaxHeight) {
            contentHeight = menuMaxHeight;
        }

        wh[0] = menuWidth;
        wh[1] = contentHeight;
        return wh;
    }

    /**
     * Also rebinds every row; a disabled favorite button is faded to 30% opacity. show() passes
     * network reachability here.
     */
    public void setControlsEnabled(boolean enabled) {
        if (tocAdapter != null) {
            tocAdapter.notifyDataSetChanged();
        }

        if (favoriteButton != null) {
            favoriteButton.setEnabled(enabled);
            favoriteButton.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    public boolean isDismissing() {
        return dismissing;
    }

    /**
     * Holds the popup and the favorite state to restore; both results are handed to UiThread so
     * the view changes run on the UI thread.
     */
    class FavoriteCallback implements GroupManager.Listener {
        final TocPopupWindow owner;
        final boolean favorite;

        FavoriteCallback(TocPopupWindow owner, boolean favorite) {
            this.owner = owner;
            this.favorite = favorite;
        }

        @Override
        public void onSuccess() {
            // On success the icon already shows the new state, so only the button is re-enabled.
            UiThread.runOnUiThread(new EnableFavoriteTask(this));
        }

        @Override
        public void onFailure() {
            UiThread.runOnUiThread(new ApplyFavoriteTask(this));
        }

        class ApplyFavoriteTask implements Runnable {
            final FavoriteCallback callback;

            ApplyFavoriteTask(FavoriteCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                // Restores the icon to the state before the tap, then re-enables the button.
                callback.owner.updateFavoriteIcon(callback.favorite);
                callback.owner.favoriteButton.setEnabled(true);
            }
        }

        class EnableFavoriteTask implements Runnable {
            final FavoriteCallback callback;

            EnableFavoriteTask(FavoriteCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.owner.favoriteButton.setEnabled(true);
            }
        }
    }
}
