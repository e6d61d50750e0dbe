package com.zalvovan.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.zalvovan.EmailAuth;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.test.Channels;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class EmailAccountScreensTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As ZalvovanS.emailAccountSetting / showSetRecoveryEmail: a request with an action and a callback. */
    private static AtomicReference<Response> execute(int action) {
        AtomicReference<Response> response = new AtomicReference<>();
        Request request = new Request();
        request.action = action;
        request.callback = response::set;
        assertEquals(1, EmailAuth.execute(request));
        return response;
    }

    private static Response closeShownPage(AtomicReference<Response> response, String page) {
        Sdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof RecoveryEmailDialog));
        String url = shadowOf(Channels.shownWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/authUrl/emailauth/" + page + "?"));
        assertTrue(url, url.contains("&userKey=" + EmailAuth.getToken().userKey));
        ShadowDialog.getLatestDialog().findViewById(com.zalvovan.webview.R.id.nm_webview_close).performClick();
        Sdk.idleUntil(() -> response.get() != null);
        return response.get();
    }

    private static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    @Test
    public void accountSettingAndRecoveryEmailOpenTheirScreensForTheSignedInAccount() throws Exception {
        Sdk.createSession(server);
        assertTrue(Sdk.signIn().isSuccess());

        AtomicReference<Response> notSignedIn = execute(EmailAuth.ACCOUNT_SETTING);
        Sdk.idleUntil(() -> notSignedIn.get() != null);
        assertEquals(196609, notSignedIn.get().resultCode);

        Channels.Connect connect = Channels.startConnect("EmailAuth");
        Sdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Channels.sendEmailAddress("knight@example.com");
        assertTrue(Channels.awaitConnect(connect).result.isSuccess());
        ShadowDialog.reset();

        Response accountSetting = closeShownPage(execute(EmailAuth.ACCOUNT_SETTING), "account");
        assertEquals(0, accountSetting.resultCode);
        ShadowDialog.reset();

        AtomicReference<Response> recovery = execute(EmailAuth.SET_RECOVERY_EMAIL);
        Sdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RecoveryEmailDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView address = dialog.findViewById(id(dialog, "nm_email_auth_recovery_email_address"));
        assertEquals("knight@example.com", address.getText().toString());
        dialog.findViewById(id(dialog, "nm_email_auth_recovery_confirm")).performClick();

        assertEquals(0, closeShownPage(recovery, "recovery").resultCode);
    }
}
