/*
 * Drives the business card tab of HomeActivity under Robolectric's native graphics mode, so text
 * is measured and laid out, which the position and wrapping checks need. openCard builds home,
 * turns to the card tab and keeps the controller, the activity and the visible card fragment's
 * view in fields that the later steps share; openCard must therefore run before edit, loginPopup
 * or any card lookup. edit taps a field, types into the edit popup that opens and confirms it, and
 * toastAfter clicks a button and waits for the toast. Server results are checked by calling the
 * server directly with the user's token (serverCard) or by logging the user in elsewhere to end
 * the token.
 */
package com.garvelix.youqubao;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.param.SubmitVerifyParam;
import com.garvelix.youqubao.param.UserInfoParam;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.ui.SettingsActivity;
import com.garvelix.youqubao.ui.VerifyActivity;
import com.garvelix.youqubao.ui.fragment.BusinessCardFragment;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.CardEditPopupWindow;
import com.garvelix.youqubao.view.ConfirmDialog;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The business card, HomeActivity's second tab: showing, editing and saving the card, its status. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest extends AppTestBase {
    /** The card's fields in the order of its titles: name, phone, city, company, job title, ... */
    private static final int[] FIELDS = {R.id.tv_name, R.id.tv_phone, R.id.tv_address,
            R.id.tv_company_name, R.id.tv_jobtitle, R.id.tv_company_address, R.id.tv_weixin,
            R.id.tv_email, R.id.tv_comment};

    /**
     * Kept so a test can pause, resume or destroy home, for example to simulate a restart or a
     * return to the tab.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Root view of the card fragment; it has to be fetched again when the pager rebuilds the
     * fragment's view.
     */
    private View card;

    @Test
    public void savedCardShowsEachFieldAtItsPlaceWithTheVerifiedBadge() throws Exception {
        // The seeded user has a full card and is verified.
        LoginData data = new Gson().fromJson(login("13800000000").get("data"), LoginData.class);
        Util.loginDataSave(RuntimeEnvironment.getApplication(), data);
        BaseAppData.refreshInstance(RuntimeEnvironment.getApplication());
        openCard();

        // Seeded values in the same order as FIELDS, so index i pairs a value with its view.
        String[] seed = {"演示用户", "13800000000", "上海", "示例装饰公司", "设计师", "示例路1号",
                "demo_wx", "demo@example.com", "家装设计与施工"};
        View parent = card.findViewById(R.id.rl_card_parent);
        Rect[] places = new Rect[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            TextView field = card.findViewById(FIELDS[i]);
            assertEquals(seed[i], field.getText().toString());
            places[i] = new Rect(field.getLeft(), field.getTop(), field.getRight(), field.getBottom());
            // Each field must lie fully inside the card's bounds, measured in the parent's
            // coordinates.
            assertTrue(seed[i] + " lies on the card",
                    new Rect(0, 0, parent.getWidth(), parent.getHeight()).contains(places[i]));
            for (int j = 0; j < i; j++) {
                // Each field is compared with every earlier one, so all 36 pairs of the nine
                // fields are checked for overlap.
                assertFalse(seed[i] + " overlaps " + seed[j], Rect.intersects(places[i], places[j]));
            }
        }
        // A verified user sees the badge, and the status text is hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_ok_verify).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tv_verify_status).getVisibility());

        // The card's right header button leads to settings.
        card.findViewById(R.id.tv_right).performClick();
        follow(home, SettingsActivity.class);
    }

    @Test
    public void editedCardIsSavedToTheServerAndKept() throws Exception {
        LoginData me = loginNewUser();
        openCard();
        // Only the phone starts filled, with the login phone; every other field starts empty.
        assertEquals(me.phone, edit(R.id.tv_phone, "手机", me.phone));
        assertEquals("", edit(R.id.tv_name, "姓名", "张三"));
        edit(R.id.tv_address, "所在城市", "杭州");
        String company = "杭州西湖区某某建筑装饰工程有限公司第二分公司";
        edit(R.id.tv_company_name, "公司名称", company);
        edit(R.id.tv_jobtitle, "职位", "经理");
        settle(); // laid out with the shorter text
        edit(R.id.tv_jobtitle, "职位", "项目经理");
        edit(R.id.tv_weixin, "微信", "zs_wx");
        assertEquals("张三", text(card, R.id.tv_name));
        // A one-line field holds the text unchanged, with no inserted line breaks.
        assertEquals("a one-line field shows an edit as typed", "项目经理", text(card, R.id.tv_jobtitle));

        // A long text is wrapped to the field's width; the saved text keeps no line breaks.
        TextView companyField = card.findViewById(R.id.tv_company_name);
        String shown = companyField.getText().toString();
        // The 22-character company name is too wide for one line, so line breaks are inserted for
        // display.
        assertTrue(shown, shown.contains("\n"));
        assertEquals(company, shown.replace("\n", ""));
        for (String line : shown.split("\n")) {
            // Each displayed line fits the field's width as measured by its own paint.
            assertTrue(line, companyField.getPaint().measureText(line) <= companyField.getWidth());
        }

        assertEquals("保存成功", toastAfter(card.findViewById(R.id.bt_save)));
        JsonObject saved = serverCard(me.token);
        assertEquals("张三", saved.get("name").getAsString());
        assertEquals("杭州", saved.get("city").getAsString());
        assertEquals(company, saved.get("company").getAsString());
        assertEquals("项目经理", saved.get("jobtitle").getAsString());
        assertEquals("zs_wx", saved.get("weixin").getAsString());
        // The address was never edited, so the server keeps it empty.
        assertEquals("", saved.get("address").getAsString());

        // The app starts again: the card comes back from what was stored.
        controller.pause().stop().destroy();
        // resetApp clears the app's static singletons, so the card is loaded again from what was
        // stored, as after a restart.
        resetApp();
        openCard();
        assertEquals("张三", text(card, R.id.tv_name));
        assertEquals("杭州", text(card, R.id.tv_address));
        assertEquals(company, text(card, R.id.tv_company_name));
        assertEquals("项目经理", text(card, R.id.tv_jobtitle));
        assertEquals("zs_wx", text(card, R.id.tv_weixin));
        assertEquals(me.phone, text(card, R.id.tv_phone));

        // The pager makes the card's view again (paged away and back): it shows the card, and an
        // edit in it is what is saved.
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":1");
        // Detaching and attaching the fragment destroys and recreates its view, as paging away and
        // back does.
        home.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        settle(); // laid out
        card = fragment.getView();
        assertEquals("张三", text(card, R.id.tv_name));
        // An edit in the new view must be what the save sends, not a value held by the old view.
        edit(R.id.tv_jobtitle, "职位", "总监");
        assertEquals("保存成功", toastAfter(card.findViewById(R.id.bt_save)));
        assertEquals("总监", serverCard(me.token).get("jobtitle").getAsString());
    }

    @Test
    public void saveChecksRequiredFieldsAndSendsOnlyAChangedCard() throws Exception {
        LoginData me = loginNewUser();
        openCard();
        View save = card.findViewById(R.id.bt_save);
        // Required fields are checked in card order: name, phone (empty, then malformed), city,
        // company, job title; each save stops at the first failure.
        assertEquals("必须输入姓名", toastAfter(save));
        edit(R.id.tv_name, "姓名", "李四");
        edit(R.id.tv_phone, "手机", "");
        assertEquals("必须输入手机", toastAfter(save));
        edit(R.id.tv_phone, "手机", "12345");
        assertEquals("请输入正确的手机", toastAfter(save));
        edit(R.id.tv_phone, "手机", me.phone);
        assertEquals("必须输入所在城市", toastAfter(save));
        edit(R.id.tv_address, "所在城市", "苏州");
        assertEquals("必须输入公司名称", toastAfter(save));
        edit(R.id.tv_company_name, "公司名称", "苏州装饰");
        assertEquals("必须输入职位", toastAfter(save));
        settle();
        // No failed check sent anything, so the server's name is still empty.
        assertEquals("", serverCard(me.token).get("name").getAsString());

        // Cancel keeps the text that was there.
        card.findViewById(R.id.tv_jobtitle).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.edt)).setText("不要");
        // The right button cancels the popup and the field keeps its previous empty text.
        popup.findViewById(R.id.right_bt).performClick();
        assertEquals("", text(card, R.id.tv_jobtitle));

        edit(R.id.tv_jobtitle, "职位", "店长");
        assertEquals("保存成功", toastAfter(save));
        assertEquals("李四", serverCard(me.token).get("name").getAsString());

        // An unchanged card is not sent again.
        UserInfoParam other = new UserInfoParam();
        other.token = me.token;
        other.name = "别处改的";
        // The name is changed on the server behind the app's back.
        serverCall("user/cardInfo", other);
        // The card is unchanged since the last save, so the save reports success without sending,
        // and the server keeps the other name.
        assertEquals("保存成功", toastAfter(save));
        settle();
        assertEquals("别处改的", serverCard(me.token).get("name").getAsString());

        // A save with a token the server no longer knows ends in the login-expired dialog.
        login(me.phone);
        edit(R.id.tv_name, "姓名", "王五");
        save.performClick();
        // The save goes out with the stale token, and the reply is expected to open the
        // login-expired dialog and clear the in-memory login.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("登录已失效", text(dialog.getWindow().getDecorView(), R.id.tv_title));
        assertFalse(BaseAppData.getInstance(home).isLogin);
    }

    @Test
    public void verifyStatusComesFromTheServer() throws Exception {
        LoginData me = loginNewUser();
        openCard();
        TextView status = card.findViewById(R.id.tv_verify_status);
        // A new user's status shows the unverified label, and tapping it opens the verify screen.
        assertEquals("认证", status.getText().toString());
        status.performClick();
        follow(home, VerifyActivity.class);

        // Verification was sent meanwhile; back on the card the server's status shows.
        SubmitVerifyParam param = new SubmitVerifyParam();
        param.token = me.token;
        param.cardurl = server + "upload/card.jpg";
        serverCall("user/submitVerify", param);
        // Pausing and resuming home makes the card load the status again from the server.
        controller.pause().resume();
        waitFor(() -> "认证中".equals(status.getText().toString()));
        assertEquals(View.GONE, card.findViewById(R.id.iv_ok_verify).getVisibility());
        status.performClick();
        assertEquals("您的信息正在认证中,请稍候", lastToast());
        // While verification is pending, a tap only shows a toast and starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void touristIsAskedToLogInBeforeTouchingTheCard() {
        // Without a login the card shows empty fields, and every touch first asks the user to log
        // in.
        openCard();
        assertEquals("", text(card, R.id.tv_name));
        card.findViewById(R.id.tv_name).performClick();
        View popup = loginPopup();
        assertEquals("再看看", text(popup, R.id.right_bt));
        popup.findViewById(R.id.right_bt).performClick();
        // The right button dismisses the popup without starting anything.
        assertNull(shadowOf(home).getNextStartedActivity());

        card.findViewById(R.id.bt_save).performClick();
        popup = loginPopup();
        assertEquals("去登陆", text(popup, R.id.left_bt));
        popup.findViewById(R.id.left_bt).performClick();
        follow(home, LoginActivity.class);
        // The login screen goes back to the card when done.
        assertEquals(1, MApplication.LOGIN_TYPE);
    }

    /** Starts HomeActivity and turns to its second tab, the business card. */
    private void openCard() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        home.findViewById(R.id.ll_my_business_card).performClick();
        settle();
        // The pager may keep more than one card fragment, so only the one whose user-visible hint
        // is set is taken.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BusinessCardFragment && fragment.getUserVisibleHint()) {
                card = fragment.getView();
            }
        }
    }

    /** Taps a card field, types the text into its edit popup and confirms; returns the text it had. */
    private String edit(int field, String title, String text) {
        card.findViewById(field).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A tap on a card field must open the edit popup, titled with the field's name.
        assertTrue(popup instanceof CardEditPopupWindow && popup.isShowing());
        View view = popup.getContentView();
        assertEquals("编辑" + title, text(view, R.id.tv_title));
        EditText input = view.findViewById(R.id.edt);
        String before = input.getText().toString();
        input.setText(text);
        // The left button confirms; the popup must close after that.
        view.findViewById(R.id.left_bt).performClick();
        assertFalse(popup.isShowing());
        return before;
    }

    private View loginPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The tourist's login prompt is the confirm popup, with the prompt's title.
        assertTrue(popup instanceof ConfirmPopupWindow && popup.isShowing());
        assertEquals("对名片进行操作需要登录", text(popup.getContentView(), R.id.tv_title));
        return popup.getContentView();
    }

    private static String toastAfter(View button) {
        // Resetting first means that a toast left over from an earlier step is never returned.
        ShadowToast.reset();
        button.performClick();
        // Some toasts come only after a server reply, so the looper runs until one appears.
        waitFor(() -> lastToast() != null);
        return lastToast();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Logs the phone's user in on the server (as another device would); the old token ends. */
    private static JsonObject login(String phone) throws Exception {
        LoginParam param = new LoginParam();
        param.phonenum = phone;
        param.password = MD5Utils.getMD5("123456".getBytes());
        return serverCall("user/login", param);
    }

    private static JsonObject serverCard(String token) throws Exception {
        // The card sits in the data object's userinfo member of the info reply.
        return serverCall("user/info?token=" + token, null).getAsJsonObject("data").getAsJsonObject("userinfo");
    }
}
