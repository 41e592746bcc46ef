/*
 * Shows a tabbed screen whose tab titles come from a string array, with one AddFactoryFragment per
 * title built by index and paged by a ViewPager. initView first pads the title bar by the
 * status-bar height. It then fills the fragment list, attaches the pager adapter, links the
 * TabLayout to the pager and relabels the tabs. Back closes the screen, and the search view opens
 * AddFactorySearchActivity with a fade.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.ui.fragment.AddFactoryFragment;
import com.garvelix.youqubao.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * to Add Whose Brand
 */
public class AddFactoryActivity extends BaseActivity1 implements View.OnClickListener {

    private TabLayout mTabTitle;
    private ViewPager mVp;
    /**
     * Titles and fragments share indexes: fragment i is created for title i, so the two always
     * have the same length.
     */
    private String[] mTapTitleList;
    private List<Fragment> mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_factory);

        initView();
    }

    private void initView() {
        View llTitle = findViewById(R.id.ll_title);
        int statusBarHeight = Util.getStatusBarHeight(this);
        // Top padding equal to the status-bar height is applied only from KitKat on and only when
        // the reported height is above zero; a height of 63 gives padding 0, 63, 0, 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0) {
            llTitle.setPadding(0, statusBarHeight, 0, 0);
        }

        mTabTitle = (TabLayout) findViewById(R.id.tab_title);
        mVp = (ViewPager) findViewById(R.id.vp);

        mTapTitleList = getResources().getStringArray(R.array.array_add_factory);
        mListFragment = new ArrayList<>();
        for (int i=0; i < mTapTitleList.length; i++) {
            mListFragment.add(AddFactoryFragment.createFragment(i));
        }

        // A limit of length minus one keeps every page alive once it is built; with three titles
        // the limit is 2, so no fragment is torn down when switching tabs.
        mVp.setOffscreenPageLimit(mTapTitleList.length - 1);
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()){

            @Override
            public Fragment getItem(int position) {
                return mListFragment.get(position);
            }

            @Override
            public int getCount() {
                return mListFragment.size();
            }

        });

        mTabTitle.setupWithViewPager(mVp);
        // The labels are set after setupWithViewPager because that call builds the tabs from the
        // adapter, and the adapter here supplies no page titles.
        for (int i=0; i < mTabTitle.getTabCount(); i++) {
            mTabTitle.getTabAt(i).setText(mTapTitleList[i]);
        }

        mTabTitle.setTabMode(TabLayout.MODE_FIXED);
        mTabTitle.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.theme));
        mTabTitle.setBackgroundResource(R.color.app_bg);

        mTabTitle.setTabTextColors(ContextCompat.getColor(this, R.color.black),
                ContextCompat.getColor(this, R.color.theme));

        mTabTitle.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false jumps straight to the page without the scroll animation.
                mVp.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                Intent intent = new Intent(this, AddFactorySearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                break;
        }
    }
}
