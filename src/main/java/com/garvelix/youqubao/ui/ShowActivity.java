/*
 * New-user guide that pages through four full-screen images in a ViewPager, with four dot
 * indicators below them. The page count comes from the dot list, and each page is a
 * ShowPicFragment built from the matching drawable. The last page is created with its next flag
 * set, and onPageSelected keeps exactly one dot selected.
 */
package com.garvelix.youqubao.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.ui.fragment.ShowPicFragment;

import java.util.ArrayList;

/**
 * 新用户引导引导图
 */

public class ShowActivity extends BaseActivity1 {

    /**
     * Filled in onCreate in page order; its size is the pager's page count.
     */
    private ArrayList<View> mDotList = new ArrayList<>();
    private int[] mArrayRes = new int[]{R.drawable.show_1, R.drawable.show_2, R.drawable.show_3, R.drawable.show_4};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        mDotList.add(findViewById(R.id.dot1));
        mDotList.add(findViewById(R.id.dot2));
        mDotList.add(findViewById(R.id.dot3));
        mDotList.add(findViewById(R.id.dot4));

        // Selects the first dot before the pager is set up, matching page 0 shown at start.
        changeDot(0);

        ViewPager mVp = (ViewPager) findViewById(R.id.vp);
        // Keeps up to two pages on each side of the current one alive, so with four pages all of
        // them stay loaded once the user is on the second.
        mVp.setOffscreenPageLimit(2);
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ShowPicFragment fragment;
                // With four dots and four images, every position from 0 to 3 takes this branch,
                // and position 3 gets isNext true. The else branch only runs if the dots outnumber
                // the images.
                if (position < mArrayRes.length) {
                    boolean isNext = false;
                    if (position == mArrayRes.length - 1) {
                        isNext = true;
                    }
                    fragment = ShowPicFragment.createFragment(mArrayRes[position], isNext);
                } else {
                    fragment = ShowPicFragment.createFragment(0, true);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return mDotList.size();
            }
        });
        mVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changeDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 指示器切换
     */
    private void changeDot(int position) {
        // Positions outside the dot list are ignored; for example, position 2 selects dot3 and
        // clears the other three.
        if (position >= 0 && position < mDotList.size()) {
            for (int i = 0; i < mDotList.size(); i++) {
                if (i == position) {
                    mDotList.get(i).setSelected(true);
                } else {
                    mDotList.get(i).setSelected(false);
                }
            }
        }
    }
}
