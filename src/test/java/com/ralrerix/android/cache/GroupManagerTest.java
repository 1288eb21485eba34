package com.ralrerix.android.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.model.DossierGroup;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.NewGroupDialogFragment;
import com.ralrerix.android.resources.ViewIds;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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

    private NewGroupDialogFragment showDialog(DossierLibraryActivity activity, DossierGroup group) {
        NewGroupDialogFragment dialog = NewGroupDialogFragment.Companion.createFragment(activity, null, shown -> Unit.INSTANCE, group);
        dialog.show(activity.getSupportFragmentManager(), "NewGroupDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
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
            for (DossierItem d : LibraryCache.getInstance().getCurrentLibrary().getVisibleItems()) {
                sales = d.getName().equals("Sales Overview") ? d : sales;
            }
            String key = sales.getObjectID() + "_" + sales.getProjectID();

            GroupManager.INSTANCE.addDossiersToGroup(id, Collections.singletonList(sales), Collections.emptyMap(), null);
            groups = groupsWhen(g -> g.lastIndexOf(key) > g.indexOf("Untitled Group"));
            assertTrue(groups, groups.lastIndexOf(key) > groups.indexOf("Untitled Group"));

            NewGroupDialogFragment edit = showDialog(activity, GroupManager.INSTANCE.getGroupInfo(id));
            ((EditText) edit.getView().findViewById(ViewIds.group_name)).setText("Team");
            edit.getView().findViewById(ViewIds.ocean_group).performClick();
            edit.getView().findViewById(ViewIds.confirm_button).performClick();
            groups = groupsWhen(g -> g.contains("\"name\":\"Team\""));
            assertTrue(groups, groups.contains("\"name\":\"Team\",\"color\":\"ocean\""));

            GroupManager.INSTANCE.addDossierToGroup(sales, id, null);
            groups = groupsWhen(g -> g.contains("Team") && !g.substring(g.indexOf("Team")).contains(key));
            assertTrue(groups, groups.contains("Team") && !groups.substring(groups.indexOf("Team")).contains(key));

            GroupManager.INSTANCE.deleteGroup(id, null);
            groups = groupsWhen(g -> g.contains("Quarterly") && !g.contains("Team"));
            assertTrue(groups, !groups.contains("Team") && groups.contains("Quarterly review"));
        }
    }
}
