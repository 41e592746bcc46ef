/*
 * Binds a list of circle posts into a RecyclerView with three row layouts: a link card, a grid of
 * up to nine images, or one image whose width follows its aspect ratio. onBindViewHolder stores
 * the row position in the itemView tag, and each holder reads that tag to find its item in
 * getDataList(). BaseHolder wraps and folds the post text for all three layouts. Sharing images
 * starts SharePicLoadThead, which downloads the original images into a temp folder and posts its
 * result to mHander, which then opens the system multi-image share or shows an error. is9PicShare
 * blocks a second share while one is loading, and isStopSharePicLoadThead lets a dismissed loading
 * dialog cancel the download.
 */
package com.garvelix.youqubao.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.garvelix.youqubao.MApplication;
import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.SystemShareData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseListAdapter;
import com.garvelix.youqubao.ui.PreviewPicActivity;
import com.garvelix.youqubao.ui.WebActivity;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.MD5Utils;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.SharePopupWindow;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CircleFriendDetailsAdapter extends BaseListAdapter<CircleFriendListData> {
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder maps each one to its own row
     * layout.
     */
    private final int LinkType = 0;
    private final int Pic9Type = 1;
    private final int Pic1Type = 2;
    private LayoutInflater mInflater;
    private int mTextContentW;
    private int mPic1MaxW;
    private int mPic1MinW;
    private int mPic1H;
    private int mPic9W;
    private Activity mActivity;
    /**
     * Pic9 is the message `what` that mHander handles; Pic9Error, Pic9Cancel and Pic9Ok are passed
     * in arg1 to say how the image download ended.
     */
    private final int Pic9 = 999;
    private final int Pic9Error = 7;
    private final int Pic9Cancel = 8;
    private final int Pic9Ok = 9;
    /**
     * Set true when an image share starts and cleared only in mHander, so taps on send while
     * images are loading are ignored.
     */
    private boolean is9PicShare = false;
    /**
     * Volatile because the UI thread sets it when the dialog is dismissed while SharePicLoadThead
     * reads it between downloads.
     */
    private volatile boolean isStopSharePicLoadThead;
    /**
     * Handler() with no Looper argument binds to the looper of the thread that constructs the
     * adapter, so the messages and runnables posted from the worker thread and from Glide run
     * there.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome, including cancel, clears is9PicShare and hides the dialog, so a new
            // share can start afterwards.
            if (msg.what == Pic9) {
                SystemShareData data = (SystemShareData) msg.obj;
                if (data != null) {
                    if (msg.arg1 == Pic9Ok) {
                        SharedPreferencesManage.getInstance(mActivity).setLastTimeTempOperation(System.currentTimeMillis());
                        Util.shareSystemMultiplePic(mActivity, data.title, data.content, data.uriList);
                    } else {
                        // A cancel is sent with null text and no toast, so only Pic9Error with a
                        // message is shown to the user.
                        if (msg.arg1 == Pic9Error && data.errorText != null) {
                            ToastSet.showText(mActivity, data.errorText);
                        }
                    }
                }
                is9PicShare = false;
                ((BaseActivity1) mActivity).hideDialog();
            }
        }
    };

    public CircleFriendDetailsAdapter(Activity activity) {
        // Example: with a 1080 px screen and dip2px giving 3 px per dp, mTextContentW = 1080 - 72
        // = 1008, mPic1MaxW = 1008 - 66 = 942, mPic9W = (1008 - 90) / 3 = 306, mPic1MinW = 150 and
        // mPic1H = 510.
        mTextContentW = Util.screenWH(activity)[0] - Util.dip2px(activity, 24);
        mPic1MaxW = mTextContentW - Util.dip2px(activity, 22);
        mPic9W = (mTextContentW - Util.dip2px(activity, 30)) / 3;
        mPic1MinW = Util.dip2px(activity, 50);
        mPic1H = Util.dip2px(activity, 170);
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return getDataList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // circle_mode "0" gives a link row. Any other number with exactly one image in
        // content_array gives a single-image row. Everything else uses the grid: a mode that fails
        // to parse, such as null, or a list with zero or several images. For example, mode "1"
        // with three images gives Pic9Type.
        CircleFriendListData dataItem = getDataList().get(position);
        try {
            int type = Integer.parseInt(dataItem.circle_mode);
            if (type == 0) {
                return LinkType;
            } else {
                if (dataItem.content_array != null && dataItem.content_array.size() == 1) {
                    return Pic1Type;
                }
            }
        } catch (NumberFormatException e) {
        }
        return Pic9Type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // Any type other than LinkType or Pic9Type gets the single-image layout.
        return viewType == LinkType ?
                new LinkHolder(mInflater.inflate(R.layout.activity_circle_friends_details_item1, parent, false)) :
                viewType == Pic9Type ?
                        new Pic9Holder(mInflater.inflate(R.layout.activity_circle_friends_details_item2, parent, false))
                        : new Pic1Holder(mInflater.inflate(R.layout.activity_circle_friends_details_item3, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        // The tag must be set before updateDisplay, because every holder method reads its position
        // from itemView's tag, not from this parameter.
        holder.itemView.setTag(position);

        if (holder instanceof BaseHolder) {
            ((BaseHolder) holder).updateDisplay();
        }
    }

    /**
     * pos is the item index and position is the image index within that item. The preview screen
     * receives both the original and the reduced image lists and the index to start at.
     */
    private void preview(int pos, int position) {
        CircleFriendListData dataitem = getDataList().get(pos);
        //跳转到大图浏览
        Intent intent = new Intent(mActivity, PreviewPicActivity.class);
        intent.putStringArrayListExtra("preview_orig_url_list", dataitem.content_array_orig);
        intent.putStringArrayListExtra("preview_omit_url_list", dataitem.content_array);
        intent.putExtra("preview_position", position);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Subclasses call super.onClick first, which handles the fold toggle, and then handle their
     * own view ids, including tv_a_send, which BaseHolder registers but does not handle.
     */
    class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView tvContent;
        protected TextView tvUnfolded;
        protected TextView tvTime;
        protected TextView tvSend;

        public BaseHolder(View v) {
            super(v);
            tvContent = (TextView) v.findViewById(R.id.tv_content);
            tvUnfolded = (TextView) v.findViewById(R.id.tv_unfolded);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvSend = (TextView) v.findViewById(R.id.tv_a_send);
            tvUnfolded.setOnClickListener(this);
            tvSend.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.tv_unfolded:
                    // A null unfoldedState means the text fits in four lines and has no toggle, so
                    // only a non-null state is flipped.
                    Boolean state = getDataList().get(pos).unfoldedState;
                    if (state != null) {
                        state = !state;
                        getDataList().get(pos).unfoldedState = state;
                        setUnfolded(state);
                    }
                    break;
            }
        }

        /**
         * Puts hard line breaks into desc so that each line fits tvWidth, as measured with the
         * TextView's own Paint. It counts the resulting lines and sets unfoldedState to false
         * (collapsed, with a toggle) when there are more than four, or to null when there are not.
         * The wrapped text is cached in desc2.
         */
        private void autoSplitText(final TextView tv, int tvWidth,
                                   CircleFriendListData data) {
            if (data.desc != null) {
                final String rawText = data.desc; //原始文本
                final Paint tvPaint = tv.getPaint(); //paint，包含字体等信息
                // Removing \r keeps CRLF text from being measured with a stray character. split
                // without a limit drops trailing empty strings, and the check at the end handles a
                // final newline.
                final String[] rawTextLines = rawText.replaceAll("\r", "").split("\n"); //按行分割原始文本
                int lineNum = rawTextLines.length;
                //循环处理每行
                StringBuilder sbNewText = new StringBuilder();
                for (String rawTextLine : rawTextLines) {
                    //如果整行宽度在控件可用宽度之内，就不处理了
                    if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                        sbNewText.append(rawTextLine);
                    } else {
                        //如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符分组
                        float lineWidth = 0;
                        // Example: tvWidth 100 and every character 30 px wide, so "abcd" adds
                        // a=30, b=60, c=90, then d=120 is too wide. A newline is added, the width
                        // resets, and --cnt retries d on the new line, giving "abc\nd" and one
                        // extra line.
                        for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                            char ch = rawTextLine.charAt(cnt);
                            lineWidth += tvPaint.measureText(String.valueOf(ch));
                            if (lineWidth <= tvWidth) {
                                sbNewText.append(ch);
                            } else {
                                sbNewText.append("\n");
                                lineWidth = 0;
                                lineNum++;
                                --cnt;
                            }
                        }
                    }
                    // Every line ends with a newline here, and the last one is removed below
                    // unless desc itself ended with a newline.
                    sbNewText.append("\n");
                }

                //把结尾多余的\n去掉
                if (!data.desc.endsWith("\n")) {
                    sbNewText.deleteCharAt(sbNewText.length() - 1);
                } else {
                    lineNum++;
                }
                // The threshold of four lines matches setMaxLines(4) in setUnfolded, so the toggle
                // appears only when the collapsed view would cut text.
                if (lineNum > 4) {
                    data.unfoldedState = false;
                } else {
                    data.unfoldedState = null;
                }
                // Later binds show the cached desc2 without measuring again.
                data.desc2 = sbNewText.toString();
                tv.setText(data.desc2);
            }
        }

        /**
         * null hides the toggle. true expands the text to any number of lines and labels the
         * toggle pack_up. false limits the text to four lines with an ending ellipsis and labels
         * it full_text.
         */
        public void setUnfolded(Boolean is) {
            if (is != null) {
                tvUnfolded.setVisibility(View.VISIBLE);
                if (is) {
                    tvContent.setMaxLines(Integer.MAX_VALUE);
                    tvContent.setEllipsize(null);
                    tvUnfolded.setText(mActivity.getString(R.string.pack_up));
                } else {
                    tvContent.setMaxLines(4);
                    tvContent.setEllipsize(TextUtils.TruncateAt.END);
                    tvUnfolded.setText(mActivity.getString(R.string.full_text));
                }
            } else {
                tvUnfolded.setVisibility(View.GONE);
            }
        }

        public void updateDisplay() {
            int pos = (Integer) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            // Text is wrapped and measured only while isNeedCheck is set, and the flag is then
            // cleared. Later binds therefore keep the user's fold state, which autoSplitText would
            // otherwise reset to false.
            tvContent.setText(data.desc2);
            if (data.isNeedCheck) {
                autoSplitText(tvContent, mTextContentW, data);
                data.isNeedCheck = false;
            }
            setUnfolded(data.unfoldedState);
            tvTime.setText(Util.getTimeElapse(data.create_time));
        }
    }

    class LinkHolder extends BaseHolder {
        private ImageView ivLink;
        private TextView tvLink;

        public LinkHolder(View v) {
            super(v);
            ivLink = (ImageView) v.findViewById(R.id.iv_link);
            tvLink = (TextView) v.findViewById(R.id.tv_link);
            v.findViewById(R.id.ll_link).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            // The position is read at click time and kept final so the share Runnable and the
            // popup listener can use it later.
            final int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.ll_link:
                    Intent intent = new Intent(mActivity, WebActivity.class);
                    intent.putExtra(WebActivity.WEB_ID, getDataList().get(pos).circleid);
                    intent.putExtra(WebActivity.WEB_DESC, getDataList().get(pos).desc);
                    intent.putExtra(WebActivity.WEB_TITLE_PIC_URL, getDataList().get(pos).thumbnail);
                    intent.putExtra(WebActivity.WEB_URL, getDataList().get(pos).content);
                    intent.putExtra(WebActivity.WEB_TITLE_NAME, getDataList().get(pos).title);
                    intent.putExtra(WebActivity.WEB_BACK_NAME, mActivity.getString(R.string.circle_of_friends));
                    mActivity.startActivity(intent);
                    break;
                case R.id.tv_a_send:
                    // The popup is built inside the Runnable given to Util.isCanShare. shareRecord
                    // below runs right after the isCanShare call is made, not inside the Runnable.
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            SharePopupWindow popupWindow = new SharePopupWindow(mActivity);
                            popupWindow.setHideType(SharePopupWindow.MAILBOX);
                            popupWindow.setPopupWindowListener(new SharePopupWindow.PopupWindowListener() {

                                @Override
                                public void share(int type) {
                                    // The list may shrink between opening the popup and picking a
                                    // target, so an out-of-range position shares nothing.
                                    if (pos < getDataList().size()) {
                                        CircleFriendListData itemData = getDataList().get(pos);
                                        // WEIXIN is the default for any type that matches none of
                                        // the branches.
                                        SHARE_MEDIA media = SHARE_MEDIA.WEIXIN;
                                        if (type == SharePopupWindow.WEI_XIN) {//微信
                                            media = SHARE_MEDIA.WEIXIN;
                                        } else if (type == SharePopupWindow.WEIXIN_CIRCLE) {//微信圈
                                            media = SHARE_MEDIA.WEIXIN_CIRCLE;
                                        } else if (type == SharePopupWindow.QQ) {//qq
                                            media = SHARE_MEDIA.QQ;
                                        } else if (type == SharePopupWindow.SINA) {//sina
                                            media = SHARE_MEDIA.SINA;
                                        }
                                        String weburl = itemData.content;
                                        if (weburl != null) {
                                            // The sharekey is added as a query parameter: "a/b"
                                            // becomes "a/b?sharekey=K" and "a/b?id=1" becomes
                                            // "a/b?id=1&sharekey=K". A null content URL is passed
                                            // on as null.
                                            if (weburl.indexOf("?") == -1) {
                                                weburl = weburl + "?";
                                            } else {
                                                weburl = weburl + "&";
                                            }
                                            weburl = weburl + "sharekey=" + SharedPreferencesManage.getInstance(mActivity).getWebSharekey();
                                        }
                                        Util.shareTo(mActivity, popupWindow, itemData.title, itemData.desc, itemData.thumbnail,
                                                weburl, media);
                                    }
                                }
                            });
                            // The popup is centred over the activity's root content view.
                            popupWindow.showAtLocation((View) mActivity.findViewById(android
                                    .R.id.content), Gravity.CENTER, 0, 0);
                        }
                    });
                    Util.shareRecord(BaseAppData.getInstance(mActivity).token, getDataList().get(pos).circleid);
                    break;
            }
        }

        @Override
        public void updateDisplay() {
            super.updateDisplay();
            int pos = (Integer) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            tvLink.setText(data.title);
            ImageLoaderUtil.loadBitmap(mActivity, data.thumbnail, ivLink);
        }
    }

    /**
     * Keeps nine fixed image cells, shows one cell per image in content_array and hides the rest.
     */
    class Pic9Holder extends BaseHolder {
        private ArrayList<ImageView> mArrayView;

        public Pic9Holder(View v) {
            super(v);
            // An anonymous ArrayList subclass filled by an instance initializer. The order iv_1 to
            // iv_9 gives the index used both for content_array and for preview.
            mArrayView = new ArrayList<ImageView>() {
                {
                    add((ImageView) v.findViewById(R.id.iv_1));
                    add((ImageView) v.findViewById(R.id.iv_2));
                    add((ImageView) v.findViewById(R.id.iv_3));
                    add((ImageView) v.findViewById(R.id.iv_4));
                    add((ImageView) v.findViewById(R.id.iv_5));
                    add((ImageView) v.findViewById(R.id.iv_6));
                    add((ImageView) v.findViewById(R.id.iv_7));
                    add((ImageView) v.findViewById(R.id.iv_8));
                    add((ImageView) v.findViewById(R.id.iv_9));
                }
            };

            for (int i = 0; i < mArrayView.size(); i++) {
                ViewGroup.LayoutParams params = mArrayView.get(i).getLayoutParams();
                // Each cell is made a square of mPic9W. This is done once per holder because the
                // size does not depend on the item.
                params.width = mPic9W;
                params.height = params.width;
                mArrayView.get(i).setLayoutParams(params);
                mArrayView.get(i).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            final int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                // Each cell opens the preview at its zero-based image index.
                case R.id.iv_1:
                    preview(pos, 0);
                    break;
                case R.id.iv_2:
                    preview(pos, 1);
                    break;
                case R.id.iv_3:
                    preview(pos, 2);
                    break;
                case R.id.iv_4:
                    preview(pos, 3);
                    break;
                case R.id.iv_5:
                    preview(pos, 4);
                    break;
                case R.id.iv_6:
                    preview(pos, 5);
                    break;
                case R.id.iv_7:
                    preview(pos, 6);
                    break;
                case R.id.iv_8:
                    preview(pos, 7);
                    break;
                case R.id.iv_9:
                    preview(pos, 8);
                    break;
                case R.id.tv_a_send:
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            // Skips the tap while another share is loading.
                            // isStopSharePicLoadThead is reset so that an earlier cancel does not
                            // stop the new download.
                            if (!is9PicShare) {
                                is9PicShare = true;
                                isStopSharePicLoadThead = false;
                                ((BaseActivity1) mActivity).showDialog(mActivity.getString(R.string.on_loading),
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Dismissing the loading dialog asks the worker to
                                                // stop. The worker checks the flag before and after
                                                // each download.
                                                isStopSharePicLoadThead = true;
                                            }
                                        });
                                SystemShareData shareData = new SystemShareData();
                                CircleFriendListData itemData = getDataList().get(pos);
                                shareData.title = itemData.circle_type_name;
                                shareData.content = itemData.desc;
                                // The share downloads content_array_orig, the original images, not
                                // the reduced list shown in the grid.
                                shareData.urlList = itemData.content_array_orig;
                                // The thread gets the application context, not mActivity. It uses
                                // that context for the clipboard, for Glide and for the temp path.
                                new SharePicLoadThead(shareData, MApplication.getContext()).start();
                            }
                        }
                    });
                    Util.shareRecord(BaseAppData.getInstance(mActivity).token, getDataList().get(pos).circleid);
                    break;
            }
        }

        @Override
        public void updateDisplay() {
            super.updateDisplay();
            int pos = (Integer) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            // A null list is replaced on the item itself, so later binds and picNum see an empty
            // list and all nine cells are hidden. With more than nine images only the first nine
            // are shown.
            if (data.content_array == null) {
                data.content_array = new ArrayList<>();
            }
            int picNum = data.content_array.size();
            for (int i = 0; i < mArrayView.size(); i++) {
                if (i < picNum) {
                    mArrayView.get(i).setVisibility(View.VISIBLE);
                    ImageLoaderUtil.loadBitmap(mActivity, data.content_array.get(i), mArrayView.get(i));
                } else {
                    mArrayView.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows one image at a fixed height of mPic1H, with a width taken from the bitmap's aspect
     * ratio and kept between mPic1MinW and mPic1MaxW.
     */
    class Pic1Holder extends BaseHolder {
        private ImageView ivAMap;

        public Pic1Holder(View v) {
            super(v);
            ivAMap = (ImageView) v.findViewById(R.id.iv_a_map);
            ivAMap.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            final int pos = (Integer) itemView.getTag();
            switch (v.getId()) {
                case R.id.iv_a_map:
                    preview(pos, 0);
                    break;
                case R.id.tv_a_send:
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            // Same share flow as the grid row: a guarded start, a cancellable
                            // dialog, and a download of the original images.
                            if (!is9PicShare) {
                                is9PicShare = true;
                                isStopSharePicLoadThead = false;
                                ((BaseActivity1) mActivity).showDialog(mActivity.getString(R.string.on_loading),
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                isStopSharePicLoadThead = true;
                                            }
                                        });
                                SystemShareData shareData = new SystemShareData();
                                CircleFriendListData itemData = getDataList().get(pos);
                                shareData.title = itemData.circle_type_name;
                                shareData.content = itemData.desc;
                                shareData.urlList = itemData.content_array_orig;
                                new SharePicLoadThead(shareData, MApplication.getContext()).start();
                            }
                        }
                    });
                    Util.shareRecord(BaseAppData.getInstance(mActivity).token, getDataList().get(pos).circleid);
                    break;
            }
        }

        @Override
        public void updateDisplay() {
            super.updateDisplay();
            int pos = (Integer) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            ViewGroup.LayoutParams params = ivAMap.getLayoutParams();
            params.height = mPic1H;
            // A width of -1 means it has not been measured yet. The view gets the minimum width
            // and is made INVISIBLE, keeping its space, while Glide loads the bitmap into
            // MSimpleTarget. MSimpleTarget stores the width and refreshes the list, so the next
            // bind takes the else branch.
            if (data.w == -1) {
                params.width = mPic1MinW;
                ivAMap.setLayoutParams(params);
                ivAMap.setVisibility(View.INVISIBLE);
                Glide.with(mActivity).load(data.content_array.get(0)).asBitmap().into(new MSimpleTarget(pos));
            } else {
                params.width = data.w;
                ivAMap.setLayoutParams(params);
                ivAMap.setVisibility(View.VISIBLE);
                // override makes Glide decode the image at the size it is displayed at.
                Glide.with(mActivity).load(data.content_array.get(0)).override(params.width, mPic1H).into(ivAMap);
            }
        }

        private class MSimpleTarget extends SimpleTarget<Bitmap> {

            /**
             * The item and position are captured when the request is made so the result can be
             * checked against the list when it arrives.
             */
            private CircleFriendListData itemData;
            private int position;

            public MSimpleTarget(int pos) {
                itemData = getDataList().get(pos);
                position = pos;
            }

            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                // The width is stored only if the same item is still at that position. Otherwise
                // the bitmap is ignored and the item keeps its unmeasured width.
                if (position < getDataList().size() && getDataList().get(position).equals(itemData)) {
                    // Width is mPic1H scaled by the bitmap's aspect ratio. With mPic1H 510: a
                    // 400x300 bitmap gives 680 and is kept. A 2000x500 bitmap gives 2040 and is
                    // clamped to mPic1MaxW. A 100x1000 bitmap gives 51 and is raised to mPic1MinW.
                    float w = 1.0f * mPic1H / bitmap.getHeight() * bitmap.getWidth();
                    if (w > mPic1MaxW) {
                        itemData.w = mPic1MaxW;
                    } else if (w > mPic1MinW) {
                        itemData.w = (int) w;
                    } else {
                        itemData.w = mPic1MinW;
                    }
                    // The refresh is posted through mHander, so notifyDataSetChanged runs on that
                    // handler's looper and rebinds every row, letting this row use the new width.
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Downloads each original image, copies it to the temp folder as a file URI, may add a share
     * card image, and reports the result through send().
     */
    private class SharePicLoadThead extends Thread {
        private SystemShareData mData;
        private Context context;

        /**
         * This constructor runs on the calling thread before start(), copying the post text to the
         * clipboard. Null content is copied as an empty string.
         */
        public SharePicLoadThead(SystemShareData data, Context context) {
            this.context = context;
            mData = data;
            String content = "";
            if (data != null && data.content != null) {
                content = data.content;
            }
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context
                    .CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("text", content);
            clipboardManager.setPrimaryClip(myClip);
        }

        @Override
        public void run() {
            if (mData.urlList != null && mData.urlList.size() > 0) {
                // A null temp path is reported as a storage error before anything is downloaded.
                String newPath = Util.getTempPicPath(context);
                if (newPath == null) {
                    send("没有找到可用存储!", Pic9Error);
                } else {
                    if (mData.uriList == null) {
                        mData.uriList = new ArrayList<>();
                    }

                    File file = new File(newPath);
                    // Old files in the temp folder are deleted only when Util.isDeleteTemp allows
                    // it. mkdirs afterwards makes sure the folder exists.
                    if (Util.isDeleteTemp(context) && file.exists()) {
                        for (File old : file.listFiles()) old.delete();
                    }
                    file.mkdirs();
                    try {
                        for (String url : mData.urlList) {
                            // Checking for cancel before and after each blocking download means a
                            // dismissed dialog stops the work within one image.
                            if (isStopSharePicLoadThead) {
                                send(null, Pic9Cancel);
                                return;
                            }
                            // downloadOnly(...).get() blocks this worker thread until Glide has
                            // the file. A failure throws and reaches the catch below.
                            File downloadedFile = Glide.with(context).load(url).downloadOnly(Target.SIZE_ORIGINAL,
                                    Target.SIZE_ORIGINAL).get();
                            if (isStopSharePicLoadThead) {
                                send(null, Pic9Cancel);
                                return;
                            }
                            // The file name is the MD5 of the URL plus .jpg, so the same URL
                            // always maps to the same file. A repeated URL adds a second URI for
                            // that one file.
                            File picFile = new File(newPath + MD5Utils.getMD5(url.getBytes()) + ".jpg");
                            if (Util.copyFile(downloadedFile.getAbsolutePath(), picFile.getAbsolutePath())) {
                                mData.uriList.add(Uri.fromFile(picFile));
                            } else {
                                // A failed copy is thrown so it takes the same error path as a
                                // failed download.
                                throw new Exception("复制图片失败!");
                            }
                        }
                        // With fewer than nine images the share card is added as the last URI. For
                        // example, three images give four URIs, while nine images give nine.
                        if (mData.uriList.size() < 9) {
                            Bitmap bitmap = Util.drawShareCard(context);
                            File cardFile = new File(newPath + "cardSharePic.jpg");
                            // Any old card file is deleted so the card is written again for this
                            // share.
                            if (cardFile.exists()) {
                                cardFile.delete();
                            }
                            // try-with-resources closes the stream even if compress throws. The
                            // card is saved as a JPEG at quality 100.
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cardFile))) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                            }
                            // Only the saved file is needed from here on, so the bitmap is
                            // recycled.
                            bitmap.recycle();
                            mData.uriList.add(Uri.fromFile(cardFile));
                        }
                    } catch (Exception e) {
                        // Any failure here is reported with one generic message. The return keeps
                        // Pic9Ok from being sent as well.
                        e.printStackTrace();
                        send("数据加载失败!", Pic9Error);
                        return;
                    }
                    send(null, Pic9Ok);
                }
            } else {
                // A null or empty list of original URLs is reported as an error without touching
                // storage.
                send("数据加载失败!", Pic9Error);
            }
        }

        /**
         * The error text is stored on the same SystemShareData object that carries uriList, and
         * the object is posted with the state in arg1. mHander reads both on its own thread.
         */
        private void send(String text, int state) {
            mData.errorText = text;
            mHander.sendMessage(mHander.obtainMessage(Pic9, state, 0, mData));
        }
    }
}
