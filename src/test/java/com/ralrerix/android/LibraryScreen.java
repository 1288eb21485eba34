package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.activity.OnboardingGettingStartedActivity;
import com.ralrerix.android.resources.ViewIds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the library list's rows as the screen shows them, and the stand-in server's answer. */
public final class LibraryScreen {
    private LibraryScreen() {
    }

    /** Runs the main looper until the shown rows (joined by newlines) pass the check, or 20 s. */
    public static String rowsWhen(DossierLibraryActivity activity, Predicate<String> check) throws InterruptedException {
        String rows = "";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = StartDriver.rows(activity.findViewById(ViewIds.dossier_library_recycler_view));
            shown.addAll(StartDriver.rows(activity.findViewById(ViewIds.dossier_library_recycler_view_in_list)));
            rows = String.join("\n", shown);
            if (check.test(rows)) {
                break;
            }
        }
        return rows;
    }

    /** Taps the view's centre through its window, as a finger does; the view must be drawn there with a size. */
    public static void tap(View view) {
        touch(view, 0);
    }

    /** Holds a finger on the view's centre past the long-press timeout, through its window. */
    public static void longPress(View view) {
        touch(view, ViewConfiguration.getLongPressTimeout() + 200);
    }

    private static void touch(View view, long holdMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || y >= window.getHeight() || x >= window.getWidth() || x < 0 || y < 0) {
            throw new AssertionError("not drawn where a finger can reach it: " + view + " " + view.getWidth() + "x" + view.getHeight()
                    + " at " + at[0] + "," + at[1] + " in " + window.getWidth() + "x" + window.getHeight());
        }
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        window.dispatchTouchEvent(press);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 10));
        MotionEvent lift = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(lift);
        press.recycle();
        lift.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The card of the named row or card, dragged into the list's view by touch; fails when no row of that name is drawn. */
    public static View rowCard(DossierLibraryActivity activity, String name) throws InterruptedException {
        for (int drags = 0; drags < 12; drags++) {
            rowsWhen(activity, r -> true);
            for (int listId : new int[] {ViewIds.dossier_library_recycler_view_in_list, ViewIds.dossier_library_recycler_view}) {
                android.view.ViewGroup list = activity.findViewById(listId);
                for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    View card = row.findViewById(listId == ViewIds.dossier_library_recycler_view ? ViewIds.library_cardview : ViewIds.dossier_library_list_item_card);
                    android.widget.TextView title = row.findViewById(listId == ViewIds.dossier_library_recycler_view ? ViewIds.library_title_edit : ViewIds.dossier_library_list_item_dossier_name);
                    if (card != null && title != null && title.getText().toString().equals(name) && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                        return card;
                    }
                }
                if (list.isShown()) {
                    drag(list, 0.8f, 0.3f);
                }
            }
        }
        throw new AssertionError("no row " + name + " drawn; rows: " + rowsWhen(activity, r -> true));
    }

    /** Runs a second of frames: each draws the window (as the host's renderer would), which moves animations and sliding views. */
    public static void frames(View any) {
        View window = any.getRootView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            animate(window);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                // the frame's time, which a renderer stamps before it draws and view animations read
                java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
                info.setAccessible(true);
                Object attach = info.get(window);
                java.lang.reflect.Field time = attach.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                time.setLong(attach, SystemClock.uptimeMillis());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            animate(window);
            window.draw(canvas);
        }
    }

    private static final java.util.Map<View, android.view.animation.Animation> RUNNING = new java.util.WeakHashMap<>();

    /** Ends each view animation that has run its course, as a drawing pass does (the host runs the animation but ends no view's). */
    private static void animate(View view) {
        android.view.animation.Animation a = view.getAnimation();
        android.view.animation.Animation seen = RUNNING.get(view);
        if (seen != null && (a != seen || seen.hasEnded())) {
            RUNNING.remove(view);
            if (a == seen) {
                view.clearAnimation();
            }
            try {
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(view);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else if (a != null && seen == null) {
            RUNNING.put(view, a);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            animate(((android.view.ViewGroup) view).getChildAt(i));
        }
    }

    /** Drags a finger across the view from one height to another (fractions of its height), through its window. */
    public static void drag(View view, float from, float to) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        float x = at[0] + view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, at[1] + view.getHeight() * from, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            float y = at[1] + view.getHeight() * (from + (to - from) * step / 10f);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, at[1] + view.getHeight() * to, 0));
        frames(view);
    }

    /** Logs in to the stand-in server on its own and returns its answer to GET api/&lt;path&gt;. */
    public static String serverGet(int port, String user, String password, String path) throws Exception {
        String base = "http://127.0.0.1:" + port + "/RalreRixLibrary/api/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("loginMode=1&username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String token = login.getHeaderField("X-MSTR-AuthToken");
        HttpURLConnection get = (HttpURLConnection) new URL(base + path).openConnection();
        get.setRequestProperty("X-MSTR-AuthToken", token);
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user's part of a tablet's first start: a finger on the onboarding's Get started each time it is laid out. */
    public static void tapGetStartedWhenShown() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                View start = activity.findViewById(ViewIds.tv_get_started);
                if (activity instanceof OnboardingGettingStartedActivity) {
                    start.getViewTreeObserver().addOnGlobalLayoutListener(() -> start.post(() -> {
                        int[] at = new int[2];
                        start.getLocationInWindow(at);
                        float x = at[0] + start.getWidth() / 2f, y = at[1] + start.getHeight() / 2f;
                        if (start.isShown() && start.isEnabled() && start.getWidth() > 0) {
                            long down = SystemClock.uptimeMillis();
                            start.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                            start.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
                        }
                    }));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
