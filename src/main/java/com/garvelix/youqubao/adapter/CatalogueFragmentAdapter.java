/*
 * Lays out brand cards in two columns, with one extra "add" cell at the end that appears only
 * outside edit mode. isEditMode changes the item count, the card button label and what the button
 * does (delete or send). It also turns off picture taps, which otherwise open
 * CatalogueListActivity with the brand's id and name. All three are read only at bind time, so a
 * change of mode shows only after the list rebinds. Send, delete and add are passed to the owning
 * screen through AdapterCallBack, using the position stored in the item view's tag at the last
 * bind.
 */
package com.garvelix.youqubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.ui.CatalogueListActivity;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.Util;

public class CatalogueFragmentAdapter extends BaseListAdapter<MyBrandData> {
    /**
     * These are the view type ids returned by getItemViewType: one for the trailing add cell and
     * one for brand cards.
     */
    private final int Add_Type = 1010;
    private final int Common_Type = 1011;
    private int mAddParentW;
    private int mPicParentW;
    private LayoutInflater mInflater;
    private AdapterCallBack mCallBack;
    public boolean isEditMode = false;

    public CatalogueFragmentAdapter(Activity activity, RecyclerView rcList, AdapterCallBack callBack) {
        int[] screenWH = Util.screenWH(activity);
        int itemSpace = Util.dip2px(activity, 23);
        int itemPadding = Util.dip2px(activity, 9);
        rcList.setPadding(itemSpace, 0, 0, 0);
        // The width minus three 23 dp gaps is split into two columns. For example, with a width of
        // 1080 px and itemSpace of 69 px, the result is (1080 - 207) / 2 = 436. The picture area
        // is then itemPadding narrower: with itemPadding of 27 px, that gives 409.
        mAddParentW = (int) ((screenWH[0] - itemSpace * 3) / 2f);
        mPicParentW = mAddParentW - itemPadding;

        mActivity = activity;
        mCallBack = callBack;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        // Edit mode drops the add cell. With 4 brands the list has 5 items normally and 4 in edit
        // mode.
        return isEditMode ? getDataList().size() : (getDataList().size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the end of the data is the add cell. With 4 brands, position 4
        // is Add_Type.
        return position >= getDataList().size() ? Add_Type : Common_Type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == Add_Type ? new AddHolder(mInflater.inflate(R.layout.add2, parent, false))
                : new ItemHolder(mInflater.inflate(R.layout.fragment_catalogue_item, parent, false));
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
        private Button btSend;
        private View mPicParent;

        public ItemHolder(View v) {
            super(v);
            mPicParent = v.findViewById(R.id.ll_pic_parent);
            ivPic = (ImageView) v.findViewById(R.id.iv_pic);
            btSend = (Button) v.findViewById(R.id.bt_send);

            ivPic.setOnClickListener(this);
            btSend.setOnClickListener(this);

            ViewGroup.LayoutParams params = mPicParent.getLayoutParams();
            params.height = mPicParentW;
            mPicParent.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.iv_pic:
                    // In edit mode a picture tap does nothing, so the user cannot leave the screen
                    // mid-edit.
                    if (!isEditMode) {
                        Intent intent = new Intent(mActivity, CatalogueListActivity.class);
                        intent.putExtra(Constants.BRAND_ID, getDataList().get(pos).brandid);
                        intent.putExtra(Constants.BRAND_NAME, getDataList().get(pos).name);
                        mActivity.startActivity(intent);
                    }
                    break;
                case R.id.bt_send:
                    // The same button either deletes or sends, depending on the mode. Nothing
                    // happens if no callback was given.
                    if (mCallBack != null) {
                        if (isEditMode) {
                            mCallBack.delete(pos);
                        } else {
                            mCallBack.send(pos);
                        }
                    }
                    break;
            }
        }

        public void updateDisplay() {
            int pos = (Integer) itemView.getTag();
            MyBrandData data = getDataList().get(pos);

            // The label follows the mode at bind time, matching the action that onClick will
            // choose.
            if (isEditMode) {
                btSend.setText(mActivity.getString(R.string.delete));
            } else {
                btSend.setText(mActivity.getString(R.string.a_send));
            }
            ImageLoaderUtil.loadBitmap(mActivity, data.thumbnail, ivPic);
        }
    }

    class AddHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddHolder(View v) {
            super(v);
            v.findViewById(R.id.iv_add).setOnClickListener(this);

            View addParent = v.findViewById(R.id.ll_add_parent);
            ViewGroup.LayoutParams params = addParent.getLayoutParams();
            // The add cell uses the full column width for its height, while brand cards use the
            // narrower picture width.
            params.height = mAddParentW;
            addParent.setLayoutParams(params);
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

        /**
         * The add cell has no data to bind.
         */
        public void updateDisplay() {

        }
    }

    /**
     * Every method receives an adapter position, which equals the index into the data list because
     * brand cards come before the add cell.
     */
    public interface AdapterCallBack {
        void send(int pos);

        void delete(int pos);

        void add();
    }
}
