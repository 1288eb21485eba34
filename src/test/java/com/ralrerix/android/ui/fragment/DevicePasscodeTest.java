package com.ralrerix.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A configuration that asks for a device passcode makes the user create one (DPCCreateFragment,
 * PasswordConfirmFragment) before the library; when the device locks, DPCEnterFragment unlocks it and
 * too many wrong tries wipe the keys; an expired passcode is renewed before the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePasscodeTest {
    private static final String CONFIG = "5eca0de5eca0de5eca0de5eca0de5eca";
    private AccountDriver app;

    private void enter(int field, String text) throws Exception {
        EditText edit = app.view(field);
        Thread.sleep(200); // the screen takes a submit again once its check has run
        edit.setText(text);
        edit.onEditorAction(edit.getImeOptions());
    }

    private void lockDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.until("screen on", a -> true);
        app.reopen();
    }

    private void back() throws Exception {
        View window = app.current.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.view(ViewIds.dpcCreateText);
    }

    /** The system makes the screen anew (e.g. a theme change). */
    private void recreate() throws Exception {
        app.current.recreate();
        app.until("screen made anew", a -> a != MstrApplication.getInstance().getStartupActivityRef().get());
        app.current = MstrApplication.getInstance().getStartupActivityRef().get();
    }

    @Test
    public void createThenUnlockThenExpiryThenLockOut() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver driver = new AccountDriver(server.port(), CONFIG)) {
            app = driver;
            enter(ViewIds.dpcCreateText, "abcd");          // no digit: stays on the create screen
            assertTrue(app.current.findViewById(ViewIds.dpc_reqs_numeric).isShown());
            assertEquals(null, app.current.findViewById(ViewIds.dpcConfirmText));
            recreate();
            enter(ViewIds.dpcCreateText, "abc2");
            app.view(ViewIds.dpcConfirmText);
            recreate();                                    // the confirm screen gives way to a new create screen
            enter(ViewIds.dpcCreateText, "abc2");
            app.view(ViewIds.dpcConfirmText);
            back();                                        // a different passcode after Back is the one confirmed
            enter(ViewIds.dpcCreateText, "abc1");
            enter(ViewIds.dpcConfirmText, "abc2");         // mismatch
            app.view(ViewIds.dpc_confirm_not_matched);
            enter(ViewIds.dpcConfirmText, "abc1");
            app.view(ViewIds.user_name);                   // on to the library's login
            assertTrue(MstrApplication.getInstance().getDiskObjectManager().isLoaded());

            lockDevice();
            enter(ViewIds.dpcEnterText, "zzz9");
            TextView tries = app.view(ViewIds.mstr_text_passcode_tries_remaining);
            app.until("2 tries", a -> tries.getText().toString().contains("2"));
            assertTrue(app.current instanceof MstrStartupActivity);
            enter(ViewIds.dpcEnterText, "abc1");
            app.until("unlocked app", a -> !(a instanceof MstrStartupActivity));
            assertTrue(MstrApplication.getInstance().getDiskObjectManager().isLoaded());

            // the passcode was set 31 days ago and expires after 30: a new one, then back to the same screen
            Activity before = app.current;
            MstrApplication.getInstance().getConnectionManager().setDpcLastSetTimestamp(System.currentTimeMillis() - 31 * 86_400_000L);
            lockDevice();
            enter(ViewIds.dpcEnterText, "abc1");
            TextView expired = app.view(ViewIds.dpcHasExpired);
            assertEquals(app.current.getString(R.string.PASSWORD_HAS_EXPIRED), expired.getText().toString());
            app.current.findViewById(ViewIds.dpcOKButton).performClick();
            enter(ViewIds.dpcCreateText, "new2");
            enter(ViewIds.dpcConfirmText, "new2");
            app.until("the screen before the lock", a -> a == before);

            lockDevice();
            for (int left = 2; left > 0; left--) {
                enter(ViewIds.dpcEnterText, "zzz9");
                String n = String.valueOf(left);
                TextView t = app.view(ViewIds.mstr_text_passcode_tries_remaining);
                app.until(n + " tries", a -> t.getText().toString().contains(n));
            }
            enter(ViewIds.dpcEnterText, "zzz9");
            app.view(ViewIds.dpcTooManyFailuresText);
            assertFalse(MstrApplication.getInstance().getDiskObjectManager().hasStorageFor("mstrKeys"));
        }
    }
}
