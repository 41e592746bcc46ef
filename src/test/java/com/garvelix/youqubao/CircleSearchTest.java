/*
 * Drives the circle search screen through its UI: opening it from the home feed, typing a keyword,
 * paging the results in the XRecyclerView, tapping a post's type, and the no-result, edit and
 * clear paths. The expected counts rest on the test server's sixteen posts. Each adapter count
 * also includes the list's refresh header and load-more footer. The second test reads the private
 * refreshCall by name to check that clearing cancels a search still in flight.
 */
package com.garvelix.youqubao;

import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.ui.CircleFriendDetailsActivity;
import com.garvelix.youqubao.ui.CircleFriendsSearchActivity;
import com.garvelix.youqubao.ui.HomeActivity;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;

import retrofit2.Call;

import static com.garvelix.youqubao.CircleJobsTest.field;
import static com.garvelix.youqubao.CircleJobsTest.loadMore;
import static com.garvelix.youqubao.CircleJobsTest.row;
import static com.garvelix.youqubao.CircleJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Circle search: keyword pages, a type tap, no match, clearing. */
public class CircleSearchTest extends AppTestBase {

    @Test
    public void searchFromTheFeedLoadsPagesAndOpensAType() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        XRecyclerView feed = (XRecyclerView) home.findViewById(R.id.rcList);
        waitFor(() -> feed.getAdapter().getItemCount() > 3); // types and posts are in
        home.findViewById(R.id.rl_search_parent).performClick();
        CircleFriendsSearchActivity search = follow(home, CircleFriendsSearchActivity.class);
        // The search screen's static TypeList is expected to hold the six circle types by the time
        // it opens.
        assertEquals(6, CircleFriendsSearchActivity.TypeList.size());
        View controls = search.findViewById(R.id.ll_clear_or_search_parent);
        // The clear and search controls stay hidden while the box is empty, and the first edit
        // shows them.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        ((EditText) search.findViewById(R.id.edt_search)).setText("，"); // in 12 of the 16 posts
        assertEquals(View.VISIBLE, controls.getVisibility());
        search.findViewById(R.id.tv_search).performClick();
        XRecyclerView list = (XRecyclerView) search.findViewById(R.id.rcList);
        // Page 0 shows ten of the twelve matches; the two extra counts are the refresh header and
        // the load-more footer.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 10 + 1);
        loadMore(list);
        assertEquals("page 1 adds the last two", 1 + 12 + 1, list.getAdapter().getItemCount());

        // Position 1 is the first post, because the header takes position 0.
        View first = row(list, 1);
        first.findViewById(R.id.tv_type).performClick();
        // Robolectric queues the details screen's intent instead of starting it. Its extra carries
        // the type, whose name must match the label that was tapped.
        CircleFriendTypeData type = (CircleFriendTypeData) shadowOf(search).getNextStartedActivity()
                .getSerializableExtra(CircleFriendDetailsActivity.CIRCLE_FRIEND_DETAILS);
        assertEquals(text(first, R.id.tv_type), type.name);
    }

    @Test
    public void searchWithoutMatchShowsTheKeywordInRedAndClearingCancels() throws Exception {
        CircleFriendsSearchActivity search = start(CircleFriendsSearchActivity.class, null);
        EditText edit = (EditText) search.findViewById(R.id.edt_search);
        View progress = search.findViewById(R.id.load);
        TextView noResult = (TextView) search.findViewById(R.id.tv_no_result);
        edit.setText("zzz");
        // The keyboard's send action starts the same search as the button, and the progress view
        // shows at once, before any reply arrives.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        // The nine characters before the opening quote take indexes 0 to 8, so "zzz" sits at 9, 10
        // and 11, which the span checked below must cover.
        assertEquals("很抱歉，没有找到\"zzz\"相关信息", noResult.getText().toString());
        Spanned shown = (Spanned) noResult.getText();
        ForegroundColorSpan[] red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(9, shown.getSpanStart(red[0]));
        // The end index 12 is exclusive, so both quotes stay out of the red span.
        assertEquals(12, shown.getSpanEnd(red[0]));
        assertEquals(ContextCompat.getColor(search, android.R.color.holo_red_light), red[0].getForegroundColor());

        edit.setText("。"); // in every post
        // Any edit hides the old no-result text before a new search runs.
        assertEquals("an edit hides the old answer", View.GONE, noResult.getVisibility());
        search.findViewById(R.id.tv_search).performClick();
        XRecyclerView list = (XRecyclerView) search.findViewById(R.id.rcList);
        // Every post matches, but only page 0 is loaded: 1 header + 10 posts + 1 footer = 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        search.findViewById(R.id.iv_clear_search).performClick();
        // Only the header and footer rows remain.
        assertEquals("clearing empties the list", 2, list.getAdapter().getItemCount());
        assertEquals(0, edit.length());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.ll_clear_or_search_parent).getVisibility());

        edit.setText("。");
        // There is no wait after this tap, so the call stored in refreshCall is still pending when
        // clear is tapped.
        search.findViewById(R.id.tv_search).performClick();
        Call<?> pending = (Call<?>) field(search, "refreshCall");
        search.findViewById(R.id.iv_clear_search).performClick();
        assertTrue("clearing cancels the call in flight", pending.isCanceled());
        // Cancelling the search also hides the progress view.
        assertEquals(View.GONE, progress.getVisibility());
    }
}
