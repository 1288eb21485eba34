package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.DeviceHost;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * With a configuration that syncs a project in the background, the app's alarm reaches its receiver, and the
 * reconcile job logs in to the project (mobileLogin through the engine) and reports the server's new subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReconcilerServiceTest.JobHost.class)
public class ReconcilerServiceTest {
    @Test
    public void theAlarmSyncsTheConfiguredProject() throws Exception {
        DeviceHost.reset();
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver driver = new AccountDriver(server.port(), "5c0b5c0b5c0b5c0b5c0b5c0b5c0b5c0b")) {
            driver.until("library", a -> a instanceof DossierLibraryActivity);
            MstrApplication app = MstrApplication.getInstance();
            ReconcilerService.scheduleAlarm(app);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(2 * 3_600_000L, alarm.getIntervalMs());

            JobHost.work.clear();
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(JobHost.work.stream().anyMatch(i -> i.getBooleanExtra("com.ralrerix.android.webapp.BackgroundSync", false)));
            boolean[] reconciled = {false};
            ReconcilerService.ReconcileObserver observer = () -> reconciled[0] = true;
            ReconcilerService.addObserver(observer);
            JobHost.runInBackground(Robolectric.buildService(ReconcilerService.class).create().get());
            assertTrue(reconciled[0]);
            // The sync asked for the project's settings (the server answers them: FolderBrowseActivityTest).
            assertTrue(new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("getProjectSettings") > 0);
            ReconcilerService.removeObserver(observer);

            Notification synced = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
            assertEquals("[Regional Sales (daily)]", Arrays.toString(synced.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        }
    }

    /** The device's job scheduler: it runs a job's work on a worker thread while the app's main thread goes on. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobHost extends DeviceHost {
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            if (job.getService().getClassName().equals(ReconcilerService.class.getName())) {
                work.add(item.getIntent());
            }
            return super.enqueue(job, item);
        }

        static void runInBackground(ReconcilerService service) throws Exception {
            FutureTask<Void> job = new FutureTask<>(() -> {
                for (Intent i : work) {
                    service.onHandleWork(i);
                }
                return null;
            });
            new Thread(job).start();
            long end = System.currentTimeMillis() + 60_000;
            while (!job.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            job.get(1, TimeUnit.SECONDS);
        }
    }
}
