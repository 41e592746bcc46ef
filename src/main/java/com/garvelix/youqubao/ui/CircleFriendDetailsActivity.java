/*
 * Shows the posts of one circle type. Its name, intro, icon and background come from a serialized
 * CircleFriendTypeData extra, with an empty object used when the extra is missing. The header
 * swaps the back icon and shows or hides the small title as the app bar expands and collapses.
 * Posts are paged through the list's loading listener: refresh asks for page 0 and replaces the
 * list, while load-more asks for the next page and appends. Share results reach UMShareAPI through
 * onActivityResult, and the share dialog held on Config is set in onCreate and cleared in
 * onDestroy.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.CircleFriendDetailsAdapter;
import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.LoadDialog;
import com.jcodecraeer.xrecyclerview.AppBarStateChangeListener;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CircleFriendDetailsActivity extends BaseActivity1 implements View.OnClickListener {

    /**
     * Intent extra key under which the CircleFriendTypeData is read.
     */
    public static final String CIRCLE_FRIEND_DETAILS = "Circle_Friend_Details_Data";
    private AppBarLayout mAppBar;
    private XRecyclerView rcList;
    private ImageView ivBack;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvDesc;
    private ImageView ivHead;
    private ImageView ivTopBg;

    /**
     * Index of the last page loaded; load-more requests mPageNum + 1, and this counter moves only
     * when that page returns items.
     */
    private int mPageNum = 0;
    private CircleFriendDetailsAdapter mAdapter;
    private CircleFriendTypeData mTypeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circle_friend_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");

        mTypeData = (CircleFriendTypeData) getIntent().getSerializableExtra(CIRCLE_FRIEND_DETAILS);
        if (mTypeData == null) {
            // With an empty object in place, initView can read its fields without a null check.
            mTypeData =new CircleFriendTypeData();
        }

        // The share dialog is stored on Config through the class and keeps a reference to this
        // activity until something else replaces it or this screen is destroyed.
        Config.dialog = new LoadDialog(this, getString(R.string.on_share));

        initView();
    }


    private void initView() {
        tvTitle1 = (TextView) findViewById(R.id.tv_title1);
        tvTitle2 = (TextView) findViewById(R.id.tv_title2);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivHead = (ImageView) findViewById(R.id.iv_head);
        ivTopBg = (ImageView) findViewById(R.id.iv_top_bg);

        ivBack.setOnClickListener(this);

        tvTitle1.setText(mTypeData.name);
        tvTitle2.setText(mTypeData.name);
        tvDesc.setText(mTypeData.detail_intro);
        ImageLoaderUtil.loadBitmap(this, mTypeData.detail_icon, ivHead);
        ImageLoaderUtil.loadBitmap(this, mTypeData.detail_background, ivTopBg, ImageLoaderUtil.NO_ACCOUNT);

        mAppBar = (AppBarLayout) findViewById(R.id.appbar);
        mAppBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                // Expanded shows the back drawable with no small title; collapsed swaps in
                // back_left and shows tvTitle1; any state in between hides that title and keeps
                // the current icon.
                if (state == State.EXPANDED) {
                    ivBack.setImageResource(R.drawable.back);
                    tvTitle1.setVisibility(View.GONE);
                } else if (state == State.COLLAPSED) {
                    ivBack.setImageResource(R.drawable.back_left);
                    tvTitle1.setVisibility(View.VISIBLE);
                } else {
                    tvTitle1.setVisibility(View.GONE);
                }
            }
        });

        rcList = (XRecyclerView) findViewById(R.id.rcList);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rcList.setLayoutManager(llm);
        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always requests page 0, whatever mPageNum holds.
                getCircleFriendDetailsList(0, mTypeData.circletypeid, true);
            }

            @Override
            public void onLoadMore() {
                getCircleFriendDetailsList(mPageNum + 1, mTypeData.circletypeid, false);
            }
        });

        mAdapter = new CircleFriendDetailsAdapter(this);
        rcList.setAdapter(mAdapter);
        // No request is sent from initView itself; every page load in this class goes through the
        // loading listener above.
        rcList.displayRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to UMShareAPI after the normal handling.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is set to null after super.onDestroy, which drops whatever dialog Config holds at
        // that point.
        Config.dialog = null;
    }

    private void getCircleFriendDetailsList(final int pageNum, String id, final boolean refresh) {
        String token = SharedPreferencesManage.getInstance(this).getUserToken();
        Http.getInstance().getCircleFriendDetailsList(token, pageNum, id,
                new Callback<BaseRes1<CircleFriendListData>>() {
                    @Override
                    public void onResponse(Call<BaseRes1<CircleFriendListData>> call,
                                           Response<BaseRes1<CircleFriendListData>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            BaseRes1<CircleFriendListData> res = response.body();
                            if (res.code == 0) {
                                // A successful refresh empties the list and resets the counter to
                                // 0, matching the page it asked for.
                                if (refresh) {
                                    mAdapter.getDataList().clear();
                                    mPageNum = 0;
                                }
                                ArrayList<CircleFriendListData> datalist = res.data;
                                if (datalist != null && datalist.size() > 0) {
                                    mAdapter.getDataList().addAll(datalist);
                                    // Example: with mPageNum at 2, load-more asks for page 3. If
                                    // page 3 returns items the counter becomes 3; if it is empty
                                    // the counter stays 2, so the next load-more asks for page 3
                                    // again.
                                    if (!refresh) {
                                        mPageNum++;
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if (res.code == 200) {
                                ToastSet.showText(CircleFriendDetailsActivity.this, "暂时没有数据");
                            } else if (res.code == 250) {
                                loginLose();
                            } else {
                                ToastSet.showText(CircleFriendDetailsActivity.this, res.msg);
                            }
                        }
                        // The indicator that started the call is stopped for every response,
                        // including HTTP errors and bodies with error codes.
                        if (refresh) {
                            rcList.refreshComplete();
                        } else {
                            rcList.loadMoreComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRes1<CircleFriendListData>> call, Throwable t) {
                        // A failed page leaves mPageNum unchanged, so the same page is asked for
                        // on the next load-more.
                        if (refresh) {
                            rcList.refreshComplete();
                        } else {
                            rcList.loadMoreComplete();
                        }
                        Util.isNetAvailable(CircleFriendDetailsActivity.this);
                    }
                });
    }
}
