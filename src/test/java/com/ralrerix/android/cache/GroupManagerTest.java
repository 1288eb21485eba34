package com.ralrerix.android.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.model.DossierGroup;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.NewGroupDialogFragment;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

import java.util.Map;
import java.util.function.Predicate;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GroupManagerTest {
    private int port;

    /** Runs the app's main looper until the server's groups of alice pass the check, or 20 s. */
    private String groupsWhen(Predicate<String> check) throws Exception {
        String groups = "";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !check.test(groups); Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            groups = LibraryScreen.serverGet(port, "alice", "alice1", "library/shortcutGroups");
        }
        return groups;
    }

    private static String itemKeys(String groups, String groupId) {
        try {
            return new JSONObject(groups).getJSONObject(groupId).getJSONArray("itemKeys").toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private NewGroupDialogFragment showDialog(DossierLibraryActivity activity, DossierGroup group) {
        NewGroupDialogFragment dialog = NewGroupDialogFragment.Companion.createFragment(activity, null, shown -> Unit.INSTANCE, group);
        dialog.show(activity.getSupportFragmentManager(), "NewGroupDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Drags a finger from the view's right edge to its left, through its window. */
    private static void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        float y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            float x = at[0] + view.getWidth() * (0.9f - 0.8f * step / 10f);
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, at[0] + view.getWidth() * 0.1f, y, 0));
        LibraryScreen.frames(view);
    }

    /** The drawer's row of the named group as drawn, or null. */
    private static SwipeLayout drawerRow(RecyclerView drawerGroups, String name) {
        for (int i = 0; i < drawerGroups.getChildCount(); i++) {
            SwipeLayout row = (SwipeLayout) drawerGroups.getChildAt(i);
            if (((TextView) row.findViewById(ViewIds.group_name)).getText().toString().equals(name) && row.isShown()) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void createAddRenameRecolourRemoveAndDeleteAGroup() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            port = server.port();
            StartDriver driver = new StartDriver(port, System.out);
            driver.toLibrary("alice", "alice1", 90_000);
            DossierLibraryActivity activity = (DossierLibraryActivity) driver.current();

            showDialog(activity, null).getView().findViewById(ViewIds.confirm_button).performClick();
            String groups = groupsWhen(g -> g.contains("Untitled Group"));
            assertTrue(groups, groups.contains("\"name\":\"Untitled Group\",\"color\":\"blueberry\""));
            String id = null;
            for (Map.Entry<String, DossierGroup> e : GroupManager.INSTANCE.getSortedGroupInfos()) {
                id = e.getValue().getName().equals("Untitled Group") ? e.getKey() : id;
            }
            DossierItem sales = null;
            DossierItem store = null;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                sales = d.getName().equals("Sales Overview") ? d : sales;
                store = d.getName().equals("Store Performance") ? d : store;
            }
            String key = sales.getObjectID() + "_" + sales.getProjectID();
            String storeKey = store.getObjectID() + "_" + store.getProjectID();

            // several items join the group at once: Multi select from an item's menu, a tap on another, then the bar's Add to group
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Store Performance"));
            LibraryScreen.tap(ShadowDialog.getLatestDialog().findViewById(ViewIds.multi_select));
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Sales Overview"));
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_actionbar_add_to_group));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            View select = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DossierGroupListFragment")).getView();
            RecyclerView choices = select.findViewById(ViewIds.group_list);
            for (int i = 0; i < choices.getChildCount(); i++) {
                if (((TextView) choices.getChildAt(i).findViewById(ViewIds.group_name)).getText().toString().equals("Untitled Group")) {
                    LibraryScreen.tap(choices.getChildAt(i));
                }
            }
            LibraryScreen.tap(select.findViewById(ViewIds.confirm_button));
            String groupKey = id;
            groups = groupsWhen(g -> itemKeys(g, groupKey).contains(key) && itemKeys(g, groupKey).contains(storeKey));
            assertTrue(groups, itemKeys(groups, groupKey).contains(key) && itemKeys(groups, groupKey).contains(storeKey));

            // after a pull to refresh the group is renamed and recoloured from its drawer row: swipe it open, tap Edit
            View list = activity.findViewById(ViewIds.dossier_library_recycler_view_in_list);
            SwipeRefreshLayout refresh = activity.findViewById(ViewIds.dossier_library_refresh);
            LibraryScreen.drag(list, 0.05f, 0.95f);
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && refresh.isRefreshing(); Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_drawer_icon));
            LibraryScreen.frames(activity.findViewById(ViewIds.library_drawer_layout));
            RecyclerView drawerGroups = activity.findViewById(ViewIds.group_list_recycler);
            SwipeLayout untitled = drawerRow(drawerGroups, "Untitled Group");
            swipeLeft(untitled.getSurfaceView());
            LibraryScreen.tap(untitled.findViewById(ViewIds.edit_group_button));
            View edit = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewGroupDialog")).getView();
            ((EditText) edit.findViewById(ViewIds.group_name)).setText("Team");
            LibraryScreen.tap(edit.findViewById(ViewIds.ocean_group));
            LibraryScreen.tap(edit.findViewById(ViewIds.confirm_button));
            groups = groupsWhen(g -> g.contains("\"name\":\"Team\""));
            LibraryScreen.frames(drawerGroups);
            assertTrue(groups, groups.contains("\"name\":\"Team\",\"color\":\"ocean\"") && drawerRow(drawerGroups, "Team") != null);

            // In a group's own view a long press on an item opens its context menu, which removes it from that group.
            LibraryScreen.tap(drawerRow(drawerGroups, "Quarterly review").getSurfaceView());
            String quarterly = null;
            for (Map.Entry<String, DossierGroup> e : GroupManager.INSTANCE.getSortedGroupInfos()) {
                quarterly = e.getValue().getName().equals("Quarterly review") ? e.getKey() : quarterly;
            }
            String groupId = quarterly;
            LibraryScreen.frames(activity.findViewById(ViewIds.library_drawer_layout));
            // Sales Overview moved to the new group; Regional Sales is still in Quarterly review
            LibraryScreen.rowsWhen(activity, r -> r.contains("Quarterly review") && r.contains("Regional Sales"));
            // a star tap in the group fills the star and keeps the group on screen
            LibraryScreen.tap(LibraryScreen.rowCard(activity, "Regional Sales").findViewById(ViewIds.itv_cover_favorite_btn));
            TextView star = LibraryScreen.rowCard(activity, "Regional Sales").findViewById(ViewIds.itv_cover_favorite_btn);
            String rows = LibraryScreen.rowsWhen(activity, r -> true);
            assertTrue(rows + " " + star.getText(), star.getText().toString().equals(activity.getString(StringResourceIds.icon_favorite_fill_btn))
                    && rows.contains("Quarterly review") && !rows.contains("Customer Insights"));
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Regional Sales"));
            View remove = ShadowDialog.getLatestDialog().findViewById(ViewIds.remove_from_group);
            TextView label = remove.findViewById(ViewIds.item_name);
            assertTrue(label.getText() + "", label.isShown() && label.getText().toString().contains("Remove from Quarterly review") && remove.getHeight() > 0);
            LibraryScreen.tap(remove);
            String regional = null;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                regional = d.getName().equals("Regional Sales") ? d.getObjectID() + "_" + d.getProjectID() : regional;
            }
            String regionalKey = regional;
            groups = groupsWhen(g -> g.contains(groupId) && !itemKeys(g, groupId).contains(regionalKey));
            assertTrue(groups, groups.contains(groupId) && !itemKeys(groups, groupId).contains(regionalKey) && !itemKeys(groups, groupId).contains(key));

            rows = LibraryScreen.rowsWhen(activity, r -> true);
            assertTrue(rows, !rows.contains("Customer Insights") && !rows.contains("Regional Sales"));

            // the group, now empty, is deleted from the drawer: swipe its row open, tap Delete
            LibraryScreen.tap(activity.libraryController.findActionBarView(ViewIds.dossier_library_drawer_icon));
            LibraryScreen.frames(activity.findViewById(ViewIds.library_drawer_layout));
            SwipeLayout quarterlyRow = drawerRow(drawerGroups, "Quarterly review");
            swipeLeft(quarterlyRow.getSurfaceView());
            LibraryScreen.tap(quarterlyRow.findViewById(ViewIds.delete_group_button));
            groups = groupsWhen(g -> g.contains("Team") && !g.contains("Quarterly"));
            assertTrue(groups, groups.contains("Team") && !groups.contains("Quarterly review"));

            // an item in no group, added to a group as the server goes away, is in no group again once the add fails
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            LibraryScreen.frames(activity.findViewById(ViewIds.library_drawer_layout));
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Regional Sales"));
            LibraryScreen.tap(ShadowDialog.getLatestDialog().findViewById(ViewIds.add_to_group));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            // the screen is made anew with the group list open (as on a turn): the list is gone, and the item's menu opens it again
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            activity = (DossierLibraryActivity) com.ralrerix.android.MstrApplication.getInstance().getCurrentActivity();
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DossierGroupListFragment") == null);
            LibraryScreen.longPress(LibraryScreen.rowCard(activity, "Regional Sales"));
            LibraryScreen.tap(ShadowDialog.getLatestDialog().findViewById(ViewIds.add_to_group));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            select = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DossierGroupListFragment")).getView();
            choices = select.findViewById(ViewIds.group_list);
            for (int i = 0; i < choices.getChildCount(); i++) {
                if (((TextView) choices.getChildAt(i).findViewById(ViewIds.group_name)).getText().toString().equals("Team")) {
                    LibraryScreen.tap(choices.getChildAt(i));
                }
            }
            View confirm = select.findViewById(ViewIds.confirm_button);
            server.close();
            LibraryScreen.tap(confirm);
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !confirm.isEnabled(); Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            DossierItem regionalItem = null;
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                regionalItem = d.getName().equals("Regional Sales") ? d : regionalItem;
            }
            assertTrue(regionalItem.getGroupIds() + "", confirm.isEnabled() && !regionalItem.hasGroupId());
        }
    }
}
