/*
 * Drives MdGoogle's token and account methods and the push path through MdNotify and
 * MdPushService. When an email is given, getAccessToken answers at once. Otherwise the plugin
 * starts the account chooser, and answer plays the user's choice back as an activity result. The
 * push tests check that the token is stored for NotifyPoller and that only a wake message sets off
 * a poll.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.norvero.go.plugins.MdPushService;
import com.norvero.go.stubs.NotifyServer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google sign-in (Drive authorization) and push messages, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MdGoogleTest {
    /** Answers the activity the plugin started for a result: an account name, or a cancel (null). */
    static JSONObject answer(Device d, String callbackId, String account) throws Exception {
        Intent started = d.launched().intent;
        // The started activity must be the account chooser limited to "com.google" accounts.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null)
                .getComponent(), started.getComponent());
        // A cancel returns RESULT_CANCELED with no data; a pick returns RESULT_OK with the account
        // name extra.
        shadowOf(d.activity).receiveResult(started, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        return d.reply(callbackId);
    }

    @Test
    public void getAccessTokenForAnAccountOrThroughConsent() throws Exception {
        Device d = Device.start();
        JSONObject named = d.call("MdGoogle", "getAccessToken", new JSONObject().put("email", "a@norvero.com")).getJSONObject("data");
        assertEquals("a@norvero.com", named.getString("email"));
        // Only that the token is non-empty is checked, not its value.
        assertFalse(named.getString("token").isEmpty());

        pickedAccountIsAuthorizedAndCancelRejects(d, "getAccessToken");
    }

    /** The method's chooser answered with an account resolves {token, that email}; a cancel rejects. */
    static void pickedAccountIsAuthorizedAndCancelRejects(Device d, String method) throws Exception {
        // post is used instead of call because the reply comes only after answer delivers the
        // chooser's result; call would wait its 10 s for nothing.
        JSONObject picked = answer(d, d.post("MdGoogle", method, null), "b@norvero.com").getJSONObject("data");
        assertEquals("b@norvero.com", picked.getString("email"));
        assertFalse(picked.getString("token").isEmpty());
        assertEquals("google_auth_cancelled", answer(d, d.post("MdGoogle", method, null), null)
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void addAccountAuthorizesThePickedAccount() throws Exception {
        pickedAccountIsAuthorizedAndCancelRejects(Device.start(), "addAccount");
    }

    @Test
    public void pushTokenIsSavedForThePoll() throws Exception {
        Device d = Device.start();
        String token = d.call("MdNotify", "pushToken").getJSONObject("data").getString("token");
        // The stored token is what NotifyPoller appends as the token query parameter.
        assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("mdgo_notify", 0).getString("push_token", null));
    }

    @Test
    public void pushServiceWakesThePollAndSavesNewTokens() throws Exception {
        NotifyServer server = new NotifyServer(0, "k1");
        try {
            Device d = Device.start();
            // configure gives the preferences a base and a key, without which a poll requests
            // nothing.
            MdNotifyTest.configure(d, server, "k1", "en");
            MdPushService push = Robolectric.setupService(MdPushService.class);
            push.onNewToken("t2");
            // A message whose "t" is not "wake" makes no request to the server.
            push.onMessageReceived(new RemoteMessage(Collections.singletonMap("t", "other")));
            assertTrue(server.queries.isEmpty());
            push.onMessageReceived(new RemoteMessage(Collections.singletonMap("t", "wake")));
            // since=0 because nothing was polled before, and t2 is the token that onNewToken just
            // saved.
            assertEquals("since=0&token=t2", server.queries.get(0));
        } finally {
            server.stop();
        }
    }
}
