/*
 * Full-screen image viewer that pages through a list of original image URLs passed in the intent,
 * showing one PreviewPicFragment per URL with an optional second URL list matched by index.
 * initView reads the extras and builds one dot view per image. It keeps the selected dot in step
 * with the current page through changeDot. A quick tap anywhere closes the screen with a fade,
 * detected in dispatchTouchEvent from the start point and time of the touch.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.ui.fragment.PreviewPicFragment;
import com.garvelix.youqubao.utils.Util;

import java.util.ArrayList;

public class PreviewPicActivity extends BaseActivity1 {

    public static final String PREVIEW_POSITION = "preview_position";
    public static final String PREVIEW_ORIG_URL_LIST = "preview_orig_url_list";
    public static final String PREVIEW_OMIT_URL_LIST = "preview_omit_url_list";

    private ViewPager mVp;
    private ArrayList<String> mOrigUrlList, mOmitUrlList;
    private LinearLayout mDot;
    private ArrayList<View> mDotList;
    private int position;
    /**
     * Raw screen X and Y of the last ACTION_DOWN, used to measure how far a touch has moved.
     */
    private float[] startlLoaction = new float[2];
    /**
     * Time of the last ACTION_DOWN in milliseconds; a move that stops the touch counting as a tap
     * overwrites it with 10000.
     */
    private long mTiming = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_pic);
        setFullScreen(true);
        initView();
    }

    private void initView() {
        mVp = (ViewPager) findViewById(R.id.vp);
        mDot = (LinearLayout) findViewById(R.id.ll_dot);
        Intent intent = getIntent();
        mOmitUrlList = intent.getStringArrayListExtra(PREVIEW_OMIT_URL_LIST);
        mOrigUrlList = intent.getStringArrayListExtra(PREVIEW_ORIG_URL_LIST);
        // Missing extras become empty lists, so an intent without URLs gives a pager with zero
        // pages and no dots.
        if (mOrigUrlList == null) {
            mOrigUrlList = new ArrayList<>();
        }
        if (mOmitUrlList == null) {
            mOmitUrlList = new ArrayList<>();
        }
        if (mOrigUrlList.size() <= 1) {
            mDot.setVisibility(View.GONE);
        }

        // An out-of-range start index falls back to the first page; with 3 URLs, both 5 and -1
        // become 0.
        position = intent.getIntExtra(PREVIEW_POSITION, 0);
        if (position < 0 || position >= mOrigUrlList.size()) {
            position = 0;
        }
        mDotList = new ArrayList<>();
        int wAndh = Util.dip2px(this, 7);
        int marginRight = Util.dip2px(this, 10);
        // Each dot is 7dp square with a 10dp right margin except the last, so 3 images give 3 dots
        // and 2 gaps.
        for (int i = 0; i < mOrigUrlList.size(); i++) {
            View view = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wAndh, wAndh);
            if (i != mOrigUrlList.size() - 1) {
                params.rightMargin = marginRight;
            }
            view.setLayoutParams(params);

            view.setBackgroundResource(R.drawable.selector_dot2);
            mDot.addView(view, i);
            mDotList.add(view);
        }
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {


            @Override
            public int getCount() {
                return mOrigUrlList.size();
            }

            @Override
            public Fragment getItem(int position) {
                String omiturl = null;
                // The second list may be shorter; pages past its end get a null second URL.
                if (position < mOmitUrlList.size()) {
                    omiturl = mOmitUrlList.get(position);
                }
                return PreviewPicFragment.newInstance(mOrigUrlList.get(position), omiturl);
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
        // The dot for the start page is set directly, since the listener above only updates dots
        // when a page is selected.
        changeDot(position);

        mVp.setCurrentItem(position);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startlLoaction[0] = ev.getRawX();
                startlLoaction[1] = ev.getRawY();
                mTiming = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // A slow or moved touch is no tap; push the start time back so ACTION_UP won't close
                if ((System.currentTimeMillis() - mTiming > 1000L)
                        || Util.twoPointSpacing(startlLoaction[0], startlLoaction[1], ev.getRawX(), ev.getRawY()) > 20f) {
                    mTiming = 10000L;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap closes the screen: the up must come within 1000 ms of the down and within
                // 20 by Util.twoPointSpacing of the start. For example, an up 300 ms after the
                // down and close by finishes, while a touch held for 1500 ms does not.
                if (System.currentTimeMillis() - mTiming <= 1000L) {
                    if (Util.twoPointSpacing(startlLoaction[0], startlLoaction[1], ev.getRawX(), ev.getRawY()) <= 20f) {
                        finish();
                    }
                }
                break;
        }
        // Every event still reaches super, so swipes keep paging the ViewPager.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Overridden so that every close, including the tap above, plays the fade animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    private void changeDot(int position) {
        // Ignores positions outside the dot list, which covers any position when the list is
        // empty.
        if (position < 0 || position >= mDotList.size()) {
            return;
        }
        for (int i = 0; i < mDotList.size(); i++) {
            if (i == position) {
                mDotList.get(i).setSelected(true);
            } else {
                mDotList.get(i).setSelected(false);
            }
        }
    }

}
