/*
 * Searches circle-friend entries by keyword and shows them in a list that loads more pages when
 * scrolled to the end. Typing shows the clear and search controls again, and through showSearch
 * and clearRequestAndData it drops earlier results and pending requests. The send key or the
 * search button calls search, which starts a page-0 request through getCircleFriendSearch. That
 * method shares refreshCall, loadMoreCall, mKeyword and mPageNum with its callback. This lets a
 * cleared screen cancel both requests, and a repeated search for the same keyword is ignored while
 * one is running. Tapping a type in a result row opens the matching TypeList entry in the details
 * screen.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.CircleFriendsAdapter;
import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.LoadDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CircleFriendsSearchActivity extends BaseActivity1 implements View.OnClickListener {
    private EditText edtSearch;
    private View mClearOrSearchParent;
    private ImageView ivClearSearch, ivSearchIcon;
    private TextView tvSearch, tvNoResult;
    private XRecyclerView rcList;
    private CircleFriendsAdapter mAdapter;
    /**
     * Keyword of the page-0 search still in flight, or null when none is running. It is set before
     * the request and reset in both callbacks, so sending the same keyword again does nothing
     * while that request runs.
     */
    private String mKeyword;
    /**
     * Last page that returned rows. A search resets it to 0 and only a non-empty load-more reply
     * raises it, so after an empty reply the next scroll asks for the same page again.
     */
    private int mPageNum = 0;
    private View loadProgress;
    /**
     * The current page-0 and load-more requests, kept so clearRequestAndData can cancel them; each
     * callback nulls its own field when a response arrives.
     */
    private Call refreshCall, loadMoreCall;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_friends_search);
        // The share SDK's progress dialog for this screen; onDestroy releases it.
        Config.dialog = new LoadDialog(this, getString(R.string.on_share));
        initView();
    }

    private void initView() {
        //返回
        findViewById(R.id.tv_back).setOnClickListener(this);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        mClearOrSearchParent = findViewById(R.id.ll_clear_or_search_parent);
        ivClearSearch = (ImageView) findViewById(R.id.iv_clear_search);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        ivSearchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        tvNoResult = (TextView) findViewById(R.id.tv_no_result);
        loadProgress = findViewById(R.id.load);

        ivClearSearch.setOnClickListener(this);
        tvSearch.setOnClickListener(this);

        edtSearch.requestFocus();
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including emptying the field, goes through showSearch, which drops
                // the shown results and cancels pending requests, so rows on screen always belong
                // to a search the user has sent.
                if (s.length() > 0) {
                    showSearch(true);
                } else {
                    showSearch(false);
                }

            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's send action and a hardware Enter. The event is null when
                // the editor action comes from the IME, hence the null check; returning true stops
                // further handling of the key.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });

        rcList = (XRecyclerView) findViewById(R.id.rcList);
        mAdapter = new CircleFriendsAdapter(this, new CircleFriendsAdapter.AdapterCallBack() {
            @Override
            public void onClickType(String id) {
                if (id != null) {
                    // Opens the details screen for every TypeList entry whose circletypeid equals
                    // the tapped id, so duplicate ids open more than one screen, and an empty list
                    // opens nothing.
                    for (int j = 0; j < TypeList.size(); j++) {
                        if (TypeList.get(j).circletypeid != null && id.equals(TypeList.get(j).circletypeid)) {
                            goDetails(TypeList.get(j));
                        }
                    }
                }
            }
        });
        rcList.setAdapter(mAdapter);
        //关闭刷新,只会上拉加载
        rcList.setPullRefreshEnabled(false);
        rcList.setLayoutManager(new LinearLayoutManager(this));
        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Load more reads the live field text, not mKeyword, and asks for the page after
                // the last one that returned rows.
                String search = edtSearch.getText().toString().trim();
                if (search.length() > 0) {
                    getCircleFriendSearch(search, mPageNum + 1, false);
                }
            }
        });

        // TypeList is static and is created here only when absent, so entries already in it
        // survive into a new instance of this screen.
        if (TypeList == null) {
            TypeList = new ArrayList<>();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the share SDK so the callbacks of a share started from this
        // screen can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests still pending are cancelled, and the share dialog is let go with this screen.
        clearRequestAndData();
        Config.dialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_search:
                showSearch(false);
                break;
            case R.id.tv_search:
                search();
                break;
            case R.id.tv_back:
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
                // Runs after finish() to empty the field and cancel pending requests as the screen
                // closes.
                showSearch(false);
                break;
        }
    }

    /**
     * Shared by all instances; each type tap searches it by circletypeid.
     */
    public static ArrayList<CircleFriendTypeData> TypeList;

    private void goDetails(CircleFriendTypeData data) {
        Intent intent = new Intent(this, CircleFriendDetailsActivity.class);
        intent.putExtra(CircleFriendDetailsActivity.CIRCLE_FRIEND_DETAILS, data);
        startActivity(intent);
    }

    private void clearRequestAndData() {
        // Resets the result area: it hides the no-result text, cancels started requests and
        // empties the adapter. mKeyword and mPageNum are left as they are, and the next search
        // sets them again.
        if (tvNoResult.getVisibility() == View.VISIBLE) {
            tvNoResult.setVisibility(View.GONE);
        }
        if (refreshCall != null && refreshCall.isExecuted()) {
            refreshCall.cancel();
            refreshCall = null;
        }
        if (loadMoreCall != null && loadMoreCall.isExecuted()) {
            loadMoreCall.cancel();
            loadMoreCall = null;
        }
        if (mAdapter.getDataList().size() > 0) {
            mAdapter.clear();
        }
    }

    /**
     * 搜索
     */
    private void search() {
        // The text is trimmed, so a field holding only spaces sends nothing. After the page-0
        // request starts, the keyboard is hidden and the field loses focus.
        if (edtSearch.getText().toString().trim().length() > 0) {
            String search = edtSearch.getText().toString().trim();
            if (search.length() > 0) {
                getCircleFriendSearch(search, 0, true);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                }
                edtSearch.clearFocus();
            }
        }
    }

    private void showSearch(boolean show) {
        // The progress view is hidden at once here rather than left to the cancelled call's
        // onFailure.
        clearRequestAndData();
        if (loadProgress.getVisibility() == View.VISIBLE) {
            loadProgress.setVisibility(View.GONE);
        }
        if (show) {
            mClearOrSearchParent.setVisibility(View.VISIBLE);
        } else {
            mClearOrSearchParent.setVisibility(View.INVISIBLE);
            // Setting the text to null fires afterTextChanged, which calls showSearch(false) again
            // with an empty field, so that nested call stops at this check.
            if (edtSearch.length() > 0) {
                edtSearch.setText(null);
            }
        }
    }

    /**
     * 获取圈友录列表
     */
    private void getCircleFriendSearch(String search, int pageNumber, final boolean refresh) {
        //刷新
        if (refresh) {
            // The same keyword as a page-0 search still running keeps that request instead of
            // starting another. Example: sending "abc" twice before the reply makes only one
            // request.
            if (mKeyword != null && mKeyword.equals(search)) {
                return;
            }
            // A new keyword clears old rows and cancels both stored calls before this request
            // starts.
            clearRequestAndData();
            mKeyword = search;
            loadProgress.setVisibility(View.VISIBLE);
        }
        // Captured for the callback, which compares it with mKeyword after a newer search may have
        // changed it.
        final String keyword = search;
        Call call = Http.getInstance().getCircleFriendSearch(search, pageNumber, new Callback<BaseRes1<CircleFriendListData>>() {
            @Override
            public void onResponse(Call<BaseRes1<CircleFriendListData>> call, Response<BaseRes1<CircleFriendListData>> response) {
                // Request state is reset before the body is checked, so an HTTP error or an empty
                // body still ends the spinner or the load-more footer, with no message shown.
                if (refresh) {
                    mKeyword = null;
                    refreshCall = null;
                    loadProgress.setVisibility(View.GONE);
                } else {
                    loadMoreCall = null;
                    rcList.loadMoreComplete();
                }
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes1<CircleFriendListData> res = response.body();
                    if (res.code == 0) {
                        if (refresh) {
                            // A page-0 reply rebuilds the list and sets mPageNum to 0. Its rows
                            // are appended without raising the counter, so the first load-more
                            // asks for page 1.
                            mAdapter.getDataList().clear();
                            mPageNum = 0;
                        }
                        ArrayList<CircleFriendListData> datalist = res.data;
                        if (datalist != null && datalist.size() > 0) {
                            mAdapter.getDataList().addAll(datalist);
                            if (!refresh) {
                                ++mPageNum;
                            }
                        } else {
                            if (refresh) {
                                String headStr = "很抱歉，没有找到\"";
                                String showStr = headStr + keyword + "\"相关信息";
                                SpannableString styledText = new SpannableString(showStr);
                                // The span covers exactly the keyword. The prefix is 9 characters,
                                // so for keyword "abc" start is 9 and end is 12, and only those
                                // three letters turn red.
                                int start = headStr.length();
                                int end = start + keyword.length();
                                styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(CircleFriendsSearchActivity.this, android.R.color.holo_red_light)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tvNoResult.setText(styledText, TextView.BufferType.SPANNABLE);
                                tvNoResult.setVisibility(View.VISIBLE);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } else if (res.code == 200) {
                        ToastSet.showText(CircleFriendsSearchActivity.this, "暂时没有数据");
                    } else if (res.code == 250) {
                        loginLose();
                    } else {
                        ToastSet.showText(CircleFriendsSearchActivity.this, res.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseRes1<CircleFriendListData>> call, Throwable t) {
                // Cancelled calls come here too. They skip the network check but still reset the
                // progress view or the load-more footer, unless a newer search has taken over.
                if (!call.isCanceled()) {
                    Util.isNetAvailable(CircleFriendsSearchActivity.this);
                }
                if (refresh) {
                    if (keyword.equals(mKeyword)) {
                        loadProgress.setVisibility(View.GONE);
                        mKeyword = null;
                    }
                } else {
                    rcList.loadMoreComplete();
                }
            }
        });
        // Stored so clearRequestAndData can cancel it. A new load-more overwrites loadMoreCall
        // without cancelling the earlier one.
        if (refresh) {
            refreshCall = call;
        } else {
            loadMoreCall = call;
        }
    }
}
