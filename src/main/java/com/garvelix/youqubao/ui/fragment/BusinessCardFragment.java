/*
 * Shows a business card whose text fields sit at fixed fractions of the card width, lets the user
 * edit each field in a popup, and uploads the card when saved. onCreateView builds nine
 * CardEditData items, one per field. initData then fills them from BaseAppData and fetches the
 * verification status; it runs from onResume or when the fragment becomes visible, and only while
 * isSkipPage is set. Each edit changes an item's showText. postUpCardInfo checks the fields,
 * compares showText with the saved contentText, and posts the card. On success it writes the card
 * to preferences and makes contentText equal showText.
 */
package com.garvelix.youqubao.ui.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.CardEditData;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.UserInfoParam;
import com.garvelix.youqubao.ui.SettingsActivity;
import com.garvelix.youqubao.ui.VerifyActivity;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.CardEditPopupWindow;
import com.garvelix.youqubao.view.ConfirmPopupWindow;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的名片（碎片）
 */
public class BusinessCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Width-to-height ratio of the card. The height is the width divided by this, so a 1020 px
     * wide card is (int)(1020 / 1.7518) = 582 px tall.
     */
    private final float Card_Ratio = 1.7518f;

    /**
     * Every position constant below is a fraction of the card width, even the top margins, so the
     * layout scales with the screen. On a 1020 px card, Address_Top gives (int)(0.045 * 1020) = 45
     * px.
     */
    private final float Address_Top = 0.045f;
    private final float Address_Left = 0.8382f;

    private final float Name_W = 0.3235f;
    private final float Name_Top = 0.13f;
    private final float Name_Left = 0.0588f;

    private final float Jobtitle_Top = 0.172f;
    private final float Jobtitle_Left = 0.4352f;

    private final float LeftLayout_W = 0.4019f;
    private final float LeftLayout_Left = 0.1127f;

    private final float Company_Name_Top = 0.24f;
    private final float Company_Address_Top = 0.343f;
    private final float Comment_Top = 0.455f;

    private final float RightLayout_Left = 0.647f;
    private final float Phone_Top = 0.235f;
    private final float Weixin_Top = 0.342f;
    private final float Email_Top = 0.436f;

    private TextView tvStatus;
    private ImageView ivOkStatus;
    private Button btSave;

    /**
     * Hint titles read from card_hint_title_factory each time a view is created; entry i becomes
     * the title of the i-th card item.
     */
    private String mTitleList[];

    /**
     * One entry per card field. contentText holds the last loaded or saved value, showText the
     * value now shown, and postUpCardInfo compares the two to detect changes.
     */
    private ArrayList<CardEditData> mCardEditDataArray = new ArrayList<>();

    /**
     * True between onCreateView and onDestroyView, so setUserVisibleHint only calls initData while
     * the views exist.
     */
    private boolean isCreateView = false;
    /**
     * 页面跳转检测
     */
    private boolean isSkipPage = true;

    /**
     * Pending verification-status request. It is non-null while a request is in flight, so
     * getUserInfo does not start a second one, and both callbacks reset it to null.
     */
    private Call mUserInfoCall;

    /**
     * Sizes the card container from the screen width, places each text view at its fractional
     * position, and links the nine fields to CardEditData items. A tap on a field opens the edit
     * popup when logged in and the login prompt otherwise. No data is loaded here; initData fills
     * the fields later.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_card, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.my_business_card));
        TextView tvSettings = (TextView) view.findViewById(R.id.tv_right);
        tvSettings.setText(getString(R.string.settings));
        tvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the page as left, so returning from settings makes initData reload the
                // card and the verification status.
                isSkipPage = true;
                // 跳转到设置
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });
        tvStatus = (TextView) view.findViewById(R.id.tv_verify_status);
        ivOkStatus = (ImageView) view.findViewById(R.id.iv_ok_verify);
        // Starts in the unverified look until initVerify runs. The tag stays null until then, so a
        // tap on the status label does nothing before that.
        ivOkStatus.setVisibility(View.GONE);
        tvStatus.setText("认证");
        tvStatus.setOnClickListener(this);
        btSave = (Button) view.findViewById(R.id.bt_save);
        btSave.setOnClickListener(this);

        // Card width is the screen width less Util.dip2px(20). For example, a 1080 px screen with
        // a 60 px margin gives a 1020 px card.
        int businessCardW = Util.screenWH(getActivity())[0] - Util.dip2px(getContext(), 20);
        TextView tvAddress = (TextView) view.findViewById(R.id.tv_address);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvJobtitle = (TextView) view.findViewById(R.id.tv_jobtitle);
        TextView tvCompanyName = (TextView) view.findViewById(R.id.tv_company_name);
        TextView tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        TextView tvCompanyAddress = (TextView) view.findViewById(R.id.tv_company_address);
        TextView tvWeixin = (TextView) view.findViewById(R.id.tv_weixin);
        TextView tvEmail = (TextView) view.findViewById(R.id.tv_email);
        TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);

        // 设置名片比例
        View parent = view.findViewById(R.id.rl_card_parent);
        ViewGroup.LayoutParams pLp = parent.getLayoutParams();
        pLp.width = businessCardW;
        // The height follows from Card_Ratio, truncated to whole pixels.
        pLp.height = (int) (businessCardW / Card_Ratio);
        parent.setLayoutParams(pLp);

        // 设置名片组件位置
        RelativeLayout.LayoutParams lp;
        // Margins are set through RelativeLayout params, so these views must be children of a
        // RelativeLayout or the cast throws ClassCastException.
        lp = (RelativeLayout.LayoutParams) tvAddress.getLayoutParams();
        lp.topMargin = (int) (Address_Top * businessCardW);
        lp.leftMargin = (int) (Address_Left * businessCardW);
        tvAddress.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
        lp.topMargin = (int) (Name_Top * businessCardW);
        lp.leftMargin = (int) (Name_Left * businessCardW);
        // Only the name and the three left-column fields get a computed width; the others keep the
        // width from the layout file.
        lp.width = (int) (Name_W * businessCardW);
        tvName.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvJobtitle.getLayoutParams();
        lp.topMargin = (int) (Jobtitle_Top * businessCardW);
        lp.leftMargin = (int) (Jobtitle_Left * businessCardW);
        tvJobtitle.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvCompanyName.getLayoutParams();
        lp.topMargin = (int) (Company_Name_Top * businessCardW);
        lp.leftMargin = (int) (LeftLayout_Left * businessCardW);
        lp.width = (int) (LeftLayout_W * businessCardW);
        tvCompanyName.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvCompanyAddress.getLayoutParams();
        lp.topMargin = (int) (Company_Address_Top * businessCardW);
        lp.leftMargin = (int) (LeftLayout_Left * businessCardW);
        lp.width = (int) (LeftLayout_W * businessCardW);
        tvCompanyAddress.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvComment.getLayoutParams();
        lp.topMargin = (int) (Comment_Top * businessCardW);
        lp.leftMargin = (int) (LeftLayout_Left * businessCardW);
        lp.width = (int) (LeftLayout_W * businessCardW);
        tvComment.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvPhone.getLayoutParams();
        lp.topMargin = (int) (Phone_Top * businessCardW);
        lp.leftMargin = (int) (RightLayout_Left * businessCardW);
        tvPhone.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvWeixin.getLayoutParams();
        lp.topMargin = (int) (Weixin_Top * businessCardW);
        lp.leftMargin = (int) (RightLayout_Left * businessCardW);
        tvWeixin.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) tvEmail.getLayoutParams();
        lp.topMargin = (int) (Email_Top * businessCardW);
        lp.leftMargin = (int) (RightLayout_Left * businessCardW);
        tvEmail.setLayoutParams(lp);

        mTitleList = getResources().getStringArray(R.array.card_hint_title_factory);

        // The list order fixes the indices that initData and postUpCardInfo read: 0 name, 1 phone,
        // 2 address (sent as city), 3 company, 4 job title, 5 company address, 6 weixin, 7 email,
        // 8 comment. card_hint_title_factory must keep the same order and hold at least 9 entries.
        // A view made again (after onDestroyView) gets a new list for its new text views.
        mCardEditDataArray.clear();
        mCardEditDataArray.add(new CardEditData(tvName, mTitleList[0], true, false));
        mCardEditDataArray.add(new CardEditData(tvPhone, mTitleList[1], true, true));
        mCardEditDataArray.add(new CardEditData(tvAddress, mTitleList[2], true, false));
        mCardEditDataArray.add(new CardEditData(tvCompanyName, mTitleList[3], true, false));
        mCardEditDataArray.add(new CardEditData(tvJobtitle, mTitleList[4], true, false));
        mCardEditDataArray.add(new CardEditData(tvCompanyAddress, mTitleList[5], false, false));
        mCardEditDataArray.add(new CardEditData(tvWeixin, mTitleList[6], false, false));
        mCardEditDataArray.add(new CardEditData(tvEmail, mTitleList[7], false, false));
        mCardEditDataArray.add(new CardEditData(tvComment, mTitleList[8], false, false));
        // Phone items get the phone input type and the rest plain text. The loop index is captured
        // so each click opens the popup for its own item, and the title doubles as the empty-field
        // hint.
        for (int i = 0; i < mCardEditDataArray.size(); i++) {
            final int position = i;
            final CardEditData cardEditData = mCardEditDataArray.get(i);
            if (cardEditData.isPhone) {
                cardEditData.inputType = EditorInfo.TYPE_CLASS_PHONE;
            } else cardEditData.inputType = EditorInfo.TYPE_CLASS_TEXT;
            cardEditData.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This tap reads the login state from SharedPreferencesManage, while onClick
                    // reads BaseAppData.isLogin.
                    if (SharedPreferencesManage.getInstance(getContext()).isLogin())
                        editPopupWindow((TextView) view, position);
                    else notLogin();
                }
            });
            cardEditData.textView.setHint(cardEditData.inputTitle);
        }

        isCreateView = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but initData only acts while isSkipPage is set.
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the view exists are ignored. Becoming visible loads the data;
        // becoming hidden sets isSkipPage, so the fields reload the next time the fragment is
        // shown.
        if (isCreateView) {
            if (getUserVisibleHint()) {
                initData();
            } else isSkipPage = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isCreateView = false;
        // The next view loads the saved card into its new fields.
        isSkipPage = true;
        // Makes the next initData copy the stored card values from BaseAppData into the newly
        // built items.
        BaseAppData.getInstance(getContext()).isRefreshCard = true;
    }

    /**
     * Shows a centered login prompt. setJumpBan(true) is paired with setJumpBan(false) in the
     * dismiss listener, so the ban lasts as long as the popup is open. The left button sets
     * isSkipPage before starting the login flow, so the card reloads afterwards; the right button
     * only closes the popup.
     */
    private void notLogin() {
        ((BaseActivity1) getActivity()).setJumpBan(true);
        ConfirmPopupWindow confirmPopupWindow = new ConfirmPopupWindow(getContext(), "对名片进行操作需要登录", "去登陆", "再看看");
        confirmPopupWindow.setPopupWindowListener(new ConfirmPopupWindow.PopupWindowListener() {
            @Override
            public void left() {
                isSkipPage = true;
                Util.touristLogin(getActivity(), Constants.LOGIN1);
            }

            @Override
            public void right() {
            }
        });
        confirmPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ((BaseActivity1) getActivity()).setJumpBan(false);
            }
        });
        confirmPopupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * 认证
     */
    private void initVerify(String verify) {
        // A null status leaves the views and the tag as they are. VERIFY_ALREADY hides the label
        // and shows the check icon; VERIFY_IN and any other value show label text with the icon
        // hidden. The tag set here decides what a tap on the label does in onClick.
        if (verify != null) {
            if (verify.equals(BaseAppData.VERIFY_ALREADY)) {
                // 已经认证
                ivOkStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTag(BaseAppData.VERIFY_ALREADY);
            } else if (verify.equals(BaseAppData.VERIFY_IN)) {
                // 认证中
                ivOkStatus.setVisibility(View.GONE);
                tvStatus.setText("认证中");
                tvStatus.setTag(BaseAppData.VERIFY_IN);
            } else {
                ivOkStatus.setVisibility(View.GONE);
                tvStatus.setText("认证");
                tvStatus.setTag(BaseAppData.VERIFY_NOT);
            }
        }
    }

    private void initCard() {
        BaseAppData baseAppData = BaseAppData.getInstance(getContext());
    }

    /**
     * Clears isSkipPage on entry, so repeated resumes or visibility changes that do not leave the
     * page skip the reload. isSkipPage is set again on leaving for settings, verification or
     * login, on hiding, and on view destruction. Nothing happens while BaseAppData reports logged
     * out.
     */
    private void initData() {
        if (isSkipPage) {
            isSkipPage = false;
            BaseAppData baseAppData = BaseAppData.getInstance(getContext());
            if (baseAppData.isLogin) {
                // Stored values replace contentText only while isRefreshCard is set. The flag is
                // then cleared, so later calls reuse the current contentText.
                if (baseAppData.isRefreshCard) {
                    baseAppData.isRefreshCard = false;
                    mCardEditDataArray.get(0).setContentText(baseAppData.name);
                    mCardEditDataArray.get(1).setContentText(baseAppData.phone);
                    mCardEditDataArray.get(2).setContentText(baseAppData.userAddress);
                    mCardEditDataArray.get(3).setContentText(baseAppData.companyName);
                    mCardEditDataArray.get(4).setContentText(baseAppData.jobtitle);
                    mCardEditDataArray.get(5).setContentText(baseAppData.companyAddress);
                    mCardEditDataArray.get(6).setContentText(baseAppData.weixin);
                    mCardEditDataArray.get(7).setContentText(baseAppData.email);
                    mCardEditDataArray.get(8).setContentText(baseAppData.comment);
                }
                // Resets every field to its last loaded or saved value, which drops unsaved edits
                // when the user leaves and returns. The text is set without autoSplitText
                // wrapping.
                for (CardEditData itemdata : mCardEditDataArray) {
                    itemdata.showText = itemdata.contentText;
                    itemdata.textView.setText(itemdata.showText);
                }
                initVerify(baseAppData.verify);
                // Asks the server for the verification status each time the data is reloaded.
                getUserInfo(baseAppData.token);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The status label and the save button both require BaseAppData.isLogin; otherwise the
        // login prompt is shown.
        if (BaseAppData.getInstance(getContext()).isLogin) {
            switch (v.getId()) {
                case R.id.tv_verify_status:
                    // The tag from initVerify picks the action. Null or VERIFY_ALREADY does
                    // nothing and VERIFY_IN shows a waiting toast. VERIFY_NOT opens
                    // VerifyActivity, with isSkipPage set so the status reloads on return.
                    String tag = (String) v.getTag();
                    if (tag != null) {
                        if (!tag.equals(BaseAppData.VERIFY_ALREADY)) {
                            if (tag.equals(BaseAppData.VERIFY_IN)) {
                                ToastSet.showText(getContext(), "您的信息正在认证中,请稍候");
                            } else {
                                isSkipPage = true;
                                Intent intent = new Intent(getActivity(), VerifyActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                case R.id.bt_save:
                    postUpCardInfo();
                    break;
            }
        } else notLogin();
    }

    /**
     * 进入编辑框
     */
    private void editPopupWindow(final TextView view, int pos) {
        // Positions outside the list are ignored. The popup starts from showText, so it shows the
        // current unsaved value rather than the saved one, and the jump ban is held while the
        // popup is open.
        if (pos < mCardEditDataArray.size()) {
            ((BaseActivity1) getActivity()).setJumpBan(true);
            final CardEditData item = mCardEditDataArray.get(pos);
            CardEditPopupWindow cardEditPopupWindow = new CardEditPopupWindow(getActivity(), pos, item.inputTitle, item.showText, item.inputType);
            cardEditPopupWindow.setPopupWindowListener(new CardEditPopupWindow.PopupWindowListener() {
                @Override
                public void comfirm(int position, String content) {
                    // Only a changed value is stored and redrawn. showText keeps the raw content,
                    // while the text view gets a copy wrapped by autoSplitText at the view's
                    // current width.
                    if (!item.showText.equals(content)) {
                        item.showText = content;
                        // 文本框有修改
                        autoSplitText(view, view.getWidth(), content);
                    }
                }

                @Override
                public void cancel() {
                }
            });
            cardEditPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ((BaseActivity1) getActivity()).setJumpBan(false);
                }
            });
            cardEditPopupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 拆分自动换行(每一行拆分)
     */
    private void autoSplitText(TextView tv, int tvWidth, String str) {
        // Hard-wraps str to tvWidth pixels by inserting newlines. Lines that fit are kept as they
        // are. A wider line is built char by char; when the running width passes tvWidth, a
        // newline is added, the width is reset, and the same char is measured again on the new
        // line. With tvWidth 100 and 30 px chars, "abcd" becomes "abc\nd". A null str leaves the
        // view unchanged.
        if (str != null) {
            final Paint tvPaint = tv.getPaint(); //paint，包含字体等信息
            //如果一段文本宽度一行显示不下，则拆分
            String[] rawTextLines = str.replaceAll("\r", "").split("\n");
            StringBuilder sbNewText = new StringBuilder();
            for (String rawTextLine : rawTextLines) {
                if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                    //如果整行宽度在控件可用宽度之内，就不处理了
                    sbNewText.append(rawTextLine);
                } else {
                    float lineWidth = 0;
                    for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                        char ch = rawTextLine.charAt(cnt);
                        lineWidth += tvPaint.measureText(String.valueOf(ch));
                        if (lineWidth <= tvWidth) {
                            sbNewText.append(ch);
                        } else {
                            sbNewText.append("\n");
                            lineWidth = 0;
                            --cnt;
                        }
                    }
                }
                // A newline follows every line, including the last one.
                sbNewText.append("\n");
            }
            //把结尾多余的\n去掉
            if (!str.endsWith("\n")) {
                // The final newline is removed unless str itself ended in one: "ab" gives "ab",
                // while "ab\n" keeps "ab\n". An empty str also ends as "".
                sbNewText.deleteCharAt(sbNewText.length() - 1);
            }
            tv.setText(sbNewText.toString());
        }
    }

    /**
     * 发送名片信息
     */
    private void postUpCardInfo() {
        // Checks the required fields and skips the request when nothing changed. Otherwise it
        // sends all nine showText values and, on success, stores them as the saved card.
        final UserInfoParam data = new UserInfoParam();
        // 判断是否有必填项没填
        for (CardEditData item : mCardEditDataArray) {
            // Required items must not be empty. A required phone value of exactly 11 characters
            // passes without the Util.isMobile check; any other length must pass Util.isMobile.
            // The first failing item shows a toast and stops the save.
            if (item.isEssential) {
                if (item.isPhone) {
                    if (item.showText.length() == 0) {
                        ToastSet.showText(getContext(), "必须输入" + item.inputTitle);
                        return;
                    }

                    if (item.showText.length() == 11) continue;

                    if (!Util.isMobile(item.showText)) {
                        ToastSet.showText(getContext(), "请输入正确的" + item.inputTitle);
                        return;
                    }
                } else {
                    if (item.showText.length() == 0) {
                        ToastSet.showText(getContext(), "必须输入" + item.inputTitle);
                        return;
                    }
                }
            }
        }
        boolean isChange = false;
        // Any item whose showText differs from its contentText counts as a change. With no change,
        // the success toast is shown and no request is sent.
        for (CardEditData item : mCardEditDataArray) {
            if (!item.contentText.equals(item.showText)) isChange = true;
        }
        // 判断是否有修改
        if (!isChange) {
            ToastSet.showText(getContext(), "保存成功");
            return;
        }
        // Disabled while the request is pending so a second save cannot start; both callbacks
        // enable it again.
        btSave.setEnabled(false);

        // The token comes from SharedPreferencesManage here, while getUserInfo is passed
        // BaseAppData.token.
        data.token = SharedPreferencesManage.getInstance(getContext()).getUserToken();
        data.name = mCardEditDataArray.get(0).showText;
        data.phone = mCardEditDataArray.get(1).showText;
        data.city = mCardEditDataArray.get(2).showText;
        data.company = mCardEditDataArray.get(3).showText;
        data.jobtitle = mCardEditDataArray.get(4).showText;
        data.address = mCardEditDataArray.get(5).showText;
        data.weixin = mCardEditDataArray.get(6).showText;
        data.email = mCardEditDataArray.get(7).showText;
        data.comment = mCardEditDataArray.get(8).showText;
        Http.getInstance().postUpCardInfo(data, new Callback<BaseRes2<Object>>() {
            @Override
            public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
                btSave.setEnabled(true);
                // An unsuccessful HTTP status or an empty body does nothing beyond re-enabling the
                // button.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        BaseRes2<Object> res = response.body();
                        // Code 0 writes every field to preferences, has BaseAppData refresh from
                        // them, and sets contentText to showText, so the next change check
                        // compares against what was saved. Code 250 calls loginLose, and any other
                        // code shows the server message.
                        if (res.code == 0) {
                            // 写进配置文件
                            SharedPreferencesManage sharedPreferencesManage = SharedPreferencesManage.getInstance(getContext());
                            sharedPreferencesManage.setCardName(data.name);
                            sharedPreferencesManage.setCardPhone(data.phone);
                            sharedPreferencesManage.setCardAddress(data.city);
                            sharedPreferencesManage.setCardCompanyName(data.company);
                            sharedPreferencesManage.setCardJobtitle(data.jobtitle);
                            sharedPreferencesManage.setCardCompanyAddress(data.address);
                            sharedPreferencesManage.setCardEmail(data.email);
                            sharedPreferencesManage.setCardWeixin(data.weixin);
                            sharedPreferencesManage.setCardComment(data.comment);
                            BaseAppData.getInstance(getContext()).refreshCardData();

                            for (CardEditData item : mCardEditDataArray) {
                                item.contentText = item.showText;
                            }
                            ToastSet.showText(getContext(), "保存成功");
                        } else if (res.code == 250) {
                            ((BaseActivity1) getActivity()).loginLose();
                        } else ToastSet.showText(getContext(), res.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
                btSave.setEnabled(true);
                // A failure only calls Util.isNetAvailable. The edits stay in showText, so saving
                // can be retried.
                Util.isNetAvailable(getContext());
            }
        });
    }

    private void getUserInfo(String token) {
        // Skips the request if one is already pending.
        if (mUserInfoCall == null) {
            mUserInfoCall = Http.getInstance().getUserInfo(token, new Callback<BaseRes2<LoginData>>() {
                @Override
                public void onResponse(Call<BaseRes2<LoginData>> call, Response<BaseRes2<LoginData>> response) {
                    mUserInfoCall = null;
                    // The result is dropped when there is no activity or it is finishing, because
                    // the handler goes on to use getActivity and getContext.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                BaseRes2<LoginData> res = response.body();
                                if (res.code == 0) {
                                    LoginData loginInfo = res.data;
                                    if (loginInfo != null) {
                                        // The status is stored in BaseAppData first, and the views
                                        // are then updated from the value BaseAppData holds.
                                        BaseAppData.getInstance(getContext()).setVerify(loginInfo.verify);
                                        initVerify(BaseAppData.getInstance(getContext()).verify);
                                    }
                                } else if (res.code == 250) {
                                    ((BaseActivity1) getActivity()).loginLose();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseRes2<LoginData>> call, Throwable t) {
                    mUserInfoCall = null;
                }
            });
        }
    }
}
