/*
 * Builds a two-level catalogue: a vertical list of product series, where each row holds a
 * horizontal list of that series' products. Each outer holder creates its own inner adapter once.
 * On every bind it swaps in the series' product list, or clears the inner adapter when that list
 * is null. The inner adapter is a non-static inner class, so it shares the outer activity and
 * inflater. Taps in both levels only show toasts that include the zero-based position.
 */
package com.garvelix.youqubao.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.BrandAllProductData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.ToastSet;

public class CatalogueListAdapter1 extends BaseListAdapter<BrandAllProductData> {
    private LayoutInflater mInflater;
    /**
     * This class declares its own activity field, separate from the one that the other adapters
     * assign. The inner adapter copies this one in its initializer.
     */
    private Activity mActivity;

    public CatalogueListAdapter1(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return getDataList().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(mInflater.inflate(R.layout.activity_catalogue_list_item1, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(position);

        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).updateDisplay();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvType;
        private TextView tvGetInto;
        private RecyclerView rcList;
        private CatalogueListAdapter2 mAdapter;

        public ItemHolder(View v) {
            super(v);
            tvType = (TextView) v.findViewById(R.id.tv_type);
            tvGetInto = (TextView) v.findViewById(R.id.tv_get_into);
            rcList = (RecyclerView) v.findViewById(R.id.rcList);

            tvGetInto.setOnClickListener(this);

            // The layout manager and inner adapter are made once per outer holder and reused
            // across binds. Only the data changes.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rcList.setLayoutManager(linearLayoutManager);
            mAdapter = new CatalogueListAdapter2();
            rcList.setAdapter(mAdapter);
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.tv_get_into:
                    // pos here is the series index in the outer list.
                    ToastSet.showText(mActivity, "更多第" + pos + "项");
                    break;
            }
        }

        public void updateDisplay() {
            int pos = (Integer) itemView.getTag();
            BrandAllProductData data = getDataList().get(pos);

            tvType.setText(data.seriesname);

            // Clearing on a null list stops a recycled row from showing the products of the series
            // it held before.
            if (data.product != null) {
                mAdapter.setDataList(data.product);
            } else {
                mAdapter.clear();
            }
        }
    }

    /**
     * The inner adapter is non-static so it can reach the outer adapter's inflater and activity.
     */
    public class CatalogueListAdapter2 extends BaseListAdapter<BrandAllProductData.ProductInfo> {
        { mActivity = CatalogueListAdapter1.this.mActivity; } // its own mActivity hides the outer one

        @Override
        public int getItemCount() {
            return getDataList().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inner adapter has no inflater of its own, so it borrows the outer one.
            return new ItemHolder(CatalogueListAdapter1.this.mInflater.inflate(R.layout.activity_catalogue_list_item2, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setTag(position);

            if (holder instanceof ItemHolder) {
                ((ItemHolder) holder).updateDisplay();
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView tvName;
            private TextView tvASend;
            private ImageView ivPic;

            public ItemHolder(View v) {
                super(v);
                tvName = (TextView) v.findViewById(R.id.tv_name);
                tvASend = (TextView) v.findViewById(R.id.tv_a_send);

                ivPic = (ImageView) v.findViewById(R.id.iv_pic);

                ivPic.setOnClickListener(this);
                tvASend.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // pos here is the product's index within its own series, not the outer row index.
                int pos = (Integer) itemView.getTag();
                switch (v.getId()) {
                    case R.id.iv_pic:
                        ToastSet.showText(mActivity, "点击第" + pos + "项");
                        break;
                    case R.id.tv_a_send:
                        ToastSet.showText(mActivity, "一键发送第" + pos + "项");
                        break;
                }
            }

            public void updateDisplay() {
                int pos = (Integer) itemView.getTag();
                BrandAllProductData.ProductInfo data = getDataList().get(pos);
                tvName.setText(data.name);
                ImageLoaderUtil.loadBitmap(mActivity, data.thumbnail, ivPic);
            }
        }
    }
}
