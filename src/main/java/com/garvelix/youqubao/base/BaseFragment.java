package com.garvelix.youqubao.base;

import android.support.v4.app.Fragment;

/**
 * Fragment base whose onBackPressed returns false unless a subclass overrides it.
 */
public class  BaseFragment extends Fragment {

    /**
     * 事件处理：
     * 1.你不处理，父层处理。
     * 2.你处理，到你为止，父层不用再处理
     *
     * @return true表示父层不处理，false表示父层处理
     */
    public boolean onBackPressed(){

        return false;
    }
}
