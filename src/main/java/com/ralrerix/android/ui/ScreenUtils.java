package com.ralrerix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.ContainerController;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Screen, device and window helpers shared by every area: device class (phone, tablet, large
 * tablet), screen and bar sizes in pixels, keyboard, small popups and messages, notification
 * channels and the app badge, and a few shared preferences.
 */
public class ScreenUtils {

    /** Links that start with the authenticator app's scheme are opened outside of a web view. */
    public static String URL_PREFIX = authenticatorPrefix();

    /** Whether the launcher shows an app badge count; set by init(). */
    public static boolean badgeSupported = false;

    private static final String DEFAULT_CHANNEL = "default";
    private static final String IMPORTANT_CHANNEL = "important";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String authenticatorPrefix() {
        Context ctx = appContext();
        return ctx == null ? "mstr://" : ctx.getString(StringResourceIds.usher_app_scheme) + "://";
    }

    private static Context appContext() {
        return MstrApplication.getInstance();
    }

    /**
     * Called once from MstrApplication.onCreate: checks the launcher badge support and creates the
     * notification channels that getChannelId and getDefaultChannelId name.
     */
    public static void init() {
        Context ctx = appContext();
        if (ctx == null) {
            return;
        }
        URL_PREFIX = authenticatorPrefix();
        try {
            badgeSupported = ShortcutBadger.isBadgeCounterSupported(ctx);
        } catch (Throwable t) {
            badgeSupported = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(getDefaultChannelId(),
                        ctx.getString(StringResourceIds.defaultNotificationChannelId), NotificationManager.IMPORTANCE_LOW));
                nm.createNotificationChannel(new NotificationChannel(getChannelId(),
                        ctx.getString(StringResourceIds.importantNotificationChannelId), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    /** Refreshes the state init() reads, e.g. after a login changed the server. */
    public static void update(Context context) {
        init();
    }

    /** Applies the display settings to the activity's window before its views are built. */
    public static void setup(Context context) {
        if (context instanceof Activity && isTablet(context)) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    // ---- device class ----

    public static boolean isTablet(Context context) {
        Context ctx = context != null ? context : appContext();
        return ctx != null && ctx.getResources().getBoolean(PreferenceIds.isTablet);
    }

    public static boolean isTablet() {
        return isTablet(appContext());
    }

    public static boolean isTabletDevice() {
        return isTablet();
    }

    public static boolean isTabletScreen(Context context) {
        return isTablet(context);
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    /** The panel layouts for tablets: on tablets, and in the library build's prompt card on every screen. */
    public static boolean isTabletLayout(Context context) {
        return isTablet(context) || MstrApplication.getInstance().isDossierBuild();
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    private static int smallestWidthDp(Context context) {
        Context ctx = context != null ? context : appContext();
        return ctx == null ? 0 : ctx.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /** Tablets of 10 inches and more (smallest width 720dp). */
    public static boolean isLargeTablet(Context context) {
        return isTablet(context) && smallestWidthDp(context) >= 720;
    }

    public static boolean isBigTablet(Context context) {
        return isLargeTablet(context);
    }

    public static boolean isLargeScreen(Context context) {
        return isTablet(context);
    }

    public static boolean isLargeScreen() {
        return isTablet();
    }

    /** Whether a view of the given size is larger than the screen (it is then drawn in software). */
    public static boolean isLargeScreen(Context context, float width, float height) {
        return width * height > (float) getScreenWidth(context) * getScreenHeight(context);
    }

    public static boolean isSmallScreen(Context context) {
        return smallestWidthDp(context) < 360;
    }

    /** A screen at least 600dp wide in the current orientation. */
    public static boolean isExpandedScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** 0: phone, 1: tablet, 2: large tablet. */
    public static int getScreenType(Context context) {
        return isLargeTablet(context) ? 2 : isTablet(context) ? 1 : 0;
    }

    /** Tablets show panels as popovers; phones show them full screen. */
    public static boolean usePopoverStyle(Context context) {
        return isTablet(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether the activity's window hides the status bar. */
    public static boolean isFullScreen(Context context) {
        return context instanceof Activity && ((Activity) context).getWindow() != null
                && (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /** Whether the device's natural orientation (rotation 0) is landscape. */
    public static boolean isNaturallyLandscape(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        boolean landscape = isLandscape(context);
        boolean rotated = rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270;
        return landscape != rotated;
    }

    public static Locale getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    // ---- API levels ----

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isApiLevel17OrAbove() {
        return isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isLollipopOrLater() {
        return isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isMaterialTheme() {
        return isLollipopOrLater();
    }

    public static boolean isRippleSupported() {
        return isLollipopOrLater();
    }

    public static boolean supportsElevation() {
        return isLollipopOrLater();
    }

    public static boolean supportsEvaluateJavascript() {
        return isApiLevelAtLeast(Build.VERSION_CODES.KITKAT);
    }

    /** The JavaScript bridge needs API 17, where only annotated methods are exposed. */
    public static boolean isJsBridgeEnabled() {
        return isApiLevel17OrAbove();
    }

    public static boolean shouldUseTranslucentStatus() {
        return isApiLevelAtLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean hasStatusBarPadding() {
        return shouldUseTranslucentStatus();
    }

    /** Toolbars used as action bars keep a default start inset that the app clears. */
    public static boolean shouldResetToolbarInsets() {
        return isLollipopOrLater();
    }

    public static boolean needsToolbarInsetReset() {
        return shouldResetToolbarInsets();
    }

    public static boolean usesToolbarActionBar() {
        return isLollipopOrLater();
    }

    /** Phones have no room for the offline indicator beside the other controls. */
    public static boolean shouldHideOfflineIndicator(Context context) {
        return isPhone(context);
    }

    // ---- logging ----

    public static boolean isLoggingEnabled(Context context) {
        return MstrLog.isInfoEnabled();
    }

    public static boolean isDebugLogEnabled(Context context) {
        return MstrLog.rootLogger.isLoggable(Level.FINE);
    }

    // ---- sizes in pixels ----

    private static DisplayMetrics metrics(Context context) {
        Context ctx = context != null ? context : appContext();
        return ctx.getResources().getDisplayMetrics();
    }

    private static Point realSize(Context context) {
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(p);
        }
        if (p.x == 0 || p.y == 0) {
            DisplayMetrics dm = metrics(context);
            p.set(dm.widthPixels, dm.heightPixels);
        }
        return p;
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    /** Pixels per dp of the screen. */
    public static float getScaleFactor(Context context) {
        return getDensity(context);
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * metrics(null).density);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenWidth() {
        return getScreenWidth(null);
    }

    public static int getScreenWidth(Context context, boolean portrait) {
        DisplayMetrics dm = metrics(context);
        return portrait ? Math.min(dm.widthPixels, dm.heightPixels) : dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getScreenHeight() {
        return getScreenHeight(null);
    }

    /** With excludeStatusBar, the status bar height is taken off. */
    public static int getScreenHeight(Activity activity, boolean excludeStatusBar) {
        return getScreenHeight(activity) - (excludeStatusBar ? getStatusBarHeight(activity) : 0);
    }

    public static int getScreenWidthPx(Activity activity) {
        return getScreenWidth(activity);
    }

    public static int getScreenHeightPx(Activity activity, boolean excludeStatusBar) {
        return getScreenHeight(activity, excludeStatusBar);
    }

    public static int getDisplayWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    public static int getDisplayHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    public static int getDisplayHeight(Activity activity, boolean excludeStatusBar) {
        return getScreenHeight(activity, excludeStatusBar);
    }

    public static int getUsableHeight(Activity activity, boolean excludeStatusBar) {
        return getScreenHeight(activity, excludeStatusBar);
    }

    /** Height below the status bar and the action bar. */
    public static int getContentHeight(Activity activity) {
        return getScreenHeight(activity, true) - getActionBarHeight(activity);
    }

    /** Width the server may lay a document out in, in dp. */
    public static int getAvailableWidth(Context context) {
        return Math.round(getScreenWidth(context) / getDensity(context));
    }

    /** Height below the status bar the server may lay a document out in, in dp. */
    public static int getAvailableHeight(Context context) {
        int statusBar = context instanceof Activity ? getStatusBarHeight((Activity) context) : getStatusBarHeight(context);
        return Math.round((getScreenHeight(context) - statusBar) / getDensity(context));
    }

    /** The screen height in pixels. */
    public static int getScreenSize() {
        return getScreenHeight();
    }

    public static Point getScreenSize(Activity activity) {
        return new Point(getScreenWidth(activity), getScreenHeight(activity));
    }

    /** A one-line description of the device and screen, used as the subject of log e-mails. */
    public static String getScreenSize(Context context) {
        return getDeviceInfo(context);
    }

    public static int getPopupWidth() {
        return getScreenWidth();
    }

    private static int androidDimen(Context context, String name) {
        Resources res = (context != null ? context : appContext()).getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return androidDimen(context, "status_bar_height");
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        if (activity.getWindow() != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        }
        return frame.top > 0 ? frame.top : getStatusBarHeight((Context) activity);
    }

    public static int getNavigationBarHeight(Context context) {
        return androidDimen(context, "navigation_bar_height");
    }

    public static int getSystemBarHeight(Context context) {
        return getStatusBarHeight(context) + getNavigationBarHeight(context);
    }

    /** [0]: height of a navigation bar at the bottom, [1]: width of one at the side. */
    public static int[] getNavigationBarSizes(Activity activity) {
        Point real = realSize(activity);
        DisplayMetrics dm = metrics(activity);
        return new int[]{Math.max(0, real.y - dm.heightPixels), Math.max(0, real.x - dm.widthPixels)};
    }

    public static int[] getNavigationBarOffsets(Activity activity) {
        return getNavigationBarSizes(activity);
    }

    public static int[] getInsets(Activity activity) {
        return getNavigationBarSizes(activity);
    }

    public static int getBottomInset(Activity activity) {
        return getNavigationBarSizes(activity)[0];
    }

    /** Bottom of the visible screen, above a navigation bar. */
    public static int getVisibleScreenBottom(Activity activity) {
        return realSize(activity).y - getBottomInset(activity);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getTitleBarHeight(Context context, boolean includeActionBar) {
        return includeActionBar ? getActionBarHeight(context) : 0;
    }

    /** Status bar plus action bar: where content starts. */
    public static int getTopBarHeight(Activity activity) {
        return getStatusBarHeight(activity) + getActionBarHeight(activity);
    }

    public static int getTopOffset(Activity activity) {
        return getTopBarHeight(activity);
    }

    public static int getStatusOffset(Activity activity) {
        return getTopBarHeight(activity);
    }

    public static int getToastYOffset(Activity activity) {
        return getTopBarHeight(activity);
    }

    /** A height change above this many pixels means the soft keyboard is shown. */
    public static int getKeyboardThreshold(Activity activity) {
        return getScreenHeight(activity) / 4;
    }

    public static int getSidePadding(Context context) {
        return dpToPx(isTablet(context) ? 16 : 8);
    }

    /** Margin on both sides of the library grid. */
    public static int getHorizontalMargin(Context context) {
        return dpToPx(isTablet(context) ? 24 : 8);
    }

    public static int getItemSpacing(int horizontalMargin) {
        return horizontalMargin;
    }

    public static int getColumnCount(int horizontalMargin, Context context) {
        if (!isTablet(context)) {
            return context.getResources().getInteger(R.integer.COLUMN_OF_CARDVIEW);
        }
        return isLandscape(context) ? 4 : 3;
    }

    public static int getGridColumns(Context context) {
        return getColumnCount(getHorizontalMargin(context), context);
    }

    public static String getDpiSuffix() {
        return getDensitySuffix();
    }

    /** Image-name suffix of the screen density, e.g. "@2x" for xhdpi. */
    public static String getDensitySuffix() {
        float density = metrics(null).density;
        return density >= 3f ? "@3x" : density >= 1.5f ? "@2x" : "";
    }

    public static String getDisplayInfo(Context context) {
        DisplayMetrics dm = metrics(context);
        return dm.widthPixels + "x" + dm.heightPixels + " " + dm.densityDpi + "dpi";
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + getDisplayInfo(context);
    }

    // ---- views ----

    public static boolean rectEquals(RectF a, RectF b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isPointInView(float x, float y, View view) {
        if (view == null) {
            return false;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + view.getWidth() && y >= loc[1] && y <= loc[1] + view.getHeight();
    }

    public static boolean isPointInsideView(float x, float y, View view) {
        return isPointInView(x, y, view);
    }

    public static boolean isViewInGroup(ViewGroup group, View view) {
        if (group == null || view == null) {
            return false;
        }
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    /** The params the parent gives the child as it adds it: the document's scroll view lays its page out at the page's size. */
    public static ViewGroup.LayoutParams createLayoutParams(Clearable child, ViewGroup parent, ContainerController controller) {
        return controller == null ? null : parent instanceof RootViewerContainer.RootScrollView
                ? controller.buildLayoutParams(child) : controller.createChildLayoutParams(child);
    }

    public static ViewGroup.LayoutParams getChildLayoutParams(Clearable child, ViewGroup parent, ContainerController controller) {
        return createLayoutParams(child, parent, controller);
    }

    /** Adds the child to the parent with the layout params its controller gives it. */
    public static void addChild(Clearable child, ViewGroup parent, ContainerController controller) {
        attachView(child, parent, controller);
    }

    public static void addChildView(Clearable child, ViewGroup parent, ContainerController controller) {
        attachView(child, parent, controller);
    }

    public static void addPanelChild(Clearable child, ViewGroup parent, ContainerController controller) {
        attachView(child, parent, controller);
    }

    /** Adds a detached view to the parent with its controller's layout params; a view another parent holds stays there. */
    public static void attachView(Object child, ViewGroup parent, ContainerController controller) {
        if (!(child instanceof View) || parent == null) {
            return;
        }
        View view = (View) child;
        ViewGroup.LayoutParams lp = child instanceof Clearable ? createLayoutParams((Clearable) child, parent, controller) : null;
        if (view.getParent() == null) {
            if (lp != null) {
                parent.addView(view, lp);
            } else {
                parent.addView(view);
            }
        } else if (view.getParent() == parent && lp != null) {
            view.setLayoutParams(lp);
        }
    }

    public static void setButtonEnabled(View button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0f : 0.4f);
        }
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static void fadeOut(View view, long duration, boolean keepSpace, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        animator.setDuration(duration);
        if (!keepSpace) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void runWhenLaidOut(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postAfterLayout(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void applyViewportSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    // ---- keyboard ----

    public static void hideSoftKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = context == null ? null : (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        hideSoftKeyboard(context, windowToken);
    }

    /** Hides the keyboard of the given view, or of the activity's focused view. */
    public static void hideKeyboard(View view, Activity activity) {
        View v = view != null ? view : activity.getCurrentFocus();
        if (v == null) {
            v = activity.getWindow().getDecorView();
        }
        hideSoftKeyboard(activity, v.getWindowToken());
    }

    public static void showSoftKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboard(View view) {
        showSoftKeyboard(view);
    }

    // ---- loading indicator ----

    private static final int LOADING_TAG = 0x7f5c0001;

    public static void showLoadingIndicator(View root, Context context) {
        if (!(root instanceof ViewGroup) || root.getTag(LOADING_TAG) != null) {
            return;
        }
        ProgressBar bar = new ProgressBar(context);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((ViewGroup) root).addView(bar, lp);
        root.setTag(LOADING_TAG, bar);
    }

    public static void hideLoadingIndicator(View root, Context context) {
        if (root == null) {
            return;
        }
        Object bar = root.getTag(LOADING_TAG);
        if (bar instanceof View && root instanceof ViewGroup) {
            ((ViewGroup) root).removeView((View) bar);
        }
        root.setTag(LOADING_TAG, null);
    }

    public static void showLoading(View root, Context context) {
        showLoadingIndicator(root, context);
    }

    public static void hideLoading(View root, Context context) {
        hideLoadingIndicator(root, context);
    }

    // ---- action bar ----

    public static ActionBar getSupportActionBar(Context activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public static TitleBar getTitleBar(Activity activity) {
        return new TitleBar(activity);
    }

    /** Sets the title of an activity's action bar (or of the activity when it has none). */
    public static class TitleBar {
        private final Activity activity;

        TitleBar(Activity activity) {
            this.activity = activity;
        }

        public void setTitle(CharSequence title) {
            if (activity == null) {
                return;
            }
            ActionBar bar = getSupportActionBar(activity);
            if (bar != null) {
                bar.setTitle(title);
            } else {
                activity.setTitle(title);
            }
        }

        public void setTitleRes(int resId) {
            if (activity != null) {
                setTitle(activity.getString(resId));
            }
        }
    }

    public static FullScreenState of(Activity activity) {
        return new FullScreenState(activity);
    }

    /** Leaves the full-screen state a panel put the activity in. */
    public static class FullScreenState {
        private final Activity activity;

        FullScreenState(Activity activity) {
            this.activity = activity;
        }

        public void restore() {
            if (activity == null) {
                return;
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActionBar bar = getSupportActionBar(activity);
            if (bar != null) {
                bar.show();
            }
        }
    }

    // ---- popups, dialogs and messages ----

    private static void showPopup(Activity activity, View anchor, int gravity, int x, int y, int messageRes) {
        android.widget.TextView text = new android.widget.TextView(activity);
        text.setText(messageRes);
        int pad = dpToPx(12);
        text.setPadding(pad, pad, pad, pad);
        text.setBackgroundColor(0xFF333333);
        text.setTextColor(0xFFFFFFFF);
        PopupWindow popup = new PopupWindow(text, dpToPx(280), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        popup.showAtLocation(anchor, gravity, loc[0] + x, loc[1] + anchor.getHeight() + y);
    }

    /** The warning popup of a server that can't be reached, beside its icon. */
    public static void showPopupAt(Activity activity, View anchor, int gravity, int x, int y) {
        showPopup(activity, anchor, gravity, x, y, StringResourceIds.SERVER_NOT_AVAILABLE);
    }

    public static void showAnchoredPopup(Activity activity, View anchor, int gravity, int x, int y) {
        showPopupAt(activity, anchor, gravity, x, y);
    }

    public static void showRestrictedMessage(Context context) {
        SafeToast.makeText(context, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
    }

    public static void showRestrictedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(StringResourceIds.FEATURE_NOT_AVAILABLE_MSG)
                .setPositiveButton(StringResourceIds.OK, null)
                .show();
    }

    public static void showPhoneOnlyMessage(Context context) {
        SafeToast.makeText(context, StringResourceIds.common_open_on_phone, Toast.LENGTH_LONG).show();
    }

    public static void confirmDelete(Activity activity, DossierItem dossier, boolean multiple, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(activity)
                .setMessage(multiple ? StringResourceIds.DOSSIER_DELETE_SELECTED_DOSSIERS_QUESTION : StringResourceIds.DELETE_DOSSIER)
                .setPositiveButton(StringResourceIds.DELETE, onConfirm)
                .setNegativeButton(StringResourceIds.CANCEL, null)
                .show();
    }

    /** Sorting is blocked while a sort dialog is already open. */
    public static boolean isSortBlocked(View view, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return activity instanceof FragmentActivity
                && ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SortAndFilterDialogFragment") != null;
    }

    public static CharSequence formatLegalText(String text) {
        return text == null ? "" : Html.fromHtml(text);
    }

    public static void navigateToLogin(Context context) {
        // A request of the login queue, as the requests that need a session make (the queue waits on
        // a login screen), so one screen serves them all. A login screen of its own (not over content)
        // is the full-screen one, with the server change.
        final Map<String, Object> request = new HashMap<>();
        request.put("server", MstrApplication.getInstance().getServerInfo());
        request.put("fullScreenLogin", true);
        request.put("fromLogout", true);
        TaskExecutor.execute(() -> LoginManager.getInstance().enqueue(request));
    }

    public static void openLoginScreen(View view, Activity activity) {
        navigateToLogin(activity);
    }

    /** Opens the store page of the authenticator app. */
    public static void openUsherDownload(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringResourceIds.usher_market_url)));
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringResourceIds.usher_google_play_url))));
        }
    }

    // ---- resources and parsers ----

    public static boolean isImageInPackage(String imageName) {
        Context ctx = appContext();
        return ctx != null && imageName != null
                && ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName()) != 0;
    }

    /** A drawable bundled under the name (without extension) of the given url, or null. */
    public static Drawable loadDrawable(String url, Context context) {
        Context ctx = context != null ? context : appContext();
        if (url == null || ctx == null) {
            return null;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return id == 0 ? null : ctx.getResources().getDrawable(id, ctx.getTheme());
    }

    public static SAXParser createSaxParser() throws ParserConfigurationException, org.xml.sax.SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    // ---- preferences ----

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context != null ? context : appContext());
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveBooleanPreference(Context context, String key, boolean value) {
        setBooleanPreference(context, key, value);
    }

    public static boolean getBooleanSetting(Context context, String key) {
        return getBooleanPreference(context, key);
    }

    public static void setBooleanSetting(Context context, String key, boolean value) {
        setBooleanPreference(context, key, value);
    }

    public static boolean isOnline(Context context) {
        return MstrApplication.getInstance().isNetworkReachable();
    }

    // ---- notifications and badge ----

    public static String getChannelId() {
        return IMPORTANT_CHANNEL;
    }

    public static String getDefaultChannelId() {
        return DEFAULT_CHANNEL;
    }

    public static void applyStyle(Context context, Notification.Builder builder) {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getDefaultChannelId());
        }
    }

    public static void configureNotification(Context context, Notification.Builder builder) {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getDefaultChannelId());
        }
    }

    /** Wakes the screen briefly for an important notification. */
    public static void keepScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mstr:notification");
            lock.acquire(3000L);
        }
    }

    /** Shows the unread count on the app badge when the badge setting is on. */
    public static void updateBanner(Context context, int unread) {
        if (badgeSupported && getBooleanPreference(context, com.ralrerix.android.dossier.ui.view.DossierOptionsPanel.appBadgeKey)) {
            ShortcutBadger.applyCount(context, unread);
        }
    }

    public static void enableNotifications(Context context, int count) {
        if (badgeSupported) {
            ShortcutBadger.applyCount(context, count);
        }
    }

    public static void disableNotifications(Context context) {
        if (badgeSupported) {
            ShortcutBadger.removeCount(context);
        }
    }

    /** The text of a notification whose item carries bookmarks: its author and title. */
    public static String describeNotification(Context context, Notification2 item) {
        return String.format(context.getString(StringResourceIds.INVITED_YOU_TO_LOOK_AT_THE_DOSSIER), item.getAuthorName(), item.getDossierName());
    }

    public static String getInvitationMessage(Context context, Notification2 notification) {
        return describeNotification(context, notification);
    }

    // ---- timers and layout listeners ----

    /** Told when a CountdownTimer runs out. */
    public interface CountdownCallback {
        default void onFinish() {
            onCountdownFinished();
        }

        default void onCountdownFinished() {
        }
    }

    /**
     * Calls its callback on the main thread once the given time has passed since the last
     * start(). start() restarts it; pause() and cancel() stop it.
     */
    public static class CountdownTimer {
        private final long millis;
        private final CountdownCallback callback;
        private final Runnable fire = new Runnable() {
            @Override
            public void run() {
                callback.onFinish();
            }
        };

        public CountdownTimer(long millis, CountdownCallback callback) {
            this.millis = millis;
            this.callback = callback;
        }

        public void start() {
            mainHandler.removeCallbacks(fire);
            mainHandler.postDelayed(fire, millis);
        }

        public void pause() {
            mainHandler.removeCallbacks(fire);
        }

        public void cancel() {
            mainHandler.removeCallbacks(fire);
        }
    }

    /** Calls its callback once, at the next layout change of its view, then removes itself. */
    public static class LayoutChangeListener implements View.OnLayoutChangeListener {
        public interface LayoutChangeCallback {
            void onLayoutChanged();
        }

        public interface Callback extends LayoutChangeCallback {
        }

        private final View view;
        private final LayoutChangeCallback callback;

        public LayoutChangeListener(View view, LayoutChangeCallback callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            view.removeOnLayoutChangeListener(this);
            callback.onLayoutChanged();
        }
    }
}
