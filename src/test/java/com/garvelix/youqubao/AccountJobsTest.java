/*
 * Drives the account screens under Robolectric against a running server: splash routing, the
 * four-page guide, login, registration and password reset with SMS codes, settings, password
 * change and the expired-login dialog. Each test starts screens with start, types into and clicks
 * their views, then runs the main looper until the server's reply has been handled (waitFor)
 * before it checks toasts, dialogs, stored session fields and the next started activity. The sent
 * list records the app's requests, so an empty list proves that a local check refused input before
 * any request went out. The server is also called directly to register users, read SMS codes and
 * confirm that a new password works there.
 */
package com.garvelix.youqubao;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.ui.ModifyPasswordActivity;
import com.garvelix.youqubao.ui.RegisterOrModifyActivity;
import com.garvelix.youqubao.ui.SettingsActivity;
import com.garvelix.youqubao.ui.ShowActivity;
import com.garvelix.youqubao.ui.StartActivity;
import com.garvelix.youqubao.utils.MD5Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, guide, login, register, reset, settings, change password and login expired. */
public class AccountJobsTest extends JobsTestBase {
    @Test
    public void startRoutesAfterItsSplashByFirstOpenThenStoredToken() throws Exception {
        // On a fresh state the first-open flag is still set, so the splash routes to the guide
        // screen.
        assertEquals(ShowActivity.class.getName(), afterSplash());
        prefs().setFirstOpenApp(false);
        assertEquals(LoginActivity.class.getName(), afterSplash());
        // With no stored token the splash goes to login without making any request.
        assertTrue("no token, no refresh", sent.isEmpty());
        LoginData user = loginNewUser();
        assertEquals(HomeActivity.class.getName(), afterSplash());
        // Exactly one refresh request goes out, carrying the stored token, the device manufacturer
        // and the push registration ID, and then the splash opens home.
        assertEquals(Arrays.asList("getRefreshToken " + user.token + " android=" + Build.MANUFACTURER + " "
                + JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication())), sent);

        // Back during the splash leaves the app: no screen opens after it.
        ActivityController<StartActivity> left = Robolectric.buildActivity(StartActivity.class).setup();
        // Pressing back and destroying the splash before its 3 s delay ends must cancel the
        // pending route, or a screen would open after the user left.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        idle(3000);
        assertNull(opened(left.get()));

        start(LoginActivity.class, null); // already open: the splash only closes itself
        // A second splash while a login screen is already up is expected to finish without
        // starting anything.
        StartActivity again = start(StartActivity.class, null);
        idle(3000);
        assertTrue(again.isFinishing());
        assertNull(opened(again));
    }

    @Test
    public void guideShowsFourPagesAndItsLastButtonLeavesForLogin() {
        // The guide's pager is checked page by page: picture, button visibility and which dot is
        // selected.
        ShowActivity show = start(ShowActivity.class, null);
        ViewPager pager = show.findViewById(R.id.vp);
        assertEquals(4, pager.getAdapter().getCount());
        int[] pictures = {R.drawable.show_1, R.drawable.show_2, R.drawable.show_3, R.drawable.show_4};
        int[] dots = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4};
        View page = null;
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            idle(500);
            // The tag follows the pager adapter's "android:switcher:<pager id>:<position>" form,
            // which is how the fragment for page i is found.
            page = show.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + i).getView();
            assertEquals(pictures[i], shadowOf(((ImageView) page.findViewById(R.id.iv_pic)).getDrawable()).getCreatedFromResId());
            // Only the last page, index 3, shows the next button.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, page.findViewById(R.id.iv_next).getVisibility());
            for (int dot = 0; dot < 4; dot++) {
                // Exactly one dot is selected, the one matching the current page.
                assertEquals(dot == i, show.findViewById(dots[dot]).isSelected());
            }
        }
        page.findViewById(R.id.iv_next).performClick();
        // Leaving the guide clears the first-open flag, so the next splash skips the guide.
        assertFalse(prefs().getFirstOpenApp());
        follow(show, LoginActivity.class);
        assertTrue(show.isFinishing());

        // Rebuilt by the system (a rotation), the last page still has its picture and its button.
        ActivityController<ShowActivity> turned = Robolectric.buildActivity(ShowActivity.class).setup();
        ((ViewPager) turned.get().findViewById(R.id.vp)).setCurrentItem(3);
        // Recreating the activity rebuilds the pager's fragments from saved state, and page 3 must
        // still bind its picture and button.
        turned.recreate();
        idle(500);
        page = turned.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":3").getView();
        assertEquals(R.drawable.show_4, shadowOf(((ImageView) page.findViewById(R.id.iv_pic)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void loginSendsThePasswordsMd5SavesTheSessionAndOpensHome() throws Exception {
        // The user is registered with password "123456" before the screen opens, so the typed
        // password is the right one.
        String phone = registerUser();
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_phone, phone);
        type(login, R.id.edt_password, "123456");
        click(login, R.id.bt_login);
        waitFor(login::isFinishing);
        // The request body must hold the MD5 of the typed password, never the plain text.
        assertTrue(sent.get(0).contains("\"password\":\"" + MD5Utils.getMD5("123456".getBytes()) + "\""));
        follow(login, HomeActivity.class);
        assertEquals(phone, prefs().getUserPhone());
        // Login must update both the stored preferences and the in-memory app data.
        assertTrue(BaseAppData.getInstance(login).isLogin);
    }

    @Test
    public void loginChecksPhoneAndPasswordBeforeSendingAndShowsARefusal() throws Exception {
        String phone = registerUser();
        LoginActivity login = start(LoginActivity.class, null);
        // Refused inputs: a phone with 10 digits, an 11-digit phone whose prefix is not accepted,
        // and a 5-character password, one below the 6 to 14 range.
        String[][] refused = {{"1380000000", "123456", "请输入正确的手机号"}, {"12800000000", "123456", "请输入正确的手机号"},
                {phone, "12345", "请输入6-14位密码"}};
        for (String[] input : refused) {
            type(login, R.id.edt_phone, input[0]);
            type(login, R.id.edt_password, input[1]);
            click(login, R.id.bt_login);
            assertEquals(input[2], lastToast());
        }
        // None of the three refusals may reach the server.
        assertTrue(sent.isEmpty());

        // Fourteen characters is the top of the allowed range, so the request goes out and the
        // server's wrong-password refusal is shown as a toast.
        type(login, R.id.edt_password, "12345678901234");
        click(login, R.id.bt_login);
        waitFor(() -> "密码错误".equals(lastToast()));
        // The loading dialog must be dismissed after a refusal, and the screen and session stay as
        // they were.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertFalse(prefs().isLogin());
    }

    @Test
    public void openedFromInsideTheAppTouristLoginAndRegisterFinishBackToIt() throws Exception {
        // With LOGIN_TYPE 1 the login screen was opened from inside the app, so each way out
        // finishes back to the caller instead of opening home.
        MApplication.LOGIN_TYPE = 1;
        LoginActivity tourist = start(LoginActivity.class, null);
        click(tourist, R.id.tv_no_login);
        assertTrue(tourist.isFinishing());
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_phone, registerUser());
        type(login, R.id.edt_password, "123456");
        click(login, R.id.bt_login);
        waitFor(login::isFinishing);
        LoginActivity again = start(LoginActivity.class, null);
        click(again, R.id.tv_register);
        RegisterOrModifyActivity register = follow(again, RegisterOrModifyActivity.class);
        fillWithCode(register, newPhone(), "abcdef");
        click(register, R.id.bt_login);
        waitFor(register::isFinishing);
        // A successful registration must close the login screen under it too, not just the
        // registration screen.
        assertTrue("the login screen under it closes too", again.isFinishing());
        assertNull("no screen opened", opened(register));

        // With LOGIN_TYPE 0 the same tourist button opens home instead.
        MApplication.LOGIN_TYPE = 0;
        LoginActivity first = start(LoginActivity.class, null);
        click(first, R.id.tv_no_login);
        follow(first, HomeActivity.class);
        assertTrue(first.isFinishing());
    }

    @Test
    public void registerWithTheSmsCodeLogsInAndOpensHome() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_register);
        RegisterOrModifyActivity register = follow(login, RegisterOrModifyActivity.class);
        // The shared register/reset screen shows the register label on its button when no mode is
        // given.
        assertEquals("注册", text(register, R.id.bt_login));
        String phone = newPhone();
        fillWithCode(register, phone, "abcdef");
        click(register, R.id.bt_login);
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        // Home is started with CLEAR_TASK and NEW_TASK, so the login and register screens are
        // dropped from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(register).peekNextStartedActivity().getFlags());
        assertEquals(HomeActivity.class.getName(), opened(register));
        assertEquals(phone, prefs().getUserPhone());
        assertTrue(BaseAppData.getInstance(register).isLogin);
        // Logging in on the server with the chosen password proves that the account now exists
        // there.
        assertEquals(0, serverLogin(phone, "abcdef").get("code").getAsInt());
    }

    @Test
    @Config(instrumentedPackages = "com.garvelix.youqubao.utils.Timing") // its clock then moves with the looper's
    public void sendCountsDownFromSixtySecondsAndARefusalStopsTheCount() {
        // An empty intent opens the screen in register mode.
        RegisterOrModifyActivity register = start(RegisterOrModifyActivity.class, new Intent());
        TextView send = register.findViewById(R.id.bt_send_verification);
        type(register, R.id.edt_phone, newPhone());
        click(register, R.id.bt_send_verification);
        idle(0);
        // The countdown starts at 60 s and the button is selected while it runs.
        assertEquals("60S", send.getText().toString());
        assertTrue(send.isSelected());
        click(register, R.id.bt_send_verification);
        // A tap during the count is ignored, so only one code request is sent.
        assertEquals("a running count sends no second request", 1, sent.size());
        idle(1000);
        assertEquals("59S", send.getText().toString());
        // After 1 s the label is 59S; 58 s more makes 59 s in all, which is 1S; the next 1 s
        // reaches 60 s and restores the label and unselected state.
        idle(58000);
        assertEquals("1S", send.getText().toString());
        idle(1000);
        assertEquals("发送验证码", send.getText().toString());
        assertFalse(send.isSelected());

        // After this assignment the next send is expected to end in a server refusal toast.
        codePhoneOnTheWire = "0";
        click(register, R.id.bt_send_verification);
        waitFor(() -> "手机号格式不正确".equals(lastToast()));
        assertEquals("发送验证码", send.getText().toString());
        assertFalse(send.isSelected());
        // On a refusal the button stays reset with no count running; 2 s later the label has still
        // not changed.
        idle(2000);
        assertEquals("发送验证码", send.getText().toString());
    }

    @Test
    public void registerChecksItsFieldsAndShowsTheRefusalOfAWrongCode() throws Exception {
        RegisterOrModifyActivity register = start(RegisterOrModifyActivity.class, new Intent());
        // A 10-digit phone is refused both for sending a code and for submitting.
        type(register, R.id.edt_phone, "1380000000");
        click(register, R.id.bt_send_verification);
        assertEquals("请输入正确的手机号", lastToast());
        click(register, R.id.bt_login);
        assertEquals("请输入正确的手机号", lastToast());
        String phone = newPhone();
        type(register, R.id.edt_phone, phone);
        type(register, R.id.edt_password, "abcdef");
        click(register, R.id.bt_login);
        // With a valid phone and password, an empty code field is refused next.
        assertEquals("请输入验证码", lastToast());
        type(register, R.id.edt_verification, "000000");
        // Five characters is one below the 6 to 14 range, so the password check refuses it even
        // with a code filled in.
        type(register, R.id.edt_password, "abcde");
        click(register, R.id.bt_login);
        assertEquals("密码须为6-14位", lastToast());
        // Every refusal above was local, so nothing reached the server.
        assertTrue(sent.isEmpty());

        fillWithCode(register, phone, "abcdef");
        // A digit is prefixed to the real code, so the code is certain to be wrong and the server
        // refuses it.
        type(register, R.id.edt_verification, "9" + smsCode(phone));
        click(register, R.id.bt_login);
        waitFor(() -> "验证码错误".equals(lastToast()));
        // After the server refuses, the loading dialog is gone, no screen opens and no session is
        // stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(opened(register));
        assertFalse(prefs().isLogin());
    }

    @Test
    public void theAgreementLinkOpensItsPageInAPopup() {
        RegisterOrModifyActivity register = start(RegisterOrModifyActivity.class, new Intent());
        click(register, R.id.tv_agreement);
        // The popup is taken from the application shadow because popups are not tied to the
        // activity's own shadow.
        PopupWindow agreement = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(agreement.isShowing());
        // The popup's web view must have loaded the agreement page from the service host.
        assertEquals("http://service.example/inform/agreement.html", shadowOf((WebView) popup().findViewById(R.id.web_view)).getLastLoadedUrl());
        popup().findViewById(R.id.iv_close).performClick();
        assertFalse(agreement.isShowing());
    }

    @Test
    public void forgetPasswordResetsItWithTheSmsCodeAndLogsIn() throws Exception {
        String phone = registerUser();
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_forget_password);
        RegisterOrModifyActivity reset = follow(login, RegisterOrModifyActivity.class);
        // The forget-password entry reuses the register screen in reset mode: other labels and no
        // agreement row.
        assertEquals("新密码", text(reset, R.id.tv_password));
        assertEquals("重置密码", text(reset, R.id.bt_login));
        assertEquals(View.GONE, reset.findViewById(R.id.ll_agreement).getVisibility());
        fillWithCode(reset, phone, "newpass1");
        click(reset, R.id.bt_login);
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        follow(reset, HomeActivity.class);
        assertEquals(phone, prefs().getUserPhone());
        assertTrue(prefs().isLogin());
        // The new password logs in on the server and the old one is refused, so the reset reached
        // the server.
        assertEquals(0, serverLogin(phone, "newpass1").get("code").getAsInt());
        assertEquals("密码错误", serverLogin(phone, "123456").get("msg").getAsString());
    }

    @Test
    public void settingsQuitAsksThenDropsTheSessionAndLeavesEveryScreenForLogin() throws Exception {
        loginNewUser();
        HomeActivity home = start(HomeActivity.class, null);
        // Turning to the card tab (position 1) and tapping its right header button is the path to
        // settings.
        click(home, R.id.ll_my_business_card);
        settle();
        home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":1").getView()
                .findViewById(R.id.tv_right).performClick();
        SettingsActivity settings = follow(home, SettingsActivity.class);
        // A logged-in user sees the change-password row, and the quit button has the logout label.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_modify_password).getVisibility());
        assertEquals("退出登录", text(settings, R.id.tv_quit));
        click(settings, R.id.tv_modify_password);
        assertEquals(ModifyPasswordActivity.class.getName(), opened(settings));

        click(settings, R.id.tv_quit);
        assertEquals("确定退出吗?", text(popup(), R.id.tv_title));
        // The right button cancels: the session is kept.
        popup().findViewById(R.id.right_bt).performClick();
        assertTrue(prefs().isLogin());
        click(settings, R.id.tv_quit);
        assertEquals("确定退出", text(popup(), R.id.left_bt));
        // The left button confirms: the session is dropped in preferences and in memory.
        popup().findViewById(R.id.left_bt).performClick();
        assertFalse(prefs().isLogin());
        assertFalse(BaseAppData.getInstance(settings).isLogin);
        follow(settings, LoginActivity.class);
        // Logout finishes every open screen, home included, and then starts login.
        assertTrue(home.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsOfATouristOffersLoginThroughTouristLogin() {
        // LOGIN_TYPE 1 marks a tourist: settings hides password change and turns quit into a login
        // entry.
        MApplication.LOGIN_TYPE = 1;
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertEquals(View.GONE, settings.findViewById(R.id.ll_modify_password).getVisibility());
        assertEquals("登录", text(settings, R.id.tv_quit));
        click(settings, R.id.tv_quit);
        // A tourist goes straight to login without the confirm popup.
        assertNull("no question asked", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        follow(settings, LoginActivity.class);
        // LOGIN_TYPE is reset to 0 on the way to login, so a later login there opens home.
        assertEquals(0, MApplication.LOGIN_TYPE);
    }

    @Test
    public void changePasswordChangesItOnTheServerAndCloses() throws Exception {
        LoginData user = loginNewUser();
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, null);
        // The old password "123456" is the one loginNewUser registered; the new one is typed
        // twice.
        fillPasswords(modify, "123456", "abcdefg", "abcdefg");
        click(modify, R.id.tv_right);
        waitFor(modify::isFinishing);
        assertEquals("修改成功", lastToast());
        // The new password works on the server and the old one is refused.
        assertEquals(0, serverLogin(user.phone, "abcdefg").get("code").getAsInt());
        assertEquals("密码错误", serverLogin(user.phone, "123456").get("msg").getAsString());
    }

    @Test
    public void changePasswordChecksTheThreeFieldsAndShowsAWrongOldPassword() throws Exception {
        LoginData user = loginNewUser();
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, null);
        // Each row is old, new, confirm and the expected toast: a short old password, short new
        // passwords, a short confirm, then two valid but different new passwords.
        String[][] refused = {{"12345", "abcdefg", "abcdefg", "密码须为6-14位"}, {"123456", "abcde", "abcde", "密码须为6-14位"},
                {"123456", "abcdefg", "abcde", "密码须为6-14位"}, {"123456", "abcdefg", "abcdefh", "两次输入的新密码不一致"}};
        for (String[] input : refused) {
            fillPasswords(modify, input[0], input[1], input[2]);
            click(modify, R.id.tv_right);
            assertEquals(input[3], lastToast());
        }
        // All four refusals are local checks, so nothing was sent.
        assertTrue(sent.isEmpty());

        fillPasswords(modify, "654321", "abcdefg", "abcdefg");
        click(modify, R.id.tv_right);
        // A wrong old password is refused by the server; the screen stays open and the password is
        // unchanged.
        waitFor(() -> "原密码错误".equals(lastToast()));
        assertFalse(modify.isFinishing());
        assertEquals(0, serverLogin(user.phone, "123456").get("code").getAsInt());
    }

    @Test
    public void anExpiredLoginShowsOneDialogDropsTheSessionAndLeadsToLogin() throws Exception {
        LoginData user = loginNewUser();
        serverLogin(user.phone, "123456"); // a login elsewhere: the stored token is no longer known
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, null);
        fillPasswords(modify, "123456", "abcdefg", "abcdefg");
        click(modify, R.id.tv_right);
        // The request with the stale token must clear the stored session before the dialog is
        // checked.
        waitFor(() -> !prefs().isLogin());
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertEquals("登录已失效", text(lost.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("重新登录", text(lost.getWindow().getDecorView(), R.id.tv_confirm));
        // The in-memory login flag is dropped along with the stored session.
        assertFalse(BaseAppData.getInstance(modify).isLogin);

        int shown = ShadowDialog.getShownDialogs().size();
        click(modify, R.id.tv_right); // answered 250 again
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // A repeated expiry adds only the loading dialog of the second call, so the expiry dialog
        // is not stacked a second time.
        assertEquals("only the second call's loading dialog", shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(lost.isShowing());

        // Confirming the expiry dialog starts login and closes the screen that made the call.
        lost.findViewById(R.id.tv_confirm).performClick();
        follow(modify, LoginActivity.class);
        assertTrue(modify.isFinishing());
    }

    /** Opens StartActivity, waits out its 3 s splash and returns the screen it opened. */
    private static String afterSplash() {
        // The time is taken before the screen is built because the 3 s delay is posted while it is
        // set up.
        long posted = SystemClock.uptimeMillis();
        StartActivity start = start(StartActivity.class, null);
        // If setup moved the clock by 5 ms, this idles 2994 ms, ending 1 ms before the delay is
        // due.
        idle(posted + 2999 - SystemClock.uptimeMillis()); // setting the screen up moves the clock a little
        assertNull("still on the splash", shadowOf(start).peekNextStartedActivity());
        // That one last millisecond makes the full 3000 ms, so the route must fire exactly now.
        idle(1);
        assertTrue(start.isFinishing());
        return opened(start);
    }

    /** Types the phone, asks for a code, then types the code the server sent and the password. */
    private static void fillWithCode(RegisterOrModifyActivity screen, String phone, String password) throws Exception {
        type(screen, R.id.edt_phone, phone);
        click(screen, R.id.bt_send_verification);
        // The app sends its code request asynchronously, so the server is polled until it reports
        // code 0 for this phone before the code is read.
        waitFor(() -> serverCall("test/code?phonenum=" + phone, null).get("code").getAsInt() == 0);
        type(screen, R.id.edt_verification, smsCode(phone));
        type(screen, R.id.edt_password, password);
    }

    /**
     * Fills the old, new and confirm password fields of the change-password screen in that order.
     */
    private static void fillPasswords(ModifyPasswordActivity screen, String old, String first, String second) {
        type(screen, R.id.edt_old_password, old);
        type(screen, R.id.edt_new_password, first);
        type(screen, R.id.edt_new_password2, second);
    }

    /**
     * Hashes the password as the app does, so the server compares the same MD5; a new login on the
     * server also replaces the user's token.
     */
    private static com.google.gson.JsonObject serverLogin(String phone, String password) throws Exception {
        LoginParam param = new LoginParam();
        param.phonenum = phone;
        param.password = MD5Utils.getMD5(password.getBytes());
        return serverCall("user/login", param);
    }
}
