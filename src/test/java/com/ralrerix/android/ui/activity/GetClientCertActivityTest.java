package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the settings, the server's certificate form is filled in; a wrong password shows the server's
 * refusal, the right one gets a device certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class GetClientCertActivityTest {
    @Test
    public void aDeviceCertificateIsIssuedFromTheSettings() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = new AccountDriver(server.port(), "ce47ce47ce47ce47ce47ce47ce47ce47")) {
            app.view(ViewIds.user_name);
            app.open(SettingActivity.class);
            LibraryScreen.tap(app.view(ViewIds.client_certificate));
            app.until("certificate form", a -> a instanceof GetClientCertActivity
                    && ((ViewGroup) a.findViewById(ViewIds.client_cert_login_fields)).getChildCount() == 2);
            ViewGroup fields = app.current.findViewById(ViewIds.client_cert_login_fields);
            AccountDriver.type((EditText) fields.getChildAt(0), "alice");
            AccountDriver.type((EditText) fields.getChildAt(1), "wrong");
            LibraryScreen.tap(app.current.findViewById(ViewIds.client_cert_login_ok));
            TextView status = app.view(ViewIds.client_cert_login_status_msg);
            app.until("the server's refusal", a -> status.getText().toString().endsWith("Invalid credentials"));

            AccountDriver.type((EditText) fields.getChildAt(1), "alice1");
            LibraryScreen.tap(app.current.findViewById(ViewIds.client_cert_login_ok));
            String obtained = app.current.getString(StringResourceIds.CSR_OBTAINED);
            app.until("certificate", a -> obtained.contentEquals(status.getText()));
            LibraryScreen.tap(app.current.findViewById(ViewIds.client_cert_login_ok));
            app.until("settings", a -> a instanceof SettingActivity);
            assertTrue(SecureClientHelper.getInstance().hasKeystore(app.current));
        }
    }
}
