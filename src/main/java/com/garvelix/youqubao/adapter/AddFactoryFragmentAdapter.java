/*
 * Shows brand thumbnails in cells whose height is one third of the usable screen width, each with
 * a check mark that the user toggles by tapping the picture. The constructor pads the list and
 * works out the cell height once. onBindViewHolder stores the adapter position in the item view's
 * tag, and updateDisplay reads it back from there. The check state lives only in the view, so
 * every rebind hides the mark again.
 */
package com.garvelix.youqubao.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.Util;

public class AddFactoryFragmentAdapter extends BaseListAdapter<MyBrandData> {
    private LayoutInflater mInflater;
    private int mItemW;

    public AddFactoryFragmentAdapter(Activity activity, RecyclerView rcList) {
        int[] screenWH = Util.screenWH(activity);
        int itemSpace = Util.dip2px(activity, 10);
        rcList.setPadding(itemSpace, 0, 0, 0);
        // The left padding is taken off first so three cells fill the rest of the row. For
        // example, with a width of 1080 px and itemSpace of 30 px, the height is (1080 - 30) / 3 =
        // 350.
        mItemW = (int) ((screenWH[0] - itemSpace) / 3f);

        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return getDataList().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(mInflater.inflate(R.layout.fragment_add_factory_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tag must be set before updateDisplay runs, because that method and the click handler
        // find their data row only through it.
        holder.itemView.setTag(position);

        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).updateDisplay();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivPic;
        private ImageView iv_check;

        public ItemHolder(View v) {
            super(v);
            ivPic = (ImageView) v.findViewById(R.id.iv_pic);
            iv_check = (ImageView) v.findViewById(R.id.iv_check);

            ivPic.setOnClickListener(this);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The height is set once, when the holder is created; recycled holders keep it.
            params.height = mItemW;
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.iv_pic:
                    if (iv_check.getVisibility() == View.VISIBLE) {
                        iv_check.setVisibility(View.GONE);
                    } else {
                        iv_check.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        public void updateDisplay() {
            int pos = (Integer) itemView.getTag();
            MyBrandData data = getDataList().get(pos);

            // Each bind resets the mark to hidden, so a check does not survive scrolling or a
            // refresh.
            iv_check.setVisibility(View.GONE);
            ImageLoaderUtil.loadBitmap(mActivity, data.thumbnail, ivPic);
        }
    }
}
