/*
 * Shows circle-friend categories in a six-tile header above a paged list of recommended circle
 * friends. Only the loading listener asks for data. While no categories are held, a refresh
 * requests them and also requests recommendation page 0 after 500 ms, without waiting for the
 * category reply. Categories in mTypeList feed the header tiles and the adapter's onClickType
 * lookup, and are handed to the search screen through a static field. mPageNum holds the last page
 * loaded: a successful refresh resets it to 0, and each non-empty load-more adds one.
 */
package com.garvelix.youqubao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.CircleFriendsAdapter;
import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.ui.CircleFriendDetailsActivity;
import com.garvelix.youqubao.ui.CircleFriendsSearchActivity;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 圈友界面
 */
public class CircleFriendsFragment extends BaseFragment implements View.OnClickListener {

    private XRecyclerView rcList;
    private CircleFriendsAdapter mAdapter;
    private RelativeLayout mSearchParent;
    /**
     * Category data from the server; it is replaced only by a successful, non-empty category
     * response.
     */
    private ArrayList<CircleFriendTypeData> mTypeList = new ArrayList<>();
    /**
     * Header tiles in layout order; tile i shows and opens category i.
     */
    private ArrayList<LinearLayout> mTypeView = new ArrayList<>();
    /**
     * Last recommendation page merged into the adapter; load-more asks for mPageNum + 1.
     */
    private int mPageNum = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_friends, null);

        mSearchParent = (RelativeLayout) view.findViewById(R.id.rl_search_parent);
        mSearchParent.setOnClickListener(this);

        rcList = (XRecyclerView) view.findViewById(R.id.rcList);
        // Opens details for every category whose id equals typeId, so duplicate ids open more than
        // one screen. A null typeId or a null category id is skipped.
        mAdapter = new CircleFriendsAdapter(getActivity(), new CircleFriendsAdapter.AdapterCallBack() {
            @Override
            public void onClickType(String typeId) {
                if (typeId != null) {
                    for (int i = 0; i < mTypeList.size(); i ++) {
                        if (mTypeList.get(i).circletypeid != null && typeId.equals(mTypeList.get(i).circletypeid)) {
                            goDetails(mTypeList.get(i));
                        }
                    }
                }
            }
        });
        rcList.setAdapter(mAdapter);
        rcList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Once categories are held, a refresh reloads only the recommendations.
                if (mTypeList.size() > 0) {
                    getCircleFriendRecommend(0, true);
                } else {
                    getCircleFriendType();
                    // Waits 500 ms, then loads page 0 whether or not the category request has
                    // returned. The activity check skips the request if the screen is already
                    // gone.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getCircleFriendRecommend(0, true);
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public void onLoadMore() {
                // Requests the page after the last one merged. For example, after a refresh
                // mPageNum is 0, so page 1 is requested. A non-empty page 1 makes it 1 and the
                // next request is page 2. An empty page leaves it unchanged, so the same page is
                // requested again.
                getCircleFriendRecommend(mPageNum + 1, false);
            }
        });

        // No other call here starts a load, so the first data request depends on the refresh
        // started here.
        rcList.displayRefresh();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_search_parent:
                // Hands the same list object to the search screen through a static field before
                // the screen starts, so the search screen sees whatever categories are held at
                // that moment.
                CircleFriendsSearchActivity.TypeList = mTypeList;
                Intent intent = new Intent(getActivity(), CircleFriendsSearchActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                break;
        }
    }

    private void goDetails(CircleFriendTypeData data) {
        Intent intent = new Intent(getActivity(), CircleFriendDetailsActivity.class);
        // Sends the whole category object to the details screen as an intent extra.
        intent.putExtra(CircleFriendDetailsActivity.CIRCLE_FRIEND_DETAILS, data);
        getActivity().startActivity(intent);
    }

    private void initHeadView() {
        // Inflated against rcList with attachToRoot false, so its layout params fit the list
        // before addHeaderView adds it.
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_circle_friends_head, rcList, false);

        // The order of these six lookups sets the tile index. ll_1_1 through ll_2_3 become indices
        // 0 to 5, matched against mTypeList.
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_1_1));
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_1_2));
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_1_3));
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_2_1));
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_2_2));
        mTypeView.add((LinearLayout) headView.findViewById(R.id.ll_2_3));

        rcList.addHeaderView(headView);

        for (int i = 0; i < mTypeView.size(); i++) {
            final int index = i;
            mTypeView.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tiles past the number of categories do nothing. For example, with 4
                    // categories, tiles 4 and 5 are inert.
                    if (index < mTypeList.size()) {
                        goDetails(mTypeList.get(index));
                    }
                }
            });
        }

        // Fills as many tiles as there are both categories and tiles. Each tile must have an
        // ImageView as child 0 and a TextView as child 1.
        for (int i = 0; i < mTypeList.size() && i < mTypeView.size();i ++) {
            ImageLoaderUtil.loadBitmap(getActivity(), mTypeList.get(i).thumbnail, (ImageView) mTypeView.get(i).getChildAt(0));
            ((TextView) mTypeView.get(i).getChildAt(1)).setText(mTypeList.get(i).name);
        }
    }

    /**
     * 获取圈友分类列表信息
     */
    private void getCircleFriendType() {
        // Sent without a user token. Failures and non-zero codes are ignored, and the header is
        // built only from non-empty data.
        Http.getInstance().getCircleFriendType(new Callback<BaseRes1<CircleFriendTypeData>>() {
            @Override
            public void onResponse(Call<BaseRes1<CircleFriendTypeData>> call, Response<BaseRes1<CircleFriendTypeData>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes1<CircleFriendTypeData> res = response.body();
                    if (res.code == 0) {
                        ArrayList<CircleFriendTypeData> datalist = res.data;
                        if (datalist != null && datalist.size() > 0) {
                            mTypeList.clear();
                            mTypeList.addAll(datalist);
                            initHeadView();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseRes1<CircleFriendTypeData>> call, Throwable t) {

            }
        });
    }

    /**
     * 圈友推荐
     *
     * @param pageNum 页码
     */
    private void getCircleFriendRecommend(int pageNum, final boolean refresh) {
        // pageNum picks the page. refresh picks whether the list is replaced and which spinner is
        // closed.
        Http.getInstance().getCircleFriendRecommend(SharedPreferencesManage.getInstance(getActivity()).getUserToken(),
                pageNum, new Callback<BaseRes1<CircleFriendListData>>() {
                    @Override
                    public void onResponse(Call<BaseRes1<CircleFriendListData>> call, Response<BaseRes1<CircleFriendListData>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            BaseRes1<CircleFriendListData> res = response.body();
                            if (res.code == 0) {
                                // A refresh clears the list and resets the page counter before
                                // page 0 is appended.
                                if (refresh) {
                                    mAdapter.getDataList().clear();
                                    mPageNum = 0;
                                }
                                ArrayList<CircleFriendListData> datalist = res.data;
                                if (datalist != null && datalist.size() > 0) {
                                    mAdapter.getDataList().addAll(datalist);
                                    // Only a non-empty load-more advances the counter; a refresh
                                    // keeps it at 0.
                                    if (!refresh) {
                                        mPageNum++;
                                    }
                                }
                                // The adapter update is posted as a separate message on the
                                // current thread's looper rather than run inline.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else if (res.code == 200) {
                                // Code 200 only shows a no-data toast and leaves the list as it
                                // was.
                                ToastSet.showText(getActivity(), "暂时没有数据");
                            } else {
                                // Code 250 needs the host to be a BaseActivity1 for loginLose; any
                                // other code shows the server's msg.
                                if (res.code == 250) {
                                    ((BaseActivity1) getActivity()).loginLose();
                                } else {
                                    ToastSet.showText(getActivity(), res.msg);
                                }
                            }
                        }
                        // Closes the spinner that matches the request type after any HTTP
                        // response, whether or not the body was used.
                        if (refresh) {
                            rcList.refreshComplete();
                        } else {
                            rcList.loadMoreComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRes1<CircleFriendListData>> call, Throwable t) {
                        if (refresh) {
                            rcList.refreshComplete();
                        } else {
                            rcList.loadMoreComplete();
                        }
                        // Lets Util.isNetAvailable react to the failed call; its result is not
                        // used.
                        Util.isNetAvailable(getActivity());
                    }
                });
    }
}
