/*
 * Robolectric tests walk the sign-in screens against the server that AppTestCase provides. They
 * cover the home screen's buttons, mobile sign-in and its refusals, and Weibo and WeChat sign-in,
 * binding and registration. wechatAnswers and weiboAnswers play the other apps by handing the
 * app's entry activities the answers those apps would send, built with the SDK classes. Answers
 * arrive asynchronously, so tests poll with waitFor and read outcomes from the user saved in
 * PreferencesStore, the intents started() reports, the toasts and the EventBus.
 */
package com.calmevel.pvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calmevel.pvp.controller.HomeActivity;
import com.calmevel.pvp.model.my.BindWeiboEvent;
import com.calmevel.pvp.model.my.FindPwdActivity;
import com.calmevel.pvp.model.my.LoginHomeActivity;
import com.calmevel.pvp.model.my.LoginMobileActivity;
import com.calmevel.pvp.model.my.ModifyNicknameActivity;
import com.calmevel.pvp.model.my.RegisterMobileActivity;
import com.calmevel.pvp.model.my.ThirdPartyLoginEvent;
import com.calmevel.pvp.model.my.weibo.WBEntryActivity;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.calmevel.pvp.utils.eventbus.Subscription;
import com.calmevel.pvp.views.LoadingDialog;
import com.calmevel.pvp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SignInTest extends AppTestCase {
    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * click listeners are set; intent may be null for a plain launch.
     */
    private static LoginHomeActivity home(Intent intent) {
        return Robolectric.buildActivity(LoginHomeActivity.class, intent).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SessionResponse user() {
        return PreferencesStore.getInstance().getUserInfo();
    }

    /**
     * This changes the manifest meta-data as the package manager hands it out. The tests call it
     * before home() and expect only activities created afterwards to read the new value.
     */
    private static void setMetaData(String key, String value) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.calmevel.pvp").applicationInfo.metaData.putString(key, value);
    }

    /**
     * Plays the WeChat app answering SendAuth.Req with this code.
     */
    private static void wechatAnswers(String code) {
        // errCode is left at 0, which is ERR_OK, so the answer reads as a success; state names
        // LoginHomeActivity, the screen these flows start from.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "LoginHomeActivity";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // setup() creates and resumes the entry activity with the answer in its extras, as a
        // launch from WeChat would.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().setClassName("com.calmevel.pvp",
                "com.calmevel.pvp.wxapi.WXEntryActivity").putExtras(extras)).setup();
    }

    /**
     * Opens WBEntryActivity and plays the Weibo app answering its SSO request.
     */
    private static WBEntryActivity weiboAnswers(Intent start, int resultCode, String uid, String userName) {
        // setup() must make the activity start its request for a result; the test takes the next
        // such intent from the shadow and checks that it targets the Weibo app's package.
        ActivityController<WBEntryActivity> controller = Robolectric.buildActivity(WBEntryActivity.class, start).setup();
        Intent sso = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", sso.getPackage());
        // The tokens derive from uid, so "5002" gives "wb-token-5002", which the bind test checks.
        Intent answer = new Intent().putExtra("access_token", "wb-token-" + uid)
                .putExtra("refresh_token", "wb-refresh-" + uid).putExtra("uid", uid).putExtra("userName", userName);
        // receiveResult delivers the answer to onActivityResult with that intent's request code.
        // In the SsoHandler shown, RESULT_OK with these extras completes the authorisation, and
        // RESULT_CANCELED with no error extra cancels it.
        shadowOf(controller.get()).receiveResult(sso, resultCode, answer);
        return controller.get();
    }

    @Test
    public void homeOpensWithItsButtonsAndClosesOnSession() {
        // With the default meta-data both third-party buttons show, while the cross and the
        // register link stay hidden.
        LoginHomeActivity activity = home(null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_home_wechat));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_home_weibo));
        assertEquals(View.GONE, visibility(activity, R.id.login_home_login_x));
        assertEquals(View.GONE, visibility(activity, R.id.login_home_login_mobile_text));
        activity.findViewById(R.id.login_home_login).performClick();
        assertNotNull(started(LoginMobileActivity.class));
        // Saving any session while the home screen is open, even an empty one, makes it finish.
        PreferencesStore.getInstance().saveSession(new SessionResponse());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankAppIdsHideTheirButtonsAndShowMobileSignIn() {
        // A single space counts as a blank WeChat id: its button and login_s hide, and the cross
        // stays hidden while Weibo is still offered.
        setMetaData("wechat_app_id", " ");
        LoginHomeActivity activity = home(null);
        assertEquals(View.GONE, visibility(activity, R.id.login_home_wechat));
        assertEquals(View.GONE, visibility(activity, R.id.login_s));
        assertEquals(View.GONE, visibility(activity, R.id.login_home_login_x));
        // The WeChat change is still in place, so now both ids are blank: the Weibo button hides
        // and the cross appears.
        setMetaData("weibo_app_id", "");
        activity = home(null);
        assertEquals(View.GONE, visibility(activity, R.id.login_home_weibo));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_home_login_x));
    }

    @Test
    public void registerLinkFollowsExtrasAndOpensRegistration() {
        // intent_is_hide_register hides the register link and the "or" separator even when an
        // invitation is given.
        LoginHomeActivity hidden = home(new Intent().putExtra("intent_is_hide_register", true).putExtra("intent_invitation", "PVP2026"));
        assertEquals(View.GONE, visibility(hidden, R.id.login_home_login_mobile_text));
        assertEquals(View.GONE, visibility(hidden, R.id.view_or));
        // An invitation alone hides the sign-in button, and the register link passes the code on
        // to RegisterMobileActivity.
        LoginHomeActivity invited = home(new Intent().putExtra("intent_invitation", "PVP2026"));
        assertEquals(View.GONE, visibility(invited, R.id.login_home_login));
        invited.findViewById(R.id.login_home_login_mobile_text).performClick();
        assertEquals("PVP2026", started(RegisterMobileActivity.class).getStringExtra("intent_invitation"));
        invited.findViewById(R.id.close).performClick();
        assertTrue(invited.isFinishing());
    }

    /**
     * Fills both fields and submits; the answer comes back asynchronously, so callers wait for its
     * effect.
     */
    private static LoginMobileActivity signInByMobile(String phone, String password) {
        LoginMobileActivity activity = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_mobile_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_mobile_pwd)).setText(password);
        activity.findViewById(R.id.login_mobile_commit).performClick();
        return activity;
    }

    @Test
    public void mobileSignInSavesSessionAndOpensHome() {
        // The server accepts this number and password as user "1"; a good sign-in saves the
        // session, starts HomeActivity and finishes the screen.
        LoginMobileActivity activity = signInByMobile("13800000001", "alice123");
        waitFor(activity::isFinishing);
        assertNotNull(started(HomeActivity.class));
        assertEquals("1", user().id);
    }

    @Test
    public void mobileSignInRefusals() {
        LoginMobileActivity activity = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        // Submitting with empty fields is refused with the input_null toast.
        activity.findViewById(R.id.login_mobile_commit).performClick();
        assertEquals(string(R.string.input_null), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.login_mobile_phone)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.login_mobile_pwd)).setText("wrong");
        for (int attempt = 1; attempt <= 6; attempt++) {
            // The toast count is taken before each click, and the loop waits for it to grow. Each
            // attempt therefore ends before the next is sent, and the sixth is the one refused
            // with 429.
            final int toasts = ShadowToast.shownToastCount();
            activity.findViewById(R.id.login_mobile_commit).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        // Five wrong passwords, then the server answers 429: the toast alone, no inline label.
        assertEquals(string(R.string.error_too_many_attempts), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tv_login_error));
        // The earlier attempts were refused as wrong passwords, and none of the six saved a
        // session.
        assertTrue(ShadowToast.showedToast(string(R.string.error_wrong_password)));
        assertNull(user());
        activity.findViewById(R.id.login_mobile_find_pwd).performClick();
        assertNotNull(started(FindPwdActivity.class));
    }

    @Test
    public void wrongPasswordShowsTheInlineLabel() {
        // A single wrong password shows both the inline label and the toast, unlike the 429 case,
        // where the label stays invisible.
        LoginMobileActivity activity = signInByMobile("13800000001", "wrong");
        waitFor(() -> activity.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboSignInOpensHome() {
        LoginHomeActivity activity = home(null);
        // The Weibo button starts WBEntryActivity, and its intent is passed on to play the Weibo
        // app; uid 5001, "carol", is known to the server as user "3".
        activity.findViewById(R.id.login_home_weibo).performClick();
        weiboAnswers(started(WBEntryActivity.class), Activity.RESULT_OK, "5001", "carol");
        waitFor(activity::isFinishing);
        assertNotNull(started(HomeActivity.class));
        assertEquals("3", user().id);
    }

    @Test
    public void weiboBindPostsBindEventAndCancelFinishes() {
        // The one-element array lets the subscription hand the event back. The subscription is
        // registered before the bind flow starts, so the post cannot be missed.
        final BindWeiboEvent[] bound = new BindWeiboEvent[1];
        EventBus.getDefault().register(new Subscription<BindWeiboEvent>() {
            @Override
            public void handleMessage(BindWeiboEvent event) {
                bound[0] = event;
            }
        });
        // intent_bind_weibo makes the entry activity post BindWeiboEvent with the Weibo answer
        // instead of signing in, so no session is saved.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), WBEntryActivity.class).putExtra("intent_bind_weibo", true);
        weiboAnswers(bind, Activity.RESULT_OK, "5002", "erin");
        waitFor(() -> bound[0] != null);
        assertEquals("wb-token-5002", bound[0].access_token);
        assertEquals("5002", bound[0].uid);
        assertNull(user());
        // A cancelled answer finishes the entry activity.
        WBEntryActivity cancelled = weiboAnswers(new Intent(), Activity.RESULT_CANCELED, "5001", "carol");
        assertTrue(cancelled.isFinishing());
    }

    private static boolean loading(LoginHomeActivity activity) {
        // Reads the private loadingDialog field, so this helper depends on that name.
        return ReflectionHelpers.<LoadingDialog>getField(activity, "loadingDialog").isShowing();
    }

    @Test
    public void refusedThirdPartySessionClosesTheDialog() {
        // A first home screen is closed and destroyed before the event is posted. The event must
        // move only the live screen, which shows its dialog until the server refuses the token
        // with error_invalid_token and then dismisses it. The closed screen's dialog stays hidden.
        ActivityController<LoginHomeActivity> closed = Robolectric.buildActivity(LoginHomeActivity.class).setup();
        closed.get().findViewById(R.id.close).performClick();
        closed.pause().stop().destroy();
        LoginHomeActivity activity = home(null);
        EventBus.getDefault().post(new ThirdPartyLoginEvent(2, "wb-token-bad", "wb-refresh-bad", "5001", "carol", null));
        assertFalse(loading(closed.get()));
        assertTrue(loading(activity));
        waitFor(() -> string(R.string.error_invalid_token).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading(activity));
    }

    @Test
    public void wechatSignInOpensHome() {
        LoginHomeActivity activity = home(null);
        // The WeChat button starts an activity in WeChat's package, with the scope under
        // wx_auth_scope, the key SendAuth.Req writes.
        activity.findViewById(R.id.login_home_wechat).performClick();
        Intent toWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getPackage());
        assertEquals("snsapi_userinfo", toWechat.getStringExtra("wx_auth_scope"));
        // The code for carol maps to the same user "3" as her Weibo account.
        wechatAnswers("wx-code-carol");
        waitFor(activity::isFinishing);
        assertNotNull(started(HomeActivity.class));
        assertEquals("3", user().id);
    }

    @Test
    public void unboundAccountRegistersWithItsAvatar() throws Exception {
        LoginHomeActivity activity = home(null);
        // dave has no account yet, so the app registers him, saves a session named "dave" and
        // finishes the home screen.
        wechatAnswers("wx-code-dave");
        waitFor(() -> user() != null);
        assertEquals("dave", user().username);
        assertTrue(activity.isFinishing());
        assertAvatarIsJpeg();
    }

    /**
     * The avatar the app downloaded from the header URL and sent, as a JPEG; the server's own
     * default is a PNG.
     */
    private static void assertAvatarIsJpeg() throws IOException {
        // A JPEG file starts with the bytes 0xFF 0xD8, its start-of-image marker, so these two
        // reads tell a JPEG from a PNG.
        try (InputStream in = new URL(user().avatar.url).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void requiredInvitationCodeMissingStopsRegistration() {
        // With invitation codes required and none given, registration stops at the
        // login_invitation_info toast and no session is saved.
        server.enableInvitationCode = true;
        home(null);
        wechatAnswers("wx-code-dave");
        waitFor(() -> string(R.string.login_invitation_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user());
    }

    @Test
    public void refusedRegistrationAsksForAnotherNickname() throws Exception {
        home(null);
        // Weibo hands over a user name that is taken here.
        weiboAnswers(new Intent(), Activity.RESULT_OK, "5002", "alice");
        final Intent[] modify = new Intent[1];
        // The assignment inside the condition keeps the intent once started() finds it.
        waitFor(() -> (modify[0] = started(ModifyNicknameActivity.class)) != null);
        // The nickname screen receives the header URL built from the server's base URL and uid
        // 5002.
        assertEquals(server.baseUrl() + "files/headers/5002.png", modify[0].getStringExtra("intent_wx_header_url"));
        ModifyNicknameActivity screen = Robolectric.buildActivity(ModifyNicknameActivity.class, modify[0]).setup().get();
        // The form is found by position: the first child of the content view, with the name field
        // at index 1 and the submit button at index 2, so reordering that layout breaks this test.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("erin");
        form.getChildAt(2).performClick();
        // Registering with the new name finishes the screen and saves the session, and the avatar
        // is uploaded as JPEG even though the header URL names a PNG.
        waitFor(screen::isFinishing);
        assertEquals("erin", user().username);
        assertAvatarIsJpeg();
    }
}
