/*
 * Tests sharing end to end against the test server: the card form that gates a share, link shares
 * sent to a platform app, picture shares handed to Android's share sheet, and the share count the
 * server keeps. Robolectric records started intents instead of opening them. Each test reads the
 * share intent back, feeds a result where one is needed, and polls the server's test/shares count
 * until the share is recorded. Private helpers find posts by circleid in the list's inner adapter
 * and scroll to their rows. They also fill the card form and make platform packages look
 * installed.
 */
package com.garvelix.youqubao;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.ui.CircleFriendDetailsActivity;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.ui.WebActivity;
import com.garvelix.youqubao.ui.fragment.CatalogueFragment;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.garvelix.youqubao.view.LoadDialog;
import com.garvelix.youqubao.view.NotSharePopopwindow;
import com.garvelix.youqubao.view.SharePopupWindow;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.socialize.UMShareAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing: the card gate before a share, link shares to a platform, picture shares through
 * Android's share sheet, and the share record on the server.
 */
public class SharingJobsTest extends AppTestBase {

    // ---------------------------------------------------------------- card gate

    @Test
    public void cardGateSavesTheCardOfALoggedInUserAndGoesOnWithTheShare() throws Exception {
        LoginData user = loginNewUser();
        HomeActivity home = feed();
        // With no card saved yet, the share tap opens the card gate popup instead of the share
        // tiles.
        send(row(home, "102"));
        NotSharePopopwindow gate = (NotSharePopopwindow) popup();
        View card = gate.getContentView();
        assertEquals(user.phone, text(card, R.id.edt_phone));
        fill(card, "张三", user.phone, "杭州", "远方建材", "店长");
        card.findViewById(R.id.tv_confirm).performClick();
        // Confirming saves the card, closes the gate and goes straight on to the share tiles.
        waitFor(() -> popup() instanceof SharePopupWindow);
        assertFalse(gate.isShowing());
        // The server's copy is read back with the user's token and must match the four fields that
        // were typed.
        assertEquals("张三|杭州|远方建材|店长", card(serverCall("user/info?token=" + user.token, null)));
        SharedPreferencesManage prefs = SharedPreferencesManage.getInstance(home);
        assertEquals("张三|杭州|远方建材|店长", prefs.getCardName() + "|" + prefs.getCardAddress() + "|"
                + prefs.getCardCompanyName() + "|" + prefs.getCardJobtitle());
        // Once the card is saved, the app-wide data also allows sharing.
        assertTrue(BaseAppData.getInstance(home).isCanShare());
    }

    @Test
    public void cardGateChecksEachFieldAndAsksBeforeGivingUp() throws Exception {
        HomeActivity home = feed();
        send(row(home, "102"));
        NotSharePopopwindow gate = (NotSharePopopwindow) popup();
        View card = gate.getContentView();
        // Each step fills the five fields and then names the toast it expects. The checks run in
        // field order, so each step fixes one more field. A ten-digit number and an eleven-digit
        // number starting with 12 both fail the phone check. A lone space counts as no job title.
        String[][] steps = {
                {"", "", "", "", "", "请输入姓名"},
                {"张三", "", "", "", "", "请输入手机号"},
                {"张三", "1380000000", "", "", "", "请输入正确的手机号"},
                {"张三", "12800000000", "", "", "", "请输入正确的手机号"},
                {"张三", "13800000000", "", "", "", "请输入所在城市"},
                {"张三", "13800000000", "杭州", "", "", "请输入单位名"},
                {"张三", "13800000000", "杭州", "远方建材", " ", "请输入职务"},
        };
        for (String[] step : steps) {
            fill(card, step[0], step[1], step[2], step[3], step[4]);
            card.findViewById(R.id.tv_confirm).performClick();
            assertEquals(step[5], lastToast());
        }
        // Dismissing the gate asks first. The right button keeps the gate open; the left one lets
        // it close.
        gate.dismiss();
        ConfirmPopupWindow ask = (ConfirmPopupWindow) popup();
        assertEquals("确定放弃吗?", text(ask.getContentView(), R.id.tv_title));
        ask.getContentView().findViewById(R.id.right_bt).performClick();
        assertTrue(gate.isShowing());
        gate.dismiss();
        ((ConfirmPopupWindow) popup()).getContentView().findViewById(R.id.left_bt).performClick();
        assertFalse(gate.isShowing());
        // Giving up starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cardGateSendsATouristWithARegisteredPhoneToLogin() throws Exception {
        // No one is logged in here, so the form is filled by a tourist.
        HomeActivity home = feed();
        send(row(home, "102"));
        NotSharePopopwindow gate = (NotSharePopopwindow) popup();
        // 13800000000 is the seed user's phone, already registered on the server.
        fill(gate.getContentView(), "张三", "13800000000", "杭州", "远方建材", "店长");
        gate.getContentView().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !gate.isShowing());
        assertEquals("该号码已注册,请先登录", lastToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Besides opening the login screen, the flow sets the static LOGIN_TYPE to LOGIN1.
        assertEquals(Constants.LOGIN1, MApplication.LOGIN_TYPE);
    }

    @Test
    public void cardGateRegistersATouristWithANewPhoneAndGoesOnWithTheShare() throws Exception {
        HomeActivity home = feed();
        send(row(home, "102"));
        NotSharePopopwindow gate = (NotSharePopopwindow) popup();
        View card = gate.getContentView();
        // newPhone gives a phone the server has not seen, so confirming leads to registration.
        String phone = newPhone();
        fill(card, "李四", phone, "苏州", "近水装饰", "设计师");
        card.findViewById(R.id.tv_confirm).performClick();
        // The gate swaps the card fields for the password and code step.
        waitFor(() -> card.findViewById(R.id.ll_password).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.ll_card).getVisibility());
        String code = smsCode(phone);
        // Each step sets the password and the code, then waits for its toast. A five-character
        // password breaks the password rule and an empty code is refused. The wrong code is
        // whichever of 000000 and 111111 differs from the real one.
        String[][] steps = {{"12345", code, home.getString(R.string.set_password_error)},
                {"abc123", "", "请输入验证码"}, {"abc123", code.equals("000000") ? "111111" : "000000", "验证码错误"}};
        for (String[] step : steps) {
            ((TextView) card.findViewById(R.id.edt_password)).setText(step[0]);
            ((TextView) card.findViewById(R.id.edt_code)).setText(step[1]);
            card.findViewById(R.id.tv_confirm2).performClick();
            waitFor(() -> step[2].equals(lastToast()));
        }
        ((TextView) card.findViewById(R.id.edt_code)).setText(code);
        card.findViewById(R.id.tv_confirm2).performClick();
        waitFor(() -> popup() instanceof SharePopupWindow);
        assertFalse(gate.isShowing());
        BaseAppData app = BaseAppData.getInstance(home);
        assertTrue(app.isLogin && app.isCanShare());
        LoginParam login = new LoginParam();
        login.phonenum = phone;
        // Logging in with the MD5 of abc123 shows the account was made with that password and
        // holds the card that was typed.
        login.password = MD5Utils.getMD5("abc123".getBytes());
        assertEquals("李四|苏州|近水装饰|设计师", card(serverCall("user/login", login)));
    }

    // ---------------------------------------------------------------- link share

    @Test
    public void linkPostIsSharedToWeChatWithTheShareKeyAndRecorded() throws Exception {
        // The seed user's card is full, so no gate appears.
        LoginData user = loginCardUser();
        // Registers an activity for the package com.tencent.mm so that share tiles aimed at it can
        // start.
        install("com.tencent.mm");
        HomeActivity home = feed();
        int before = shares("102");
        CircleFriendListData post = post(home, "102");
        send(row(home, "102"));
        SharePopupWindow tiles = (SharePopupWindow) popup();
        // The mailbox tile is hidden on this popup.
        assertEquals(View.GONE, tiles.getContentView().findViewById(R.id.ll_mailbox).getVisibility());
        tiles.getContentView().findViewById(R.id.ll_wenxin).performClick();
        assertFalse(tiles.isShowing());
        // The share is started for result with UMShareAPI's request code. Robolectric records it
        // instead of launching it.
        ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UMShareAPI.REQUEST_SHARE, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("com.tencent.mm", sent.intent.getPackage());
        // The text is the post's title, its desc, and its page URL with the user's sharekey as the
        // only query.
        assertEquals(post.title + "\n" + post.desc + "\n" + server + "page/102.html?sharekey=" + user.sharekey,
                sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        // Feeding RESULT_OK back to the screen gives the success toast.
        shadowOf(home).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("分享成功", lastToast());
        // The server records the share asynchronously, so the count is polled.
        waitFor(() -> shares("102") == before + 1);
    }

    @Test
    public void webShareReachesEachPlatformAndTellsTheOutcome() throws Exception {
        LoginData user = loginCardUser();
        install("com.tencent.mm");
        install("com.sina.weibo");
        int before = shares("105");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.WEB_ID, "105").putExtra(WebActivity.WEB_TITLE_NAME, "一块木地板的三十道工序")
                .putExtra(WebActivity.WEB_URL, server + "page/105.html?from=push");
        WebActivity web = start(WebActivity.class, intent);
        int[] tiles = {R.id.ll_weixin_circle, R.id.ll_weibo, R.id.ll_qq};
        // Null marks the ll_qq tile, whose package is not made installed here.
        String[] apps = {"com.tencent.mm", "com.sina.weibo", null};
        for (int i = 0; i < tiles.length; i++) {
            // Each pass taps the share button again to get a fresh popup.
            web.findViewById(R.id.ll_share).performClick();
            popup().getContentView().findViewById(tiles[i]).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(web).getNextStartedActivityForResult();
            if (apps[i] == null) {
                // With no app for the tile, nothing is started and a failure toast shows instead.
                assertNull(sent);
                assertEquals("分享失败,请确认已安装该应用", lastToast());
                continue;
            }
            assertEquals(apps[i], sent.intent.getPackage());
            assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                    server + "page/105.html?from=push&sharekey=" + user.sharekey));
            // A cancelled result gives the cancel toast.
            shadowOf(web).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
            assertEquals("分享已取消", lastToast());
        }
        // Three taps give three records: the ll_qq tap that started nothing and the two cancelled
        // shares all count. So the record does not depend on how the share ended.
        waitFor(() -> shares("105") == before + 3);
    }

    @Test
    public void catalogueSendsTheBrandPageToTheChosenPlatform() throws Exception {
        // No one logs in here, and the brand share text carries no sharekey.
        install("com.tencent.mm");
        install("com.sina.weibo");
        // Nothing in the app hosts the catalogue now (HomeActivity hides its tab): it is put on the
        // home screen it was written for.
        HomeActivity home = start(HomeActivity.class, null);
        CatalogueFragment catalogue = new CatalogueFragment();
        // commitNow adds the fragment at once, so its view exists on the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, catalogue).commitNow();
        RecyclerView list = catalogue.getView().findViewById(R.id.rcList);
        // The rows come from the server, so the test waits until a send button is laid out.
        waitFor(() -> list.findViewById(R.id.bt_send) != null);
        int[] tiles = {R.id.ll_wenxin, R.id.ll_weibo};
        String[] apps = {"com.tencent.mm", "com.sina.weibo"};
        for (int i = 0; i < tiles.length; i++) {
            // findViewById returns the first send button it finds, so both passes share the same
            // brand.
            list.findViewById(R.id.bt_send).performClick();
            popup().getContentView().findViewById(tiles[i]).performClick();
            Intent sent = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(apps[i], sent.getPackage());
            // The text is the brand name and its page URL, with no query.
            assertEquals("恒远瓷砖\n" + server + "brand/201.html", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    // ---------------------------------------------------------------- picture share

    @Test
    public void picturePostIsSharedWithItsPicturesAndTheCard() throws Exception {
        loginCardUser();
        HomeActivity home = feed();
        int before = shares("107");
        CircleFriendListData post = post(home, "107");
        send(row(home, "107"));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // Starting a picture share copies the post's desc to the clipboard.
        assertEquals(post.desc, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog shows while the pictures download.
        assertTrue(loading instanceof LoadDialog && loading.isShowing());
        // The chooser is awaited here, and by the time it appears the dialog has closed.
        Intent share = sheet(home);
        assertFalse(loading.isShowing());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(post.desc, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("家装设计", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String temp = Util.getTempPicPath(home);
        List<String> expected = new ArrayList<>();
        // Each picture is saved in the temp folder under the MD5 of its URL plus .jpg, and the
        // card picture follows last.
        for (String url : post.content_array_orig) {
            expected.add(temp + MD5Utils.getMD5(url.getBytes()) + ".jpg");
        }
        expected.add(temp + "cardSharePic.jpg");
        assertEquals(expected, paths(share));
        for (int i = 0; i < post.content_array_orig.size(); i++) {
            // Each saved file must hold exactly the bytes served at its URL.
            assertArrayEquals(download(post.content_array_orig.get(i)), Files.readAllBytes(new File(expected.get(i)).toPath()));
        }
        // Index 2 is the card file when the post has two pictures; the card must not be empty.
        assertTrue(new File(expected.get(2)).length() > 0);
        waitFor(() -> shares("107") == before + 1);
    }

    @Test
    public void pictureShareStopsWhenTheDialogIsDismissedOrADownloadFails() throws Exception {
        loginCardUser();
        HomeActivity home = feed();
        send(row(home, "107"));
        // Dismissing the loading dialog stops the share. The test waits for the download thread to
        // end and for queued work to run before checking.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> !workerRunning());
        settle();
        // A cancelled share opens no sheet and shows no toast.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(lastToast());
        // post returns the live list item, so changing its second URL changes what the next share
        // fetches. The test expects this URL to fail to download.
        post(home, "107").content_array_orig.set(1, server + "upload/u0.jpg");
        send(row(home, "107"));
        // A failed download ends with the load-failure toast and the dialog closed.
        waitFor(() -> "数据加载失败!".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ninePicturesGoWithoutTheCardAndOldTempFilesGoOnlyLongAfterTheLastShare() throws Exception {
        loginCardUser();
        HomeActivity home = feed();
        // The stale file is made before any share, to see when the temp folder gets cleared.
        File stale = new File(Util.getTempPicPath(home), "stale.jpg");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        send(row(home, "101"));
        List<String> shared = paths(sheet(home));
        // Post 101's share holds nine pictures and no card picture.
        assertEquals(9, shared.size());
        assertFalse(shared.toString().contains("cardSharePic"));
        // The first share clears the stale file from the temp folder.
        assertFalse(stale.exists());
        assertTrue(stale.createNewFile());
        send(row(home, "101"));
        sheet(home);
        // A second share right after leaves the new stale file alone, so the clearing depends on
        // the time since the last share.
        assertTrue(stale.exists());
    }

    @Test
    public void categoryDetailsShareLinkAndPicturePosts() throws Exception {
        LoginData user = loginCardUser();
        install("com.tencent.mm");
        HomeActivity home = feed();
        int linkBefore = shares("109");
        int picBefore = shares("103");
        // Tapping the post's type opens that category's details screen, expected to list three
        // posts, among them 109 and 103.
        row(home, "103").findViewById(R.id.tv_type).performClick();
        CircleFriendDetailsActivity details = follow(home, CircleFriendDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.rcList);
        waitFor(() -> items(list).size() == 3);
        send(row(list, "109"));
        popup().getContentView().findViewById(R.id.ll_wenxin).performClick();
        Intent sent = shadowOf(details).getNextStartedActivity();
        // The link share keeps the sharekey at the end of its text here too, as on the home feed.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(server + "page/109.html?sharekey=" + user.sharekey));
        send(row(list, "103"));
        List<String> shared = paths(sheet(details));
        // Post 103 has one picture, so the sheet carries it and then the card picture.
        assertEquals(2, shared.size());
        assertTrue(shared.get(1).endsWith("cardSharePic.jpg"));
        // Both records arrive asynchronously, so both counts are polled together.
        waitFor(() -> shares("109") == linkBefore + 1 && shares("103") == picBefore + 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareCardShowsTheOptionalFieldsOnlyWhenTheCardIsFull() throws Exception {
        loginCardUser();
        HomeActivity home = feed();
        // The seed card is full. The next lines blank its weixin field and reload the card data
        // before the card is drawn again.
        int[] full = cardInk(home);
        SharedPreferencesManage.getInstance(home).setCardWeixin("");
        BaseAppData.getInstance(home).refreshCardData();
        int[] basic = cardInk(home);
        // Both cards have ink above row 300; only the full card has any below it.
        assertTrue(full[0] > 100 && basic[0] > 100);
        assertTrue(full[1] > 100);
        assertEquals(0, basic[1]);
    }

    // ---------------------------------------------------------------- helpers

    /** Shares a one-picture post and counts the dark pixels of the card above and below y 300. */
    private static int[] cardInk(Activity home) throws Exception {
        // Shares post 103 and decodes the last shared file, which is the card picture.
        send(row(home, "103"));
        List<String> shared = paths(sheet(home));
        byte[] jpeg = Files.readAllBytes(new File(shared.get(shared.size() - 1)).toPath());
        Bitmap card = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        int[] ink = new int[2];
        for (int i = 0; i < pixels.length; i++) {
            // A red channel under 128 counts as dark ink.
            if (Color.red(pixels[i]) < 128) {
                // i / width is the pixel's row. On a 600-wide card, index 180600 is row 301 and
                // counts in ink[1].
                ink[i / card.getWidth() < 300 ? 0 : 1]++;
            }
        }
        return ink;
    }


    /** Logs in the seed user, whose card is full. */
    private static LoginData loginCardUser() throws Exception {
        LoginParam param = new LoginParam();
        param.phonenum = "13800000000";
        param.password = MD5Utils.getMD5("123456".getBytes());
        // The data object of the login reply is parsed into LoginData.
        LoginData data = new Gson().fromJson(serverCall("user/login", param).get("data"), LoginData.class);
        // Saving the login data and rebuilding BaseAppData makes the app see the user as logged
        // in, as after a login through the UI.
        Util.loginDataSave(RuntimeEnvironment.getApplication(), data);
        BaseAppData.refreshInstance(RuntimeEnvironment.getApplication());
        return data;
    }

    /** Lets a platform's app take shares, as if it were installed. */
    private static void install(String pkg) throws Exception {
        // The activity name under the package exists only to receive shares.
        ComponentName app = new ComponentName(pkg, pkg + ".ShareActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A SEND filter for text/plain in the default category lets share intents for the package
        // resolve to this activity.
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(app, filter);
    }

    private static HomeActivity feed() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        // The feed counts as ready once the inner adapter's data list holds a post.
        waitFor(() -> items(home.findViewById(R.id.rcList)).size() > 0);
        return home;
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies byte by byte until read returns -1 at the end of the stream.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    private static int shares(String id) throws Exception {
        // The test server's test/shares call returns the post's share count under data.shares.
        return serverCall("test/shares?circleid=" + id, null).getAsJsonObject("data").get("shares").getAsInt();
    }

    /** Name, city, company and job title of the card in a server reply. */
    private static String card(JsonObject reply) {
        // The card fields sit under data.userinfo of the reply.
        JsonObject info = reply.getAsJsonObject("data").getAsJsonObject("userinfo");
        return info.get("name").getAsString() + "|" + info.get("city").getAsString() + "|"
                + info.get("company").getAsString() + "|" + info.get("jobtitle").getAsString();
    }

    private static PopupWindow popup() {
        // The latest popup window Robolectric has seen, from any screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void fill(View card, String name, String phone, String city, String company, String job) {
        // The id order matches the parameter order: name, phone, city, company, job.
        int[] ids = {R.id.edt_name, R.id.edt_phone, R.id.edt_address, R.id.edt_company_name, R.id.edt_jobtitle};
        String[] values = {name, phone, city, company, job};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) card.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static void send(View row) {
        row.findViewById(R.id.tv_a_send).performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> items(View list) throws Exception {
        // The RecyclerView's adapter wraps the app's list adapter. Its private mInner field holds
        // the BaseListAdapter whose data list is returned, and an adapter without that field makes
        // getDeclaredField throw.
        Object wrap = ((RecyclerView) list).getAdapter();
        Field inner = wrap.getClass().getDeclaredField("mInner");
        inner.setAccessible(true);
        return ((BaseListAdapter<T>) inner.get(wrap)).getDataList();
    }

    private static CircleFriendListData post(Activity screen, String id) throws Exception {
        for (Object item : items(screen.findViewById(R.id.rcList))) {
            // Posts are matched by circleid, and the first match is returned.
            if (((CircleFriendListData) item).circleid.equals(id)) {
                return (CircleFriendListData) item;
            }
        }
        throw new AssertionError("no post " + id);
    }

    private static View row(Activity screen, String id) throws Exception {
        return row(screen.findViewById(R.id.rcList), id);
    }

    /** The list row that shows the post, scrolled into view. */
    private static View row(RecyclerView list, String id) throws Exception {
        // An id that is not in the list runs past the end, and get throws.
        List<CircleFriendListData> posts = items(list);
        int index = 0;
        while (!posts.get(index).circleid.equals(id)) {
            index++;
        }
        // The post's index and the index after it, plus one, are scrolled to in turn, each laid
        // out for 100 ms. For a post at index 4, positions 5 and then 6 are tried.
        for (int position = index + 1; position <= index + 2; position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are matched by a tag equal to the post's index in the data list.
                if (Integer.valueOf(index).equals(list.getChildAt(i).getTag())) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("post " + id + " not shown");
    }

    /** Waits for Android's share sheet and returns the share it offers. */
    private static Intent sheet(Activity screen) {
        // A picture share starts the sheet only after its downloads finish, so the test waits for
        // any started activity first.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Taking the intent off the queue leaves the next started screen for the next call.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share itself in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static List<String> paths(Intent share) {
        List<String> paths = new ArrayList<>();
        // Each stream Uri's path is what the tests compare with the saved temp files.
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            paths.add(uri.getPath());
        }
        return paths;
    }

    private static boolean workerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The download worker is found by the end of its class name, spelled as shown, and
            // counts only while it is alive.
            if (thread.getClass().getName().endsWith("SharePicLoadThead") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
