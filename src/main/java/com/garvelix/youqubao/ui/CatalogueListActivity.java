/*
 * Lists a brand's products, with the brand id and name read from the launching intent. initView
 * sets the title, sizes the header image from Util.screenWH, attaches the adapter and loads the
 * list once; pull-to-refresh reloads it. getBrandProductList posts the user token and brand id. On
 * code 0 it replaces the adapter's whole list with the reply, code 250 goes to loginLose and other
 * codes show the server message.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.CatalogueListAdapter1;
import com.garvelix.youqubao.analysis.BrandAllProductData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 目录列表
 */
public class CatalogueListActivity extends BaseActivity1 implements View.OnClickListener {

    private String mBrandId;
    private String mBrandName;
    private ImageView ivFirst;
    /**
     * Ratio for the header image: its height is the first screenWH value divided by this, so 1080
     * gives 394 after truncation.
     */
    private final float First_Pic_Ratio = 2.7372f;
    private XRecyclerView rcList;
    private CatalogueListAdapter1 mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catalogue_list);

        Intent intent = getIntent();
        // An absent extra yields null here, leaving the id or the title null.
        mBrandId = intent.getStringExtra(Constants.BRAND_ID);
        mBrandName = intent.getStringExtra(Constants.BRAND_NAME);

        initView();
    }

    private void initView() {
        ((TextView)findViewById(R.id.tv_title)).setText(mBrandName);
        View back = findViewById(R.id.iv_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        findViewById(R.id.tv_right).setVisibility(View.GONE);

        ivFirst = (ImageView) findViewById(R.id.iv_first);
        int[] wh = Util.screenWH(this);
        ViewGroup.LayoutParams vlp = ivFirst.getLayoutParams();
        vlp.height = (int) (wh[0] / First_Pic_Ratio);
        ivFirst.setLayoutParams(vlp);

        rcList = (XRecyclerView) findViewById(R.id.rcList);
        mAdapter = new CatalogueListAdapter1(this);
        rcList.setAdapter(mAdapter);
        rcList.setLayoutManager(new LinearLayoutManager(this));

        rcList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                getBrandProductList(mBrandId, true);
            }

            // Load-more does nothing, so the list holds only what a single request returns.
            @Override
            public void onLoadMore() {

            }
        });

        // The first load passes refresh as false, so refreshComplete is not called for a load the
        // user did not start by pulling.
        getBrandProductList(mBrandId, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void getBrandProductList(String brandId, final boolean refresh) {
        String token = SharedPreferencesManage.getInstance(this).getUserToken();
        Http.getInstance().getBrandProductList(token, brandId,
                new Callback<BaseRes1<BrandAllProductData>>() {
                    @Override
                    public void onResponse(Call<BaseRes1<BrandAllProductData>> call,
                                           Response<BaseRes1<BrandAllProductData>> response) {
                        // When refresh is set, the indicator is stopped before the body is
                        // examined, so it also ends on an HTTP error or an error code.
                        if (refresh) {
                            rcList.refreshComplete();
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            BaseRes1<BrandAllProductData> res = response.body();
                            if (res.code == 0) {
                                // Clearing before the null check means a reply with no data
                                // empties the list.
                                mAdapter.getDataList().clear();
                                ArrayList<BrandAllProductData> datalist = res.data;
                                if (datalist != null && datalist.size() > 0) {
                                    mAdapter.getDataList().addAll(datalist);
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if (res.code == 250) {
                                loginLose();
                            } else {
                                ToastSet.showText(CatalogueListActivity.this, res.msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRes1<BrandAllProductData>> call, Throwable t) {
                        // On failure the current list stays on screen; only the indicator is
                        // stopped and Util.isNetAvailable is called.
                        if (refresh) {
                            rcList.refreshComplete();
                        }
                        Util.isNetAvailable(CatalogueListActivity.this);
                    }
                });
    }
}
