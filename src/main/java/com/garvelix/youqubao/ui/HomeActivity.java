/*
 * Runs the app's main screen: a two-page ViewPager holding the circle-friends and business-card
 * fragments, switched by two bottom tabs whose icon and text views share their page's index. On
 * create it registers the update check and the share dialog, shows a tap-through guide overlay on
 * first launch, builds the pager and selects page 0, then handles any push extras. onNewIntent
 * passes later intents through the same handler. A back press goes first to the current fragment;
 * otherwise a second press within two seconds exits. A finger-down outside the focused input hides
 * the keyboard when Util decides so.
 */
package com.garvelix.youqubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.ui.fragment.BusinessCardFragment;
import com.garvelix.youqubao.ui.fragment.CircleFriendsFragment;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.LoadDialog;
import com.pgyersdk.update.PgyUpdateManager;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity1 implements View.OnClickListener {
    private ViewPager mVp;
    private ArrayList<View> mMenuIcon;
    private ArrayList<View> mMenuText;
    private ArrayList<Fragment> mFragmentList;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        BaseAppData.getInstance(this);
        PgyUpdateManager.register(this);
        Config.dialog = new LoadDialog(this, getString(R.string.on_share));
        // checkGuide adds its overlay to the root view of the layout set just above, so it must
        // run after setContentView.
        checkGuide();
        initView();
        // Push extras are handled both here and in onNewIntent, when the activity is already alive
        // and receives a new intent; a screen rebuilt from its saved state has handled them.
        if (savedInstanceState == null) {
            JPushMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JPushMessage(intent);
    }

    private void JPushMessage(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A non-empty "aid" goes to getPushData. Only when it is absent or empty does a
                // non-empty web URL open WebActivity, with the five web extras copied across.
                String id = bundle.getString("aid", null);
                String webUrl = bundle.getString(WebActivity.WEB_URL, null);
                if (TextUtils.isEmpty(id)) {
                    if (!TextUtils.isEmpty(webUrl)) {
                        Intent webIntent = new Intent(this, WebActivity.class);
                        webIntent.putExtra(WebActivity.WEB_ID, bundle.getString(WebActivity.WEB_ID));
                        webIntent.putExtra(WebActivity.WEB_DESC, bundle.getString(WebActivity.WEB_DESC));
                        webIntent.putExtra(WebActivity.WEB_TITLE_PIC_URL, bundle.getString(WebActivity.WEB_TITLE_PIC_URL));
                        webIntent.putExtra(WebActivity.WEB_URL, bundle.getString(WebActivity.WEB_URL));
                        webIntent.putExtra(WebActivity.WEB_TITLE_NAME, bundle.getString(WebActivity.WEB_TITLE_NAME));
                        startActivity(webIntent);
                    }
                } else if (id != null) {
                    getPushData(id, false);
                }
            }
        }
    }

    private void initView() {
        // The three lists are parallel: index 0 is circle friends and index 1 is the business
        // card, for icon, text and fragment alike. changeMenu and onKeyDown rely on this.
        mMenuIcon = new ArrayList<View>() {{
            add(findViewById(R.id.iv_circle_friends));
            add(findViewById(R.id.iv_my_business_card));
        }};
        mMenuText = new ArrayList<View>() {{
            add(findViewById(R.id.tv_circle_friends));
            add(findViewById(R.id.tv_my_business_card));
        }};
        mFragmentList = new ArrayList<Fragment>() {{
            add(new CircleFriendsFragment());
            add(new BusinessCardFragment());
        }};

        // The factory-dynamics and catalogue tabs are hidden and get no click listener, so only
        // the two remaining tabs reach onClick.
        findViewById(R.id.ll_factory_dynamics).setVisibility(View.GONE);
        findViewById(R.id.ll_circle_friends).setOnClickListener(this);
        findViewById(R.id.ll_my_catalogue).setVisibility(View.GONE);
        findViewById(R.id.ll_my_business_card).setOnClickListener(this);
        mVp = (ViewPager) findViewById(R.id.vp);
        // With two pages, a limit of 3 keeps both fragments alive while the other page is shown.
        mVp.setOffscreenPageLimit(3);
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // instantiateItem puts the fragment it shows into mFragmentList, which onKeyDown
                // looks up by current page.
                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A rebuilt screen gets back the fragments it had, not getItem's new ones.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mFragmentList.set(position, fragment);
                return fragment;
            }
        });

        // Selects the first tab; this is the only place the tabs get their initial selected state.
        changeMenu(0);
    }

    /**
     * The overlay shows only while the first-guide flag is set. The flag is cleared right after
     * the overlay is added, so later launches skip the guide even if the user left before
     * finishing it.
     */
    private void checkGuide() {
        if (SharedPreferencesManage.getInstance(this).getKeyFirstGuideApp()) {
            final int[] res = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

            final ImageView imageView = new ImageView(this);

            // The overlay goes into the first child of the content frame, which is the root view
            // set by setContentView, and fills it.
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setImageResource(res[0]);

            imageView.setOnClickListener(new View.OnClickListener() {

                int cur = 0;

                @Override
                public void onClick(View v) {
                    // Each tap shows the next image, and the tap on the last one fades the overlay
                    // out over 200 ms and then removes it. With three images cur goes 0, 1, 2; at
                    // 2 the check 3 < 3 fails, so the third tap starts the fade.
                    if (cur + 1 < res.length) {
                        cur += 1;
                        imageView.setImageResource(res[cur]);
                    } else {
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(200);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((ViewGroup) imageView.getParent()).removeView(imageView);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        imageView.startAnimation(anim);
                    }

                }
            });

            viewGroup.addView(imageView);
        }
        SharedPreferencesManage.getInstance(this).setKeyFirstGuideApp(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_factory_dynamics:
                changeMenu(0);
                break;
            case R.id.ll_circle_friends:
                changeMenu(0);
                break;
            case R.id.ll_my_catalogue:
                changeMenu(1);
                break;
            case R.id.ll_my_business_card:
                changeMenu(1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void changeMenu(int index) {
        // Acts only for a valid index whose icon or text is not yet selected, so tapping the
        // current tab again does nothing. Example: on page 0, changeMenu(1) jumps to page 1
        // without animation, selects icon and text 1 and deselects 0.
        if (index >= 0 && index < mMenuIcon.size() && index < mMenuText.size() && (!mMenuIcon.get(index).isSelected() || !mMenuText.get(index).isSelected())) {
            if (mVp.getCurrentItem() != index) {
                mVp.setCurrentItem(index, false);
            }
            for (int i = 0; i < mMenuIcon.size(); i++) {
                if (i == index) {
                    mMenuIcon.get(i).setSelected(true);
                    mMenuText.get(i).setSelected(true);
                } else {
                    mMenuIcon.get(i).setSelected(false);
                    mMenuText.get(i).setSelected(false);
                }

            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // On each finger-down, Util.isShouldHideInput decides from the focused view and the
            // event whether to hide the keyboard and drop focus. The event is dispatched either
            // way.
            if (Util.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The current page's fragment can consume back first; because mFragmentList holds the
            // instances the pager shows, this reaches the live fragment.
            Fragment fragment = mFragmentList.get(mVp.getCurrentItem());
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
                return true;
            } else {
                // Two presses within 2000 ms exit. A press at time t shows the toast and stores t;
                // a press at t+1500 finishes the activity and ends the process, while one at
                // t+2500 shows the toast again and restarts the window.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    exitTime = System.currentTimeMillis();
                    ToastSet.showText(this, "再按一次退出程序");
                } else {
                    finish();
                    System.exit(0);
                }
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
