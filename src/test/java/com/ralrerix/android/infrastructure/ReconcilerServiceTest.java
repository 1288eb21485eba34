package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.DeviceHost;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.config.GeneralSettings;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background sync: with it switched on, the app's alarm broadcast reaches its receiver and a marked reconcile runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class ReconcilerServiceTest {
    @Test
    public void theAlarmStartsABackgroundReconcile() throws Exception {
        DeviceHost.reset();
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver driver = new AccountDriver(server.port(), "f2b0ee4ec6124984b9156fa64b957134")) {
            driver.logIn("alice", "alice1");
            driver.until("library", a -> a instanceof DossierLibraryActivity);
            MstrApplication app = MstrApplication.getInstance();
            GeneralSettings bss = app.getAppConfig().getGeneralSettings().getBssSettings();
            bss.booleanSetting("ebs").setValue(true);
            bss.integerSetting("ui").setValue(2);
            ReconcilerService.scheduleAlarm(app);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(2 * 3_600_000L, alarm.getIntervalMs());

            boolean[] reconciled = {false};
            ReconcilerService.ReconcileObserver observer = () -> reconciled[0] = true;
            ReconcilerService.addObserver2(observer);
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> work = DeviceHost.run(ReconcilerService.class);
            assertTrue(work.stream().anyMatch(i -> i.getBooleanExtra("com.ralrerix.android.webapp.BackgroundSync", false)));
            assertTrue(reconciled[0]);
            ReconcilerService.removeObserver(observer);
        }
    }
}
