/*
 * Base activity that registers itself in ActivityCollector from onCreate to onDestroy, reports
 * page start and end to MobclickAgent, and records its latest lifecycle step. It owns at most one
 * LoadDialog at a time, which each showDialog replaces and hideDialog or onDestroy removes.
 * Touches are swallowed from any startActivityForResult call until the next onResume. getPushData
 * fetches a circle entry and either shows it in a popup or opens WebActivity, and loginLose shows
 * one blocking dialog while clearing stored login data at once.
 */
package com.garvelix.youqubao.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.ui.HomeActivity;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.ui.RegisterOrModifyActivity;
import com.garvelix.youqubao.ui.WebActivity;
import com.garvelix.youqubao.utils.ActivityCollector;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.ConfirmDialog;
import com.garvelix.youqubao.view.ConfirmPopupWindow;
import com.garvelix.youqubao.view.LoadDialog;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseActivity1 extends AppCompatActivity {
    protected static final int ACTIVITY_RESUME = 0;
    protected static final int ACTIVITY_PAUSE = 1;
    protected static final int ACTIVITY_STOP = 2;
    protected static final int ACTIVITY_DESTROY = 3;
    /**
     * Read through getActivityState; until the first onPause it holds the int default 0, which
     * equals ACTIVITY_RESUME even before onResume has run.
     */
    private int activityState;
    private LoadDialog mDialog;
    /**
     * While true, dispatchTouchEvent consumes every touch; startActivityForResult sets it and
     * onResume clears it.
     */
    private boolean jumpBan = false;
    /**
     * Cancel modes for showDialog: ALL_CANCEL allows the back key and outside touch, BACK_CANCEL
     * only the back key, NO_CANCEL neither; any other int acts like BACK_CANCEL.
     */
    public static final int ALL_CANCEL = 1;
    public static final int BACK_CANCEL = 2;
    public static final int NO_CANCEL = 3;
    private ConfirmDialog loseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with removeActivity in onDestroy; pushPopupWindow walks
        // ActivityCollector.activities to finish login screens.
        ActivityCollector.addActivity(this);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as handled without passing it to any view, so taps do
        // nothing here.
        if (jumpBan) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing here lets touches work again once this activity is back in front, for example
        // after the activity it started returns.
        jumpBan = false;
        activityState = ACTIVITY_RESUME;
        // The simple class name gives each subclass its own page name, and onPause ends that same
        // page.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityState = ACTIVITY_PAUSE;
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityState = ACTIVITY_STOP;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed first, so it is not left attached to a window that is
        // being torn down.
        hideDialog();
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        activityState = ACTIVITY_DESTROY;
    }

    protected void setKeepScreen(boolean is) {
        if (is) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void setFullScreen(boolean is) {
        if (is) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void showDialog(String message) {
        showDialog(message, BACK_CANCEL);
    }

    public void showDialog(String message, int cancelType) {
        showDialog(message, null, cancelType);
    }

    public void showDialog(String message, DialogInterface.OnDismissListener dismissListener) {
        showDialog(message, dismissListener, BACK_CANCEL);
    }

    /**
     * Every overload ends here. Each call builds a new LoadDialog, so the message, cancel flags
     * and listener never carry over from an earlier call.
     */
    public void showDialog(String message, DialogInterface.OnDismissListener dismissListener, int cancelType) {
        // The old dialog is dismissed before its reference is overwritten, so two loading dialogs
        // never stack.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new LoadDialog(this, message);
        if (cancelType == NO_CANCEL) {
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        } else if (cancelType == ALL_CANCEL) {
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(true);
        } else {
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
        }
        if (dismissListener != null) {
            mDialog.setOnDismissListener(dismissListener);
        }
        mDialog.show();
    }

    /**
     * Works when there is no dialog or it is already closed; the reference is nulled in every
     * case.
     */
    public void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Only an HTTP success with a body, code 0 and non-null data leads anywhere: isForeground true
     * shows pushPopupWindow over this activity, false starts WebActivity directly. Every other
     * response is dropped without notice, and a network failure only calls Util.isNetAvailable.
     */
    public void getPushData(String circleId, final boolean isForeground) {
        //从服务器获取数据
        Http.getInstance().getPushData(circleId, new Callback<BaseRes2<CircleFriendListData>>() {
            @Override
            public void onResponse(Call<BaseRes2<CircleFriendListData>> call, Response<BaseRes2<CircleFriendListData>> response) {
                // The callback can arrive after the user has left, so nothing is shown once this
                // activity is finishing.
                if (!isFinishing()) {
                    if (response.isSuccessful() && response.body() != null) {
                        BaseRes2<CircleFriendListData> res = response.body();
                        // 0 is the only success code; BaseRes defaults code to -1, so a body
                        // without a code is ignored.
                        if (res.code == 0) {
                            final CircleFriendListData data = res.data;
                            if (data != null) {
                                if (isForeground) {
                                    pushPopupWindow(data);
                                } else {
                                    // Uses the same five fields and WebActivity keys as
                                    // pushPopupWindow, but opens WebActivity directly instead of
                                    // going through HomeActivity.
                                    Intent intent = new Intent(BaseActivity1.this, WebActivity.class);
                                    intent.putExtra(WebActivity.WEB_ID, data.circleid);
                                    intent.putExtra(WebActivity.WEB_DESC, data.desc);
                                    intent.putExtra(WebActivity.WEB_TITLE_PIC_URL, data.thumbnail);
                                    intent.putExtra(WebActivity.WEB_URL, data.content);
                                    intent.putExtra(WebActivity.WEB_TITLE_NAME, data.title);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseRes2<CircleFriendListData>> call, Throwable t) {
                if (!isFinishing()) {
                    Util.isNetAvailable(BaseActivity1.this);
                }
            }
        });
    }

    /**
     * Null data shows nothing. Otherwise a centred ConfirmPopupWindow shows the title and
     * description and ignores outside touches; its left callback is empty, and the right one opens
     * HomeActivity with the entry in a Bundle.
     */
    public void pushPopupWindow(final CircleFriendListData data) {
        if (data != null) {
            ConfirmPopupWindow popUpWindow = new ConfirmPopupWindow(this, data.title, data.desc, "忽略", "查看");
            popUpWindow.setOutsideTouchable(false);
            popUpWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
                @Override
                public void left() {

                }

                @Override
                public void right() {
                    Intent intent = new Intent(BaseActivity1.this, HomeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(WebActivity.WEB_ID, data.circleid);
                    bundle.putString(WebActivity.WEB_DESC, data.desc);
                    bundle.putString(WebActivity.WEB_TITLE_PIC_URL, data.thumbnail);
                    bundle.putString(WebActivity.WEB_URL, data.content);
                    bundle.putString(WebActivity.WEB_TITLE_NAME, data.title);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // After HomeActivity starts, every LoginActivity or RegisterOrModifyActivity
                    // still registered is finished, so none is left behind it; ones already
                    // finishing are skipped.
                    for (Activity activity : ActivityCollector.activities) {
                        if (activity instanceof LoginActivity || activity instanceof RegisterOrModifyActivity) {
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }
                }
            });
            popUpWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows a non-cancelable "login expired" dialog whose confirm button calls Util.quitApp. A
     * call returns early while that dialog is visible, and synchronized stops two threads on this
     * instance from both passing that check.
     */
    public synchronized void loginLose() {
        if (this == null || isFinishing()) {
            return;
        }
        if (loseDialog != null && loseDialog.isShowing()) {
            return;
        }
        loseDialog = new ConfirmDialog(this, "登录已失效");
        loseDialog.setConfirmText("重新登录");
        loseDialog.setCancelable(false);
        loseDialog.setCanceledOnTouchOutside(false);
        loseDialog.setOnConfirmListener(new ConfirmDialog.ConfirmListenner() {
            @Override
            public void confirm() {
                if (this == null || isFinishing()) {
                    return;
                }
                Util.quitApp(BaseActivity1.this);
            }
        });
        loseDialog.show();
        // Runs as soon as the dialog appears, not when the user confirms: the cached BaseAppData
        // is dropped and SharedPreferencesManage.Exit runs before any tap.
        BaseAppData.exit(this);
    }

    public int getActivityState() {
        return activityState;
    }

    public void setJumpBan(boolean jumpBan) {
        this.jumpBan = jumpBan;
    }

    /**
     * Touches are blocked before the launch, so further taps are swallowed until this activity
     * resumes.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        setJumpBan(true);
        super.startActivityForResult(intent, requestCode, options);
    }
}
