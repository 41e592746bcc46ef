package com.garvelix.youqubao.base;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over one list of items, which subclasses read and change in place.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Activity mActivity;
    private final ArrayList<T> mDataList = new ArrayList<>();

    /**
     * The live list: changes show after a notify call.
     */
    public ArrayList<T> getDataList() {
        return mDataList;
    }

    public void setDataList(List<T> list) {
        mDataList.clear();
        if (list != null) {
            mDataList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }
}
