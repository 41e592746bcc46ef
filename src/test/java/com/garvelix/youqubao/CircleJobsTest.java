/*
 * Robolectric tests of the circle screens: the home screen's first-run guide, tab bar and back-key
 * warning, the post feed and its type header, the per-type details screen, the picture preview,
 * the in-app web page and articles opened from push extras or a push popup. Several assertions
 * fetch the expected post or type from the test server through serverCall and compare it with what
 * the rows show. List work goes through row, which scrolls a position into view, and through
 * loadMore, pull and drag, which send synthetic touch events and wait on the list's own loading
 * state. The reflective field helper reads private state such as the feed's page number and the
 * list's loading listener.
 */
package com.garvelix.youqubao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.ui.CircleFriendDetailsActivity;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.ui.PreviewPicActivity;
import com.garvelix.youqubao.ui.RegisterOrModifyActivity;
import com.garvelix.youqubao.ui.WebActivity;
import com.garvelix.youqubao.ui.fragment.CircleFriendsFragment;
import com.garvelix.youqubao.ui.fragment.PreviewPicFragment;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.view.ConfirmDialog;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.garvelix.youqubao.view.NotSharePopopwindow;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circle jobs: home, feed, category details, picture preview, web page, pushed articles. */
public class CircleJobsTest extends AppTestBase {
    /**
     * The six type names in the order the type header lays out its cells, two rows of three.
     */
    private static final String[] TYPES = {"家装设计", "建材资讯", "行业动态", "展会活动", "品牌故事", "工程案例"};
    /** Feed rows: refresh header, type header, post i at i + 2, footer. */
    private static final int FEED_PAGE = 2 + 10 + 1;

    // ---- home

    @Test
    public void homeShowsGuideOnceSwitchesTabsAndWarnsBeforeExit() {
        HomeActivity home = start(HomeActivity.class, null);
        // The activity's own root view is the first child of the content frame, and the guide,
        // when shown, is its last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        ImageView guide = (ImageView) root.getChildAt(root.getChildCount() - 1);
        // Each tap moves the guide to its next picture, so the three pictures appear in turn
        // before the last tap.
        for (int picture : new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3}) {
            assertEquals(picture, shadowOf(guide.getDrawable()).getCreatedFromResId());
            guide.performClick();
        }
        // One second of looper time lets the fade after the third tap end and the guide be
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull("the last tap fades the guide away", guide.getParent());

        ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
        assertTab(home, 0);
        home.findViewById(R.id.ll_my_business_card).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTab(home, 1);
        home.findViewById(R.id.ll_circle_friends).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTab(home, 0);

        // Only one press: a second would end the JVM through System.exit.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(home.isFinishing());

        HomeActivity again = start(HomeActivity.class, null);
        // The guide's shown state persists across starts, so a second HomeActivity has only its
        // one root child.
        assertEquals("no guide after the first run", 1,
                ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
    }

    /**
     * The ids come in pairs, icon then label, for tab 0 and tab 1.
     */
    private static void assertTab(Activity home, int selected) {
        int[] ids = {R.id.iv_circle_friends, R.id.tv_circle_friends, R.id.iv_my_business_card, R.id.tv_my_business_card};
        for (int i = 0; i < ids.length; i++) {
            // i / 2 maps indices 0 and 1 to tab 0 and 2 and 3 to tab 1, so with selected = 1 only
            // the last two views are selected.
            assertEquals(i / 2 == selected, home.findViewById(ids[i]).isSelected());
        }
    }

    // ---- circle feed

    @Test
    public void feedShowsTypesAndEachPostInItsLayout() throws Exception {
        XRecyclerView list = feed(start(HomeActivity.class, null));
        View head = row(list, 1);
        int[] cells = {R.id.ll_1_1, R.id.ll_1_2, R.id.ll_1_3, R.id.ll_2_1, R.id.ll_2_2, R.id.ll_2_3};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(TYPES[i], text(head.findViewById(cells[i]), -1));
        }

        // Row 2 is the first post, right after the refresh header and the type header.
        View nine = row(list, 2); // post 101: nine pictures, six lines of text
        assertPost(nine, "101", TYPES[0]);
        assertEquals(View.VISIBLE, nine.findViewById(R.id.iv_9).getVisibility());
        TextView content = (TextView) nine.findViewById(R.id.tv_content);
        TextView fold = (TextView) nine.findViewById(R.id.tv_unfolded);
        assertEquals(View.VISIBLE, fold.getVisibility());
        // The fold label cycles on each tap; while it reads "全文" the content is cut to four lines,
        // otherwise the line count is unlimited.
        for (String label : new String[]{"全文", "收起", "全文"}) {
            assertEquals(label, fold.getText().toString());
            assertEquals(label.equals("全文") ? 4 : Integer.MAX_VALUE, content.getMaxLines());
            fold.performClick();
        }

        View link = row(list, 3); // post 102: a link
        assertPost(link, "102", TYPES[1]);
        assertEquals("2024年瓷砖选购指南", text(link, R.id.tv_link));
        assertEquals("a short text has no fold", View.GONE, link.findViewById(R.id.tv_unfolded).getVisibility());

        View one = row(list, 4); // post 103: one 480x320 picture
        assertPost(one, "103", TYPES[2]);
        View picture = one.findViewById(R.id.iv_a_map);
        waitFor(() -> picture.getVisibility() == View.VISIBLE);
        // The single picture is sized to the text width less 22dp, so its size comes from layout
        // and not from its 480x320 pixels.
        assertEquals("capped at the text width less 22dp", 224, picture.getLayoutParams().width);
        assertEquals(170, picture.getLayoutParams().height);

        View four = row(list, 5); // post 104: four pictures
        assertEquals(View.VISIBLE, four.findViewById(R.id.iv_4).getVisibility());
        assertEquals(View.GONE, four.findViewById(R.id.iv_5).getVisibility());
    }

    private static void assertPost(View row, String circleId, String type) throws Exception {
        // The expected text and creation time come from the server's detail call, so the row is
        // checked against live data.
        JsonObject post = serverCall("circle/detail?circleid=" + circleId, null).getAsJsonObject("data");
        assertEquals(type, text(row, R.id.tv_type));
        assertEquals(post.get("desc").getAsString(), text(row, R.id.tv_content));
        // Age in seconds between the post's create_time and now.
        long age = System.currentTimeMillis() / 1000 - post.get("create_time").getAsLong();
        String shown = text(row, R.id.tv_time);
        // The row was drawn a little before now, so a label one minute younger than the current
        // age is also accepted.
        assertTrue(shown, shown.equals(ago(age)) || shown.equals(ago(age - 60)));
        ImageView head = (ImageView) row.findViewById(R.id.iv_head);
        waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.account_bitmap);
    }

    /**
     * Below an hour the age shows whole minutes, otherwise whole hours: 150 s gives "2分钟前", 7300 s
     * gives "2小时前".
     */
    private static String ago(long seconds) {
        return seconds < 3600 ? seconds / 60 + "分钟前" : seconds / 3600 + "小时前";
    }

    @Test
    public void feedLoadsMoreKeepsThePageOnAnEmptyOneAndStartsOverOnPull() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView list = feed(home);
        Fragment feed = home.getSupportFragmentManager().getFragments().get(0);
        assertTrue(feed instanceof CircleFriendsFragment);
        loadMore(list);
        // 13 items plus the six posts of page 1 make 19.
        assertEquals("page 1 adds the last 6 posts", FEED_PAGE + 6, list.getAdapter().getItemCount());
        // mPageNum counts loaded pages from 0, so after one load-more it is 1.
        assertEquals(1, field(feed, "mPageNum"));
        loadMore(list);
        assertEquals(FEED_PAGE + 6, list.getAdapter().getItemCount());
        // A page that comes back empty neither adds rows nor advances the page number, so the next
        // load-more asks for page 2 again.
        assertEquals("an empty page 2 leaves the count", 1, field(feed, "mPageNum"));

        pull(list);
        // The pull drops the extra rows, returning to the first page of 13 items, and resets the
        // page number to 0.
        waitFor(() -> list.getAdapter().getItemCount() == FEED_PAGE);
        assertEquals(0, field(feed, "mPageNum"));
        loadMore(list);
        assertEquals("after a refresh page 1 comes next", FEED_PAGE + 6, list.getAdapter().getItemCount());
    }

    @Test
    public void feedKeepsItsPostsWhenTheTypesAnswerLast() throws Exception {
        // Holds back the type call, so the posts answer first; run releases it.
        List<Runnable> types = holdBack("getCircleFriendType");
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView list = (XRecyclerView) home.findViewById(R.id.rcList);
        // Without the types the type header is missing, so the count is one short of a full page.
        waitFor(() -> list.getAdapter().getItemCount() == FEED_PAGE - 1); // the posts, no type cells yet
        types.get(0).run();
        // Once the types arrive, row 2 is post 101 again, with its posts kept and the header
        // inserted above them.
        assertPost(row(feed(home), 2), "101", TYPES[0]);
    }

    @Test
    public void feedTapsOnTypeCellTypeNameAndHeadIconOpenTheTypesDetails() {
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView list = feed(home);
        // ll_2_3 is the sixth type cell, so it opens TYPES[5].
        row(list, 1).findViewById(R.id.ll_2_3).performClick();
        assertEquals(TYPES[5], detailsType(home).name);
        // Row 3 is post 102, whose type is TYPES[1]; row 4 is post 103, of type id 3.
        row(list, 3).findViewById(R.id.tv_type).performClick();
        assertEquals(TYPES[1], detailsType(home).name);
        row(list, 4).findViewById(R.id.iv_head).performClick();
        CircleFriendTypeData type = detailsType(home);
        assertEquals("3", type.circletypeid);
        assertEquals(TYPES[2], type.name);
    }

    private static CircleFriendTypeData detailsType(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each call reads the activity
        // started by the latest tap.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CircleFriendDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return (CircleFriendTypeData) intent.getSerializableExtra(CircleFriendDetailsActivity.CIRCLE_FRIEND_DETAILS);
    }

    // ---- category details

    @Test
    public void detailsShowTheTypeItsPostsAndFollowTheAppBar() throws Exception {
        CircleFriendDetailsActivity details = details(type(0));
        XRecyclerView list = (XRecyclerView) details.findViewById(R.id.rcList);
        // One header row, three posts and the footer; row 3 is the third post, 113.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 3 + 1); // posts 101, 107, 113
        assertEquals("厨房动线设计的五个要点", text(row(list, 3), R.id.tv_link));
        assertEquals(TYPES[0], text(details, R.id.tv_title2));
        assertEquals("分享家装设计灵感与空间搭配方案。", text(details, R.id.tv_desc));
        ImageView background = (ImageView) details.findViewById(R.id.iv_top_bg);
        waitFor(() -> background.getDrawable() != null);

        ImageView back = (ImageView) details.findViewById(R.id.iv_back);
        TextView smallTitle = (TextView) details.findViewById(R.id.tv_title1);
        assertEquals(R.drawable.back, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, smallTitle.getVisibility());
        AppBarLayout bar = (AppBarLayout) details.findViewById(R.id.appbar);
        // Setting expanded without animation lets the offset listener switch the back icon and
        // show the small title.
        bar.setExpanded(false, false);
        waitFor(() -> smallTitle.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.back_left, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(TYPES[0], smallTitle.getText().toString());
        bar.setExpanded(true, false);
        waitFor(() -> smallTitle.getVisibility() == View.GONE);
        assertEquals(R.drawable.back, shadowOf(back.getDrawable()).getCreatedFromResId());

        loadMore(list);
        // Page 1 of this type is empty, so the count stays at 5.
        assertEquals("the empty page 1 adds nothing", 5, list.getAdapter().getItemCount());
        TextView fold = (TextView) row(list, 1).findViewById(R.id.tv_unfolded); // post 101's long text
        fold.performClick();
        assertEquals("收起", fold.getText().toString());
        pull(list);
        // After the pull the rows are rebound, so post 101 shows its fold label reset and no
        // longer expanded.
        waitFor(() -> {
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
            return first != null && "全文".equals(text(first.itemView, R.id.tv_unfolded));
        });
        assertEquals("a refresh loads the posts anew", 5, list.getAdapter().getItemCount());
        back.performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void detailsTellOfAnUnknownTypeAndAnExpiredLogin() throws Exception {
        CircleFriendTypeData unknown = type(0);
        // An id the server does not know makes it answer with the message shown as a toast.
        unknown.circletypeid = "99";
        details(unknown);
        waitFor(() -> "分类不存在".equals(lastToast()));

        // A stale token makes the details call fail as an expired login, which raises
        // ConfirmDialog and clears the stored token.
        SharedPreferencesManage.getInstance(RuntimeEnvironment.getApplication()).setUserToken("stale");
        details(type(1));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("登录已失效", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_title), -1));
        assertEquals("the session is dropped", "", SharedPreferencesManage.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
    }

    private static CircleFriendTypeData type(int index) throws Exception {
        // Reads the type at the index of the server's types array into the same class the screen
        // receives.
        return new Gson().fromJson(serverCall("circle/types", null).getAsJsonArray("data").get(index), CircleFriendTypeData.class);
    }

    private static CircleFriendDetailsActivity details(CircleFriendTypeData type) {
        // The type goes in as a Serializable extra under CIRCLE_FRIEND_DETAILS, as the feed's taps
        // send it.
        return start(CircleFriendDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CircleFriendDetailsActivity.class)
                .putExtra(CircleFriendDetailsActivity.CIRCLE_FRIEND_DETAILS, type));
    }

    // ---- picture preview

    @Test
    public void previewPagesFromTheTappedPictureAndClosesOnAShortTap() {
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView list = feed(home);
        // iv_3 is the third of post 101's nine pictures, so the preview opens on page index 2.
        row(list, 2).findViewById(R.id.iv_3).performClick();
        PreviewPicActivity preview = follow(home, PreviewPicActivity.class);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.vp);
        ViewGroup dots = (ViewGroup) preview.findViewById(R.id.ll_dot);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(9, dots.getChildCount());
        // One dot per picture, with the dot of the current page selected and the others not.
        assertTrue(dots.getChildAt(2).isSelected());
        pager.setCurrentItem(5);
        assertTrue(dots.getChildAt(5).isSelected() && !dots.getChildAt(2).isSelected());
        // Up at (150, 150) after going down at (50, 50) is a moved touch, which does not close the
        // preview.
        touch(preview, 150);
        assertFalse("a moved touch is no tap", preview.isFinishing());
        // Down and up at the same point count as a short tap and close the preview.
        touch(preview, 50);
        assertTrue("a short tap closes", preview.isFinishing());

        row(list, 4).findViewById(R.id.iv_a_map).performClick();
        PreviewPicActivity single = follow(home, PreviewPicActivity.class);
        // Post 103 has one picture: one page and no dots.
        assertEquals(1, ((ViewPager) single.findViewById(R.id.vp)).getAdapter().getCount());
        assertEquals("no dots for one picture", View.GONE, single.findViewById(R.id.ll_dot).getVisibility());
    }

    /** A touch going down at (50, 50) and up at (x, x). */
    private static void touch(Activity activity, int x) {
        // Down time and event time are both now, so the three events form one instant gesture; x
        // and y both take the value given.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void previewCutsAPictureTallerThanTheScreenIntoScreenHighSlices() {
        // The w and h query values give each test picture its size.
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList(server + "pic/c106_1.png?w=400&h=2000",
                server + "pic/c107_1.png?w=200&h=1500", server + "pic/c103_1.png?w=1200&h=800"));
        ActivityController<PreviewPicActivity> preview = Robolectric.buildActivity(PreviewPicActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreviewPicActivity.class)
                .putStringArrayListExtra(PreviewPicActivity.PREVIEW_ORIG_URL_LIST, pictures).putExtra(PreviewPicActivity.PREVIEW_POSITION, 1)).setup();
        ViewGroup[] pages = slices(preview.get());
        // 400x2000 at 1080 wide is 5400 high: two screens of 1920 and the rest, 1560; 200x1500 is
        // 8100 high, though 1500 would fit the screen.
        int[][] heights = {{1920, 1920, 1560}, {1920, 1920, 1920, 1920, 420}, {1920}};
        // pages[] is ordered by page index even though the preview opens on page 1.
        for (int page = 0; page < heights.length; page++) {
            assertEquals(heights[page].length, pages[page].getChildCount());
            for (int i = 0; i < heights[page].length; i++) {
                assertEquals(heights[page][i], pages[page].getChildAt(i).getLayoutParams().height);
            }
        }

        // recreate destroys and rebuilds the activity, and page 0 must be sliced again the same
        // way.
        preview.recreate(); // a rotation: the system makes the pages again
        assertEquals(3, slices(preview.get())[0].getChildCount());
    }

    /** The slice lists of the three preview pages, once each page's picture has come. */
    private static ViewGroup[] slices(PreviewPicActivity preview) {
        // Each slot stays null until that page's fragment has a view with at least one slice.
        ViewGroup[] pages = new ViewGroup[3];
        waitFor(() -> {
            for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
                if (f instanceof PreviewPicFragment && f.getView() != null) {
                    ViewGroup slices = (ViewGroup) f.getView().findViewById(R.id.ll_preview_list);
                    // The page index is the tag's last character as a digit, which holds for pages
                    // 0 to 2.
                    pages[f.getTag().charAt(f.getTag().length() - 1) - '0'] = slices.getChildCount() > 0 ? slices : null; // tag ends with the page
                }
            }
            // waitFor repeats the scan until all three pages hold slices.
            return pages[0] != null && pages[1] != null && pages[2] != null;
        });
        return pages;
    }

    // ---- web page

    @Test
    public void webLoadsThePostWithTokenGoesBackAndGatesTheShare() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        // Row 3 is post 102, whose link area opens the web page.
        row(feed(home), 3).findViewById(R.id.ll_link).performClick();
        WebActivity web = follow(home, WebActivity.class);
        assertEquals("2024年瓷砖选购指南", text(web, R.id.tv_title));
        WebView view = webView(web);
        ShadowWebView page = shadowOf(view);
        // The post's page address gets a token query parameter.
        assertEquals(server + "page/102.html?token=", page.getLastLoadedUrl());

        // A link on the same server loads in the same WebView.
        page.getWebViewClient().shouldOverrideUrlLoading(view, server + "page/105.html");
        assertEquals("a link opens in place", server + "page/105.html", page.getLastLoadedUrl());
        // A link to another site leaves the WebView where it was and goes out as an ACTION_VIEW
        // intent.
        page.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/offer.html");
        assertEquals("another site does not open here", server + "page/105.html", page.getLastLoadedUrl());
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/offer.html", browser.getDataString());
        // With two history entries, back goes back one page in the WebView and keeps the activity
        // open.
        page.pushEntryToHistory(server + "page/102.html?token=");
        page.pushEntryToHistory(server + "page/105.html");
        web.findViewById(R.id.ll_back).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());

        // The server's share count is read before the tap so the rise by one can be checked.
        int shares = shares("102");
        web.findViewById(R.id.ll_share).performClick();
        // A user without a card gets NotSharePopopwindow, and the share still reaches the server.
        assertTrue("a tourist is asked for a card first", popup() instanceof NotSharePopopwindow);
        waitFor(() -> shares("102") == shares + 1);

        // With the history spent by the earlier goBack, back closes the activity.
        web.findViewById(R.id.ll_back).performClick();
        assertTrue(web.isFinishing());
    }

    private static int shares(String circleId) throws Exception {
        // Reads the share count from the server's test endpoint for the post.
        return serverCall("test/shares?circleid=" + circleId, null).getAsJsonObject("data").get("shares").getAsInt();
    }

    private static WebView webView(Activity web) {
        // The WebView is the first child of rl_content.
        return (WebView) ((ViewGroup) web.findViewById(R.id.rl_content)).getChildAt(0);
    }

    // ---- pushed articles

    @Test
    public void pushedArticleIdOrAddressOpensTheWebPage() throws Exception {
        // Started first, the unknown id gets its chance to open something before the check below.
        HomeActivity unknown = start(HomeActivity.class, new Intent().putExtra("aid", "999"));
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("aid", "102"));
        // The article is looked up through the server, so its WebActivity start comes later than
        // onCreate.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        JsonObject post = serverCall("circle/detail?circleid=102", null).getAsJsonObject("data");
        // Each pair maps a WebActivity extra to the server detail field that fills it.
        String[][] fields = {{"Web_Id", "circleid"}, {"Web_Url", "content"}, {"Web_Title_Name", "title"},
                {"Web_Desc", "desc"}, {"Web_Title_Pic_Url", "thumbnail"}};
        for (String[] field : fields) {
            assertEquals(post.get(field[1]).getAsString(), web.getStringExtra(field[0]));
        }
        feed(unknown);
        // Once its feed has loaded, the HomeActivity with the unknown id has still started
        // nothing.
        assertNull("an unknown article opens nothing", shadowOf(unknown).getNextStartedActivity());

        // An address without scheme but with a query gets "http://" and "&token=" (of a user now).
        String token = loginNewUser().token;
        // The server address without its scheme plus a path and a query, so both additions can be
        // seen.
        String address = server.substring("http://".length()) + "page/109.html?from=push";
        ActivityController<HomeActivity> direct = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("Web_Url", address)
                .putExtra("Web_Title_Name", "装配式装修迎来新机遇")).setup();
        WebActivity page = follow(direct.get(), WebActivity.class);
        assertEquals("装配式装修迎来新机遇", text(page, R.id.tv_title));
        // A query is already present, so the token goes after "&" rather than "?".
        assertEquals("http://" + address + "&token=" + token, shadowOf(webView(page)).getLastLoadedUrl());
        direct.recreate(); // a rotation
        // After the rebuild the push is not acted on again, so the web page opens only once.
        assertNull("the push is not opened again", shadowOf(direct.get()).getNextStartedActivity());
    }

    @Test
    public void pushedArticleInFrontAsksThenOpensItAndClosesLoginScreens() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        RegisterOrModifyActivity register = start(RegisterOrModifyActivity.class, null);
        // The second argument is true here, so the article is offered in a ConfirmPopupWindow
        // rather than opened directly.
        register.getPushData("105", true);
        waitFor(() -> popup() instanceof ConfirmPopupWindow && popup().isShowing());
        View box = popup().getContentView();
        // Line breaks are stripped before comparing, so wrapping in the popup text does not
        // matter.
        assertEquals("一块木地板的三十道工序", text(box, R.id.tv_title).replace("\n", ""));
        assertEquals("走进工厂，看一块地板如何从原木变成成品。", text(box, R.id.tv_content).replace("\n", ""));
        // The right button accepts: the popup closes, both login-flow screens finish, and
        // HomeActivity then WebActivity start.
        box.findViewById(R.id.right_bt).performClick();
        assertFalse(popup().isShowing());
        assertTrue(login.isFinishing());
        assertTrue(register.isFinishing());
        WebActivity web = follow(follow(register, HomeActivity.class), WebActivity.class);
        assertEquals("一块木地板的三十道工序", text(web, R.id.tv_title));
        assertEquals(server + "page/105.html?token=", shadowOf(webView(web)).getLastLoadedUrl());
    }

    // ---- helpers

    /** The feed list of a HomeActivity, once its types and first page have arrived. */
    private static XRecyclerView feed(HomeActivity home) {
        XRecyclerView list = (XRecyclerView) home.findViewById(R.id.rcList);
        // FEED_PAGE items means the type header and the first ten posts have arrived together.
        waitFor(() -> list.getAdapter().getItemCount() == FEED_PAGE);
        return list;
    }

    /** The row at the list position, scrolled into view. */
    static View row(XRecyclerView list, int position) {
        // Scrolling first makes the holder exist; waitFor repeats until layout has bound it.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags the list at its end, and waits until the load-more this starts is answered. */
    static void loadMore(XRecyclerView list) throws Exception {
        // The app's own listener is read from the private mListener field and wrapped, so
        // load-more calls are recorded and still reach the app.
        XRecyclerView.LoadingListener app = (XRecyclerView.LoadingListener) field(list, "mListener");
        boolean[] asked = {false};
        list.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                app.onRefresh();
            }

            @Override
            public void onLoadMore() {
                asked[0] = true;
                app.onLoadMore();
            }
        });
        // The footer is the last item, so the last post is at count - 2: position 11 of a 13-item
        // page.
        row(list, list.getAdapter().getItemCount() - 2); // the last post; the footer follows it
        settle();
        // Bringing the end into view alone must not start a load-more.
        assertFalse("no load-more before a scroll", asked[0]);
        // The finger moves up from 300 to 10, which scrolls the content further and triggers the
        // load-more.
        drag(list, 300, 10);
        // mLoadingMore false again means the answer has been handled.
        waitFor(() -> asked[0] && !(Boolean) field(list, "mLoadingMore"));
        // Putting back the app's own listener keeps later loads free of the wrapper.
        list.setLoadingListener(app);
    }

    /** A finger pulling the list down at its top. */
    private static void pull(XRecyclerView list) {
        list.scrollToPosition(0);
        // The pull only counts once the list cannot scroll further up.
        waitFor(() -> !list.canScrollVertically(-1));
        drag(list, 10, 300);
    }

    /** A finger moving down the list (or up, if to lies above from) and lifted. */
    private static void drag(XRecyclerView list, int from, int to) {
        long t = SystemClock.uptimeMillis();
        // One move at the midpoint and one at the end before lifting: 300 to 10 moves at 155 then
        // 10; x stays at 100.
        int[][] moves = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, (from + to) / 2}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
        for (int[] move : moves) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    static PopupWindow popup() {
        // The latest popup window Robolectric has seen shown in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the view with the id inside the view (-1: the view itself, or else its child 1). */
    static String text(View view, int id) {
        // Cells such as the type header's are groups whose label is at child 1, so a non-TextView
        // is read through that child.
        View v = id == -1 ? view : view.findViewById(id);
        return ((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(1))).getText().toString();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's runtime class, so the field must be declared
        // there and not in a superclass; setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
