/*
 * Shows factory dynamics as a three-column grid with an edit toggle, an add action and a confirmed
 * delete. No data is requested here, and the refresh and load-more handlers are empty. The
 * adapter's isEditMode flag and the title button's selected state change together in onClick.
 * onBackPressed reads the button's selected state and, when it is set, leaves edit mode instead of
 * letting the back press go on.
 */
package com.garvelix.youqubao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.FactoryDynamicsAdapter;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.ui.AddFactoryActivity;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

/**
 * 厂家动态界面
 */
public class FactoryDynamicsFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvRight;
    private XRecyclerView rcList;
    private FactoryDynamicsAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factory_dynamics, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.factory_dynamics));

        tvRight = (TextView) view.findViewById(R.id.tv_right);
        tvRight.setOnClickListener(this);
        tvRight.setText(getString(R.string.edit));

        rcList = (XRecyclerView) view.findViewById(R.id.rcList);
        mAdapter = new FactoryDynamicsAdapter(getActivity(), rcList, new MAdapterCallBack());
        rcList.setAdapter(mAdapter);

        // Three columns per row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        rcList.setLayoutManager(manager);
        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
            }
        });

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // While the button is selected (edit mode), back runs the same toggle as a tap to leave
        // edit mode and returns true; otherwise it returns false and changes nothing.
        if (tvRight.isSelected()) {
            onClick(tvRight);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                // Leaving edit mode turns load-more and pull refresh back on. Entering it turns
                // both off, and notifyDataSetChanged rebinds every item so each one picks up the
                // new mode.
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

    private class MAdapterCallBack implements FactoryDynamicsAdapter.AdapterCallBack {

        @Override
        public void add() {
            // Opens the add-factory screen without waiting for a result.
            Intent intent = new Intent(getActivity(), AddFactoryActivity.class);
            startActivity(intent);
        }

        @Override
        public void delete(final int pos) {
            // Confirms the delete in a centred popup; left() confirms and right() (cancel) does
            // nothing.
            final ConfirmPopupWindow popupWindow = new ConfirmPopupWindow(getActivity(), "确定删除此厂家?",
                    getString(R.string.confirm_delete), getString(R.string.cancel));
            popupWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
                @Override
                public void left() {
                    // The bounds check guards against a list that changed while the popup was
                    // open. The removal is local only.
                    if (pos < mAdapter.getDataList().size()) {
                        mAdapter.getDataList().remove(pos);
                        mAdapter.notifyItemRemoved(pos);
                        // Rebinds the items from pos to the adapter's current item count so their
                        // positions shift after the removal.
                        mAdapter.notifyItemRangeChanged(pos, mAdapter.getItemCount() - pos);
                    }
                    // The toast shows even when nothing was removed.
                    ToastSet.showText(getActivity(), "删除");
                }

                @Override
                public void right() {

                }
            });
            popupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content),
                    Gravity.CENTER, 0, 0);
        }
    }
}
