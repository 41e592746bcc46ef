/*
 * Shows image URLs in a grid of cells one third of the usable screen width tall, followed by an
 * add cell outside edit mode. isEditMode hides the add cell, swaps each image's dot badge for a
 * delete icon and turns off the picture-tap toast. All of these are applied only when cells
 * rebind. Delete and add requests go to the owning screen through AdapterCallBack. Positions come
 * from the item view's tag set in onBindViewHolder.
 */
package com.garvelix.youqubao.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;

public class FactoryDynamicsAdapter extends BaseListAdapter<String> {
    private final int Add_Type = 1010;
    private final int Common_Type = 1011;
    private int mItemW;
    private LayoutInflater mInflater;
    private AdapterCallBack mCallBack;
    public boolean isEditMode = false;

    public FactoryDynamicsAdapter(Activity activity, RecyclerView rcList, AdapterCallBack callBack) {
        int[] screenWH = Util.screenWH(activity);
        int itemSpace = Util.dip2px(activity, 10);
        rcList.setPadding(itemSpace, 0, 0, 0);
        // Worked example: with a width of 1080 px and itemSpace of 30 px, each cell is (1080 - 30)
        // / 3 = 350 px tall.
        mItemW = (int) ((screenWH[0] - itemSpace) / 3f);

        mActivity = activity;
        mCallBack = callBack;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        // Outside edit mode there is one extra cell for add. With 6 images there are 7 items, and
        // 6 in edit mode.
        return isEditMode ? getDataList().size() : (getDataList().size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position from the data size upward is the add cell. With 6 images, position 6 is
        // Add_Type.
        return position >= getDataList().size() ? Add_Type : Common_Type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == Add_Type ? new AddHolder(mInflater.inflate(R.layout.add1, parent, false)) :
                new ItemHolder(mInflater.inflate(R.layout.fragment_factory_dynamics_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both holder types read their position back from this tag.
        holder.itemView.setTag(position);

        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).updateDisplay();
        } else if (holder instanceof AddHolder) {
            ((AddHolder) holder).updateDisplay();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivPic;
        private TextView mDot;
        private ImageView ivDelete;

        public ItemHolder(View v) {
            super(v);
            ivPic = (ImageView) v.findViewById(R.id.iv_pic);
            mDot = (TextView) v.findViewById(R.id.tv_dot);
            ivDelete = (ImageView) v.findViewById(R.id.iv_delete);

            ivPic.setOnClickListener(this);
            ivDelete.setOnClickListener(this);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = mItemW;
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.iv_pic:
                    if (!isEditMode) {
                        ToastSet.showText(mActivity, "点击第" + pos + "项");
                    }
                    break;
                // This branch has no mode check. After a bind, the delete icon is visible only in
                // edit mode, so in practice it is reached only there.
                case R.id.iv_delete:
                    if (mCallBack != null) {
                        mCallBack.delete(pos);
                    }
                    break;
            }
        }

        public void updateDisplay() {
            int pos = (Integer) itemView.getTag();
            String url = getDataList().get(pos);

            // The delete icon and the dot badge take turns: exactly one is visible after each
            // bind.
            if (isEditMode) {
                ivDelete.setVisibility(View.VISIBLE);
                mDot.setVisibility(View.GONE);
            } else {
                ivDelete.setVisibility(View.GONE);
                mDot.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.loadBitmap(mActivity, url, ivPic);
        }
    }

    class AddHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddHolder(View v) {
            super(v);
            v.findViewById(R.id.iv_add).setOnClickListener(this);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The add cell gets the same height as the image cells so the grid rows line up.
            params.height = mItemW;
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_add:
                    if (mCallBack != null) {
                        mCallBack.add();
                    }
                    break;
            }
        }

        public void updateDisplay() {

        }
    }

    /**
     * Both methods are invoked from click handlers. delete receives the image's adapter position,
     * which equals its index in the data list.
     */
    public interface AdapterCallBack {
        void delete(int pos);

        void add();
    }
}
