/*
 * Builds a RecyclerView in code with a three-column grid, then requests the brands of the tab's
 * type as soon as the view is created. The reply has three outcomes: code 0 replaces the grid's
 * items, 250 passes to the hosting BaseActivity1's loginLose, and any other code shows the
 * server's msg. A network failure only produces Util.isNetAvailable's toast.
 */
package com.garvelix.youqubao.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelix.youqubao.adapter.AddFactoryFragmentAdapter;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One tab of AddFactoryActivity: a three-column grid of the brands of one type, the type being
 * the tab's index in array_add_factory.
 */
public class AddFactoryFragment extends BaseFragment {
    /**
     * Set only by createFragment and sent as type_id, e.g. 2 becomes "2".
     */
    private int mType;
    private AddFactoryFragmentAdapter mAdapter;

    public static AddFactoryFragment createFragment(int type) {
        AddFactoryFragment fragment = new AddFactoryFragment();
        fragment.mType = type;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No layout file is used; the RecyclerView is the fragment's whole view.
        RecyclerView rcList = new RecyclerView(getActivity());
        mAdapter = new AddFactoryFragmentAdapter(getActivity(), rcList);
        rcList.setAdapter(mAdapter);
        rcList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // The request is sent each time the view is created, so returning to a recreated tab
        // reloads the grid.
        getTypeBrandList();
        return rcList;
    }

    private void getTypeBrandList() {
        String token = SharedPreferencesManage.getInstance(getActivity()).getUserToken();
        Http.getInstance().getTypeBrandList(token, String.valueOf(mType), new Callback<BaseRes1<MyBrandData>>() {
            @Override
            public void onResponse(Call<BaseRes1<MyBrandData>> call, Response<BaseRes1<MyBrandData>> response) {
                // The reply may arrive after the fragment has left its activity, so it is dropped
                // then. HTTP errors and empty bodies are also dropped without any message.
                if (getActivity() == null || !response.isSuccessful() || response.body() == null) {
                    return;
                }
                BaseRes1<MyBrandData> res = response.body();
                if (res.code == 0) {
                    // setDataList clears the list before copying, so the new brands replace the
                    // old ones; null data leaves an empty grid.
                    mAdapter.setDataList(res.data);
                } else if (res.code == 250) {
                    ((BaseActivity1) getActivity()).loginLose();
                } else {
                    // msg comes from the server; it is shown as it is.
                    ToastSet.showText(getActivity(), res.msg);
                }
            }

            @Override
            public void onFailure(Call<BaseRes1<MyBrandData>> call, Throwable t) {
                // The boolean result is ignored and the call serves only for its toast. When a
                // network is connected, for example a server timeout, the user sees nothing.
                if (getActivity() != null) {
                    Util.isNetAvailable(getActivity());
                }
            }
        });
    }
}
