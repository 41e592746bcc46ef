/*
 * Shows the user's brand catalogue as a two-column grid loaded from the server, and lets the user
 * switch an edit mode, delete entries, open the add-factory screen or share an entry. onCreateView
 * wires up the title bar, a closable hint banner and the XRecyclerView, then calls getMyBrandList
 * once. A pull refresh calls getMyBrandList again with refresh set, so the refresh header gets
 * closed. The adapter's isEditMode flag is shared state: onClick flips it, and while it is on,
 * pull refresh and load-more are off. Adapter item actions come back through MAdapterCallBack,
 * which works on the adapter's data list by position.
 */
package com.garvelix.youqubao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.CatalogueFragmentAdapter;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.ui.AddFactoryActivity;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.garvelix.youqubao.view.SharePopupWindow;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 目录界面
 */
public class CatalogueFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Title-bar right button; its text and selected state follow the adapter's edit mode.
     */
    private TextView tvRight;
    /**
     * Hint banner that the close icon fades out and then hides.
     */
    private View mHint;
    private XRecyclerView rcList;
    private CatalogueFragmentAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_catalogue, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.my_catalogue));

        tvRight = (TextView) view.findViewById(R.id.tv_right);
        tvRight.setOnClickListener(this);
        tvRight.setText(getString(R.string.edit));

        mHint = view.findViewById(R.id.rl_hint_parent);
        view.findViewById(R.id.iv_close_hint).setOnClickListener(this);

        rcList = (XRecyclerView) view.findViewById(R.id.rcList);
        // The adapter gets the list view and the callback; delete, share and add requests come
        // back through MAdapterCallBack, with an adapter position for delete and share.
        mAdapter = new CatalogueFragmentAdapter(getActivity(), rcList, new MAdapterCallBack());
        rcList.setAdapter(mAdapter);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        rcList.setLayoutManager(manager);

        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                getMyBrandList(true);
            }

            @Override
            public void onLoadMore() {
                // Load more does no paging here: it only closes the footer after 2000 ms, so no
                // items are ever appended.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        rcList.loadMoreComplete();
                    }
                }, 2000);
            }
        });

        // The first load passes false because no pull-refresh header is showing that would need
        // closing.
        getMyBrandList(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_hint:
                // Fades from fully opaque to transparent over 300 ms. The banner is set GONE only
                // in onAnimationEnd, so it keeps its space until the fade finishes.
                if (v.getVisibility() == View.VISIBLE) {
                    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                    anim.setDuration(300);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mHint.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mHint.startAnimation(anim);
                }
                break;
            case R.id.tv_right:
                // Leaving edit mode turns load-more and pull refresh back on. Entering it turns
                // both off with setNoMore(true) and setPullRefreshEnabled(false), so a reload
                // cannot replace the list while items are being edited. notifyDataSetChanged
                // rebinds every item so each one picks up the new mode.
                if (mAdapter.isEditMode) {
                    mAdapter.isEditMode = false;
                    rcList.setNoMore(false);
                    rcList.setPullRefreshEnabled(true);
                    mAdapter.notifyDataSetChanged();
                    tvRight.setText(getString(R.string.edit));
                    v.setSelected(false);
                } else {
                    mAdapter.isEditMode = true;
                    rcList.setNoMore(true);
                    rcList.setPullRefreshEnabled(false);
                    mAdapter.notifyDataSetChanged();
                    tvRight.setText(getString(R.string.complete));
                    v.setSelected(true);
                }
                break;
        }
    }

    /**
     * Handles the adapter's item actions; each position-based action checks pos against the
     * current list size before using it.
     */
    private class MAdapterCallBack implements CatalogueFragmentAdapter.AdapterCallBack {

        @Override
        public void add() {
            // Opens the add-factory screen without waiting for a result, and does not reload the
            // catalogue.
            Intent intent = new Intent(getActivity(), AddFactoryActivity.class);
            startActivity(intent);
        }

        @Override
        public void delete(final int pos) {
            // Confirms the delete in a centred popup; left() is the confirm action and right()
            // (cancel) does nothing.
            final ConfirmPopupWindow popupWindow = new ConfirmPopupWindow(getActivity(), "确定删除此厂家?",
                    getString(R.string.confirm_delete), getString(R.string.cancel));
            popupWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
                @Override
                public void left() {
                    // The bounds check guards against a list that shrank while the popup was open.
                    // The removal is local only, and no server request is made here.
                    if (pos < mAdapter.getDataList().size()) {
                        mAdapter.getDataList().remove(pos);
                        mAdapter.notifyItemRemoved(pos);
                        // Rebinds the items after the removed one so their positions shift down.
                        // For example, deleting pos 1 from 5 items leaves 4, and the range becomes
                        // (1, 3).
                        mAdapter.notifyItemRangeChanged(pos, mAdapter.getDataList().size() - pos);
                    }
                    // The toast shows even when pos was out of range and nothing was removed.
                    ToastSet.showText(getActivity(), "删除");
                }

                @Override
                public void right() {

                }
            });
            // Anchors the popup to the activity's content root, centred with no offset.
            popupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content),
                    Gravity.CENTER, 0, 0);
        }

        @Override
        public void send(final int pos) {
            final SharePopupWindow popupWindow = new SharePopupWindow(getActivity());
            popupWindow.setHideType(SharePopupWindow.MAILBOX);
            popupWindow.setPopupWindowListener(new SharePopupWindow.PopupWindowListener() {
                @Override
                public void share(int type) {
                    // Reads the item only after the bounds check, because the list may have
                    // changed since the popup opened.
                    if (pos < mAdapter.getDataList().size()) {
                        MyBrandData itemData = mAdapter.getDataList().get(pos);

                        // Any other share type falls back to WEIXIN.
                        SHARE_MEDIA share = SHARE_MEDIA.WEIXIN;
                        // Maps the popup's share constant to a Umeng platform. For example,
                        // SharePopupWindow.QQ maps to SHARE_MEDIA.QQ and MAILBOX maps to
                        // SHARE_MEDIA.EMAIL.
                        if (type == SharePopupWindow.WEI_XIN) {
                            share = SHARE_MEDIA.WEIXIN;
                        } else if (type == SharePopupWindow.WEIXIN_CIRCLE) {
                            share = SHARE_MEDIA.WEIXIN_CIRCLE;
                        } else if (type == SharePopupWindow.SINA) {
                            share = SHARE_MEDIA.SINA;
                        } else if (type == SharePopupWindow.QQ) {
                            share = SHARE_MEDIA.QQ;
                        } else if (type == SharePopupWindow.MAILBOX) {
                            share = SHARE_MEDIA.EMAIL;
                        }
                        // Passes the popup, the item's name, a null fourth argument, the thumbnail
                        // and the intro URL, along with the chosen platform.
                        Util.shareTo(getActivity(), popupWindow, itemData.name, null,
                                itemData.thumbnail, itemData.intro_url, share);
                    }
                }
            });
            popupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content),
                    Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 获取我的目录列表
     */
    private void getMyBrandList(final boolean refresh) {
        // Sends the stored user token. The refresh flag only decides whether the pull-refresh
        // header must be closed.
        Http.getInstance().getMyBrandList(SharedPreferencesManage.getInstance(getActivity()).getUserToken(),
                new Callback<BaseRes1<MyBrandData>>() {
                    @Override
                    public void onResponse(Call<BaseRes1<MyBrandData>> call, Response<BaseRes1<MyBrandData>> response) {
                        // The header is closed before the body is checked, so it closes on any
                        // HTTP response, including error codes.
                        if (refresh) {
                            rcList.refreshComplete();
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            BaseRes1<MyBrandData> res = response.body();
                            // Code 0 replaces the whole list. The list is cleared first, so a null
                            // or empty data field leaves an empty grid.
                            if (res.code == 0) {
                                mAdapter.getDataList().clear();
                                ArrayList<MyBrandData> datalist = res.data;
                                if (datalist != null && datalist.size() > 0) {
                                    mAdapter.getDataList().addAll(datalist);
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // Code 250 calls loginLose on the host, which must be a
                                // BaseActivity1 or the cast throws ClassCastException. Any other
                                // code shows the server's msg. An unsuccessful response or a null
                                // body leaves the list as it was, with no message.
                                if (res.code == 250) {
                                    ((BaseActivity1) getActivity()).loginLose();
                                } else {
                                    ToastSet.showText(getActivity(), res.msg);
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRes1<MyBrandData>> call, Throwable t) {
                        if (refresh) {
                            rcList.refreshComplete();
                        }
                        // Lets Util.isNetAvailable react to the failed call; its return value is
                        // not used.
                        Util.isNetAvailable(getActivity());
                    }
                });
    }
}
