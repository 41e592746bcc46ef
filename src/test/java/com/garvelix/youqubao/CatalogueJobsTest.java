/*
 * Robolectric tests that drive the catalogue, brand-products, add-factory, add-factory-search and
 * factory-dynamics screens by taps, edits and refreshes, and check the cells shown, the activities
 * started and the toasts and popups raised. Fragments are put on a started HomeActivity through
 * host, and list contents are read through cells and cell, which step past the refresh header at
 * adapter position 0 and the footer at the end. Waiting, starting screens and reading toasts rely
 * on inherited helpers. The sent list has entries that begin with a call name, and its size shows
 * whether a step made a call.
 */
package com.garvelix.youqubao;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.ui.AddFactoryActivity;
import com.garvelix.youqubao.ui.AddFactorySearchActivity;
import com.garvelix.youqubao.ui.CatalogueListActivity;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.fragment.CatalogueFragment;
import com.garvelix.youqubao.ui.fragment.FactoryDynamicsFragment;
import com.garvelix.youqubao.utils.Util;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My catalogue, brand products, add factory and its search, factory dynamics, the Weibo callback. */
@Config(qualifiers = "w360dp-h2000dp") // every cell of the lists on screen
public class CatalogueJobsTest extends JobsTestBase {
    /**
     * Each entry is the id, a space, then the name, as openedBrands builds them, in the order the
     * catalogue lists them.
     */
    private static final List<String> MY_BRANDS = Arrays.asList("201 恒远瓷砖", "203 安居地板", "204 森林木业",
            "207 青石涂料", "210 光华照明", "212 金盾门窗");

    @Test
    public void catalogueShowsTheUsersBrandsInTwoColumnsThenTheAddTile() throws Exception {
        loginNewUser();
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView list = host(home, new CatalogueFragment()).getView().findViewById(R.id.rcList);
        // Seven cells are the six brands of MY_BRANDS plus the add tile, which comes last.
        waitFor(() -> cells(list) == 7);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(MY_BRANDS, openedBrands(home, list));
        // Cell 6 is the seventh and last cell, the add tile.
        cell(list, 6).findViewById(R.id.iv_add).performClick();
        follow(home, AddFactoryActivity.class);
    }

    @Test
    public void catalogueEditSwitchesCellsToDeleteWhichAsksFirstAndRefreshReloads() {
        HomeActivity home = start(HomeActivity.class, null);
        View view = host(home, new CatalogueFragment()).getView();
        XRecyclerView list = view.findViewById(R.id.rcList);
        TextView edit = view.findViewById(R.id.tv_right);
        waitFor(() -> cells(list) == 7);
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        // With the add tile gone in edit mode, only the six brand cells remain.
        assertEquals("the add tile goes", 6, cells(list));
        for (int i = 0; i < 6; i++) {
            assertEquals("删除", text(cell(list, i), R.id.bt_send));
        }
        cell(list, 0).findViewById(R.id.iv_pic).performClick();
        assertNull("pictures open nothing while editing", opened(home));

        cell(list, 1).findViewById(R.id.bt_send).performClick();
        assertEquals("确定删除此厂家?", text(popup(), R.id.tv_title));
        // The right button leaves the brand in place, so the count stays at six.
        popup().findViewById(R.id.right_bt).performClick();
        assertEquals(6, cells(list));
        cell(list, 1).findViewById(R.id.bt_send).performClick();
        // Asked a second time, the left button confirms, and the brand at position 1 goes, leaving
        // five.
        popup().findViewById(R.id.left_bt).performClick();
        assertEquals("删除", lastToast());
        assertEquals(5, cells(list));
        // The size is kept so the refresh below can be shown to add no entry while editing.
        int calls = sent.size();
        list.displayRefresh();
        assertEquals("no reload while editing", calls, sent.size());

        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals("一键发送", text(cell(list, 0), R.id.bt_send));
        // Expected after leaving edit mode: the brand at index 1 ("203 安居地板") gone, and the add
        // tile back, so cells is 6 and openedBrands reads the five brands before it.
        List<String> left = new ArrayList<>(MY_BRANDS);
        left.remove(1);
        assertEquals(left, openedBrands(home, list));
        // Outside edit mode a refresh reloads, and the reload brings back all six brands and the
        // add tile.
        list.displayRefresh();
        waitFor(() -> cells(list) == 7);
        assertEquals(MY_BRANDS, openedBrands(home, list));
    }

    @Test
    public void catalogueHintClosesWithAFade() {
        View view = host(start(HomeActivity.class, null), new CatalogueFragment()).getView();
        View hint = view.findViewById(R.id.rl_hint_parent);
        view.findViewById(R.id.iv_close_hint).performClick();
        assertEquals("still fading", View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getAnimation() instanceof AlphaAnimation);
        // The fade runs for under 400 ms of idle time, after which the hint is GONE.
        idle(400);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void brandProductsShowOneRowPerSeriesWithItsProductsAndRefreshReloads() {
        CatalogueListActivity products = start(CatalogueListActivity.class,
                new Intent().putExtra("brand_id", "201").putExtra("brand_name", "恒远瓷砖"));
        assertEquals("恒远瓷砖", text(products, R.id.tv_title));
        // The banner height is the screen width divided by 2.7372 and truncated; a width of 360
        // gives 131.52, so 131.
        assertEquals((int) (Util.screenWH(products)[0] / 2.7372f), products.findViewById(R.id.iv_first).getLayoutParams().height);
        XRecyclerView list = products.findViewById(R.id.rcList);
        // Two cells, one per series; the rows below read them in that order.
        waitFor(() -> cells(list) == 2);
        String[] series = {"经典系列", "时尚系列"};
        for (int row = 0; row < 2; row++) {
            assertEquals(series[row], text(cell(list, row), R.id.tv_type));
            RecyclerView items = cell(list, row).findViewById(R.id.rcList);
            assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) items.getLayoutManager()).getOrientation());
            assertEquals(3, items.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                // Product i of a row is the brand name, the series name, the letter at i and "款",
                // so row 0, i = 1 reads "恒远瓷砖经典系列B款".
                assertEquals("恒远瓷砖" + series[row] + "ABC".charAt(i) + "款", text(items.getChildAt(i), R.id.tv_name));
            }
        }
        waitFor(() -> loaded(cell(list, 0).findViewById(R.id.rcList).findViewById(R.id.iv_pic)));
        // Index 2 lies past the two series rows, so it is the footer; its first child stays GONE
        // until a scroll asks for more.
        assertEquals("no load-more without a scroll", View.GONE, ((ViewGroup) cell(list, 2)).getChildAt(0).getVisibility());

        // Clearing first makes the refresh's call the entry at index 0, which must name the brand
        // list call and end with the brand id.
        sent.clear();
        list.displayRefresh();
        assertTrue(sent.get(0).startsWith("getBrandProductList") && sent.get(0).endsWith(" 201"));
        // Index -1 is the refresh header, whose first child goes GONE once the reload is answered.
        waitFor(() -> ((ViewGroup) cell(list, -1)).getChildAt(0).getVisibility() == View.GONE); // "refreshing" goes
        assertEquals(2, cells(list));
    }

    @Test
    public void brandProductsOfAnUnknownBrandShowTheServersMessage() {
        CatalogueListActivity products = start(CatalogueListActivity.class, new Intent().putExtra("brand_id", "999"));
        waitFor(() -> "品牌不存在".equals(lastToast()));
        // An unknown id leaves the list with no cells at all, only the server's message as a
        // toast.
        assertEquals(0, cells(products.findViewById(R.id.rcList)));
    }

    @Test
    public void addFactoryHasATabPerTypeEachAGridOfItsBrandsWhichTapsCheck() {
        AddFactoryActivity add = start(AddFactoryActivity.class, null);
        assertTranslucentStatus(add);
        TabLayout tabs = add.findViewById(R.id.tab_title);
        String[] titles = add.getResources().getStringArray(R.array.array_add_factory);
        assertEquals(4, tabs.getTabCount());
        for (int type = 0; type < 4; type++) {
            assertEquals(titles[type], tabs.getTabAt(type).getText().toString());
            // Each tab has its own pager page, read through page, with a three-column grid of
            // three brands.
            RecyclerView grid = page(add, type);
            waitFor(() -> grid.getAdapter().getItemCount() == 3);
            assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            // Type t holds ids 201 + 3t to 203 + 3t, so type 2 holds 207, 208 and 209.
            int first = 201 + 3 * type;
            assertEquals(Arrays.asList("" + first, "" + (first + 1), "" + (first + 2)), brandIds(grid));
        }

        tabs.getTabAt(2).select();
        // The idle lets the pager settle on the selected page before its cells are read.
        idle(100);
        // Child 1 is the second brand of page 2, id 208.
        View brand = page(add, 2).getChildAt(1);
        View check = brand.findViewById(R.id.iv_check);
        assertEquals(View.GONE, check.getVisibility());
        // Each tap on the picture flips the check mark, so two taps bring it back to GONE.
        brand.findViewById(R.id.iv_pic).performClick();
        assertEquals(View.VISIBLE, check.getVisibility());
        brand.findViewById(R.id.iv_pic).performClick();
        assertEquals(View.GONE, check.getVisibility());

        click(add, R.id.tv_search);
        follow(add, AddFactorySearchActivity.class);
    }

    @Test
    public void addFactorySearchListsMatchesClearEmptiesAndAnEmptyBoxSendsNothing() {
        AddFactorySearchActivity search = start(AddFactorySearchActivity.class, null);
        assertTranslucentStatus(search);
        RecyclerView grid = search.findViewById(R.id.rcList);
        View clear = search.findViewById(R.id.ll_clear_parent);
        click(search, R.id.tv_search);
        // An empty box sends no call and leaves the clear control hidden.
        assertTrue(sent.isEmpty());
        assertEquals(View.GONE, clear.getVisibility());

        type(search, R.id.edt_search, "diban");
        // Typing any text shows the clear control.
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(search, R.id.tv_search);
        // The Latin spelling "diban" and the single character "瓷" each match one brand, 203 and
        // 201.
        waitFor(() -> brandIds(grid).equals(Arrays.asList("203")));
        type(search, R.id.edt_search, "瓷");
        click(search, R.id.tv_search);
        waitFor(() -> brandIds(grid).equals(Arrays.asList("201")));

        // Clearing empties both the box and the grid and hides the clear control again.
        click(search, R.id.iv_clear_search);
        assertEquals("", text(search, R.id.edt_search));
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, clear.getVisibility());
        // A box of spaces only counts as empty, and the screen answers with a toast rather than a
        // search.
        type(search, R.id.edt_search, "  ");
        click(search, R.id.tv_search);
        waitFor(() -> "请输入搜索内容".equals(lastToast()));
    }

    @Test
    public void factoryDynamicsHoldsTheAddTileWhichEditModeHidesUntilDoneOrBack() {
        HomeActivity home = start(HomeActivity.class, null);
        FactoryDynamicsFragment dynamics = host(home, new FactoryDynamicsFragment());
        XRecyclerView list = dynamics.getView().findViewById(R.id.rcList);
        TextView edit = dynamics.getView().findViewById(R.id.tv_right);
        assertEquals("厂家动态", text(dynamics.getView(), R.id.tv_title));
        // Outside edit mode the list holds only the add tile.
        assertEquals(1, cells(list));
        cell(list, 0).findViewById(R.id.iv_add).performClick();
        follow(home, AddFactoryActivity.class);

        // The fragment's onBackPressed returns false here, leaving the back press to the activity.
        assertFalse("back is not its own outside edit mode", dynamics.onBackPressed());
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        assertEquals(0, cells(list));
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(1, cells(list));
        edit.performClick();
        // In edit mode back is consumed: it returns true, leaves edit mode and restores the add
        // tile, like a second tap on the edit button.
        assertTrue(dynamics.onBackPressed());
        assertEquals("编辑", edit.getText().toString());
        assertEquals(1, cells(list));
    }

    @Test
    public void weiboCallbackScreenIsRegisteredAndClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WBShareActivity.class);
        // A non-null resolve shows the activity is declared in the manifest.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        assertTrue(start(WBShareActivity.class, intent).isFinishing());
    }

    /** Shows the fragment over the host's own screen. */
    private static <T extends Fragment> T host(HomeActivity home, T fragment) {
        // commitNow adds the fragment at once, and the idle lets its views load and lay out before
        // they are read.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(100);
        return fragment;
    }

    /** The window draws under the status bar, which its title bar is padded for. */
    private static void assertTranslucentStatus(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_TRANSLUCENT_STATUS is a single bit of the window flags, tested with a mask.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }

    /**
     * Counts the list's own cells: the adapter's count less the refresh header and the footer.
     */
    private static int cells(RecyclerView list) {
        return list.getAdapter().getItemCount() - 2;
    }

    /** The list's own cell at the index (-1: its refresh header), laid out. */
    private static View cell(RecyclerView list, int index) {
        idle(100);
        // Adapter positions are shifted by one for the refresh header, so index 0 is position 1
        // and -1 is position 0; the idle lets the holders lay out first.
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    /** Taps each brand's picture and reads the id and name it opens the brand's products with. */
    private static List<String> openedBrands(Activity host, RecyclerView list) {
        List<String> brands = new ArrayList<>();
        // The last cell is the add tile, which opens no brand, so the loop stops one short.
        for (int i = 0; i < cells(list) - 1; i++) {
            cell(list, i).findViewById(R.id.iv_pic).performClick();
            Intent intent = shadowOf(host).peekNextStartedActivity();
            assertEquals(CatalogueListActivity.class.getName(), opened(host));
            brands.add(intent.getStringExtra("brand_id") + " " + intent.getStringExtra("brand_name"));
        }
        return brands;
    }

    /** Whether Glide has put the picture in place of its placeholder. */
    private static boolean loaded(ImageView picture) {
        // The picture counts as loaded when it has a drawable not made from the account_bitmap
        // placeholder resource.
        return picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.account_bitmap;
    }

    @SuppressWarnings("unchecked")
    private static List<String> brandIds(RecyclerView grid) {
        List<String> ids = new ArrayList<>();
        // The adapter is taken as a BaseListAdapter of MyBrandData, and its data list supplies the
        // ids in list order.
        for (MyBrandData brand : ((BaseListAdapter<MyBrandData>) grid.getAdapter()).getDataList()) {
            ids.add(brand.brandid);
        }
        return ids;
    }

    private static RecyclerView page(AddFactoryActivity add, int index) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id, a colon
        // and the item id, which by default is the position; the page fragment's view is the grid
        // itself.
        return (RecyclerView) add.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + index).getView();
    }
}
