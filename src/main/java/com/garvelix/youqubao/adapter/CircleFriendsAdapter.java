/*
 * Shows circle-of-friends posts in a RecyclerView using three row layouts: a link card, a grid of
 * up to nine pictures, or a single picture whose width follows the image's aspect ratio. Each bind
 * stores the adapter position in itemView's tag, and every holder reads that tag back in
 * updateDisplay and onClick to find its data item. Text wrapping runs once per item, and its fold
 * state is kept on the data item so it survives recycling. Sharing pictures starts
 * SharePicLoadThead, which downloads images into a temp folder and reports back through mHander.
 * The flags is9PicShare and isStopSharePicLoadThead stop two shares from overlapping and let the
 * loading dialog cancel a running download.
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

public class CircleFriendsAdapter extends BaseListAdapter<CircleFriendListData> {

    private LayoutInflater mInflater;

    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder picks the layout
     * and holder class from it.
     */
    private final int LinkType = 0;
    private final int Pic9Type = 1;
    private final int Pic1Type = 2;

    // 多图分享线程的消息及其状态
    private final int Pic9 = 999;
    /**
     * These go in arg1 of a message whose what is Pic9. handleMessage launches the system share
     * only for Pic9Ok and shows a toast only for Pic9Error with text. Pic9Cancel therefore just
     * clears the busy flag and hides the dialog.
     */
    private final int Pic9Error = 7;
    private final int Pic9Cancel = 8;
    private final int Pic9Ok = 9;

    private Activity mActivity;
    private AdapterCallBack mAdapterCallBack;

    /**
     * Pixel sizes are worked out once from the screen width when the adapter is built and are
     * reused by every holder.
     */
    private int mTextContentW;
    private int mPic9W;
    private int mPic1MaxW;
    private int mPic1MinW;
    private int mPic1H;


    public CircleFriendsAdapter(Activity activity, AdapterCallBack adapterCallBack) {
        // Example on a 1080 px wide screen at density 3: text width 1080 - 222 = 858,
        // single-picture max 858 - 66 = 792, grid cell (858 - 90) / 3 = 256, single-picture min
        // 150, and single-picture height 510.
        mTextContentW = Util.screenWH(activity)[0] - Util.dip2px(activity, 74);
        mPic1MaxW = mTextContentW - Util.dip2px(activity, 22);
        mPic9W = (mTextContentW - Util.dip2px(activity, 30)) / 3;
        mPic1MinW = Util.dip2px(activity, 50);
        mPic1H = Util.dip2px(activity, 170);
        mAdapterCallBack = adapterCallBack;
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }


    /**
     * Receives the circle_type of the row whose head image or type label was tapped.
     */
    public interface AdapterCallBack {
        void onClickType(String type);
    }


    @Override
    public int getItemCount() {
        return getDataList().size();
    }


    @Override
    public int getItemViewType(int position) {
        // A circle_mode of "0" gives a link row. Any other number gives Pic1Type when
        // content_array holds exactly one entry, and Pic9Type otherwise, including when the list
        // is null. Integer.parseInt throws NumberFormatException for null or non-numeric text, so
        // those rows also fall back to Pic9Type.
        CircleFriendListData dataItem = getDataList().get(position);
        int state;
        try {
            if (Integer.parseInt(dataItem.circle_mode) == 0) {
                state = LinkType;
            } else {
                state = dataItem.content_array != null && dataItem.content_array.size() == 1 ? Pic1Type : Pic9Type;
            }
        } catch (NumberFormatException e) {
            state = Pic9Type;
        }
        return state;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type that is neither LinkType nor Pic9Type inflates the single-picture layout.
        return viewType == LinkType ? new LinkHolder(mInflater.inflate(R.layout.fragment_circle_friends_item1, parent, false)) : viewType == Pic9Type ? new Pic9Holder(mInflater.inflate(R.layout.fragment_circle_friends_item2, parent, false)) : new Pic1Holder(mInflater.inflate(R.layout.fragment_circle_friends_item3, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tag has to be written before updateDisplay, because updateDisplay and every click
        // handler look up the data through it. Rewriting it on each bind makes a recycled view
        // point at its new row.
        holder.itemView.setTag(position);
        if (holder instanceof BaseHolder) {
            ((BaseHolder) holder).updateDisplay();
        }
    }


    /**
     * pos is the list row and position is the index of the tapped picture. Both the original and
     * the reduced URL lists go to the preview screen, which opens at that index.
     */
    private void preview(int pos, int position) {
        CircleFriendListData dataitem = getDataList().get(pos);
        Intent i = new Intent(mActivity, PreviewPicActivity.class);
        i.putStringArrayListExtra("preview_orig_url_list", dataitem.content_array_orig);
        i.putStringArrayListExtra("preview_omit_url_list", dataitem.content_array);
        i.putExtra("preview_position", position);
        mActivity.startActivity(i);
        mActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }


    /**
     * Holds the header, text, fold toggle, time and send views shared by all three layouts.
     * Subclasses call super.onClick first and then handle their own ids, including tv_a_send,
     * which is registered here but not handled here. They also call super.updateDisplay before
     * filling in their own views.
     */
    class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView ivHead;
        protected TextView tvType;
        protected TextView tvContent;
        protected TextView tvUnfolded;
        protected TextView tvTime;
        protected TextView tvSend;


        public BaseHolder(View v) {
            super(v);
            ivHead = (ImageView) v.findViewById(R.id.iv_head);
            tvType = (TextView) v.findViewById(R.id.tv_type);
            tvContent = (TextView) v.findViewById(R.id.tv_content);
            tvUnfolded = (TextView) v.findViewById(R.id.tv_unfolded);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvSend = (TextView) v.findViewById(R.id.tv_a_send);

            tvUnfolded.setOnClickListener(this);
            tvSend.setOnClickListener(this);
            ivHead.setOnClickListener(this);
            tvType.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The same position tag set in onBindViewHolder, so the click acts on the row
            // currently shown.
            int pos = (int) itemView.getTag();
            switch (v.getId()) {
                case R.id.tv_type:
                case R.id.iv_head:
                    if (mAdapterCallBack != null) {
                        mAdapterCallBack.onClickType(getDataList().get(pos).circle_type);
                    }
                    break;
                case R.id.tv_unfolded:
                    // The toggle only does something when the state is non-null, that is, when
                    // autoSplitText found more than four lines. The flipped value is written back
                    // to the data item so a later rebind keeps the user's choice.
                    Boolean state = getDataList().get(pos).unfoldedState;
                    if (state != null) {
                        getDataList().get(pos).unfoldedState = state = !state;
                        setUnfolded(state);
                    }
                    break;
            }

        }

        /**
         * 自动换行
         * 判断一段内容大于四行，就记录该数据为可折叠（false），不满四行，是null
         *
         * @param tv
         * @param tvWidth 文本可用宽度
         * @param data
         */
        private void autoSplitText(TextView tv, int tvWidth, CircleFriendListData data) {
            // Null desc leaves the view with whatever desc2 already set. Carriage returns are
            // removed and the text is split on newlines. A line that fits tvWidth is copied as is.
            // A longer line is rebuilt one character at a time, adding up character widths and
            // inserting a newline when the total would pass tvWidth. The --cnt step makes the
            // character that overflowed be measured again at the start of the new line, with the
            // width reset to 0. Each wrap adds to lineNum.
            if (data.desc != null) {
                final Paint tvPaint = tv.getPaint();
                String[] rawTextLines = data.desc.replaceAll("\r", "").split("\n");
                int lineNum = rawTextLines.length;
                StringBuilder sbNewText = new StringBuilder();
                for (String rawTextLine : rawTextLines) {
                    if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                        sbNewText.append(rawTextLine);
                    } else {
                        float lineWidth = 0;
                        for (int cnt = 0; cnt != rawTextLine.length(); cnt++) {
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
                    // A newline follows every source line. split drops trailing empty strings, so
                    // "a\n" yields only "a" and the builder ends with "a\n". That extra newline is
                    // kept and counted as a line only when desc itself ends with a newline;
                    // otherwise the final newline is removed.
                    sbNewText.append("\n");
                }
                if (!data.desc.endsWith("\n")) {
                    sbNewText.deleteCharAt(sbNewText.length() - 1);
                } else {
                    lineNum++;
                }
                // Example: "ab\ncd", where both lines fit, gives lineNum 2, so the state is null
                // and the toggle is hidden. Six short lines give 6 > 4, so the state becomes
                // false: foldable and shown collapsed.
                if (lineNum > 4) {
                    data.unfoldedState = false;
                } else {
                    data.unfoldedState = null;
                }
                // The wrapped text is cached in desc2 so later binds can show it without measuring
                // again.
                data.desc2 = sbNewText.toString();
                tv.setText(data.desc2);
            }
        }


        /**
         * Null hides the toggle. True shows every line and labels the toggle pack_up. False limits
         * the text to four lines with an ellipsis at the end and labels the toggle full_text.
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
            int pos = (int) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            ImageLoaderUtil.loadBitmap(mActivity, data.headicon, ivHead);
            tvType.setText(data.circle_type_name);

            // Cached wrapped text is shown first. On an item's first bind isNeedCheck is set, so
            // autoSplitText measures it, replaces the text and sets the fold state. Clearing the
            // flag afterwards keeps a later rebind from resetting a fold state the user has
            // changed.
            tvContent.setText(data.desc2);
            if (data.isNeedCheck) {
                autoSplitText(tvContent, mTextContentW, data);
                data.isNeedCheck = false;
            }
            setUnfolded(data.unfoldedState);
            tvTime.setText(Util.getTimeElapse(data.create_time));
        }
    }


    /**
     * Link row: tapping the link area opens WebActivity with the post's id, text, thumbnail,
     * content URL and title. Tapping send opens a share popup for that same page.
     */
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
            // pos is final so the anonymous Runnable and the popup listener can use it after the
            // click has returned.
            final int pos = (int) itemView.getTag();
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
                    // Util.isCanShare is given a Runnable that builds the share popup. shareRecord
                    // below is called on every send tap once isCanShare returns, before any share
                    // target is chosen.
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            final SharePopupWindow popupWindow = new SharePopupWindow(mActivity);
                            popupWindow.setHideType(SharePopupWindow.MAILBOX);
                            popupWindow.setPopupWindowListener(new SharePopupWindow.PopupWindowListener() {
                                @Override
                                public void share(int type) {
                                    // The size check covers the list shrinking between opening the
                                    // popup and picking a target. Any type not matched below keeps
                                    // the WEIXIN default.
                                    if (pos < getDataList().size()) {
                                        CircleFriendListData itemData = getDataList().get(pos);
                                        SHARE_MEDIA media = SHARE_MEDIA.WEIXIN;
                                        if (type == SharePopupWindow.WEI_XIN) {
                                            media = SHARE_MEDIA.WEIXIN;
                                        } else if (type == SharePopupWindow.WEIXIN_CIRCLE) {
                                            media = SHARE_MEDIA.WEIXIN_CIRCLE;
                                        } else if (type == SharePopupWindow.QQ) {
                                            media = SHARE_MEDIA.QQ;
                                        } else if (type == SharePopupWindow.SINA) {
                                            media = SHARE_MEDIA.SINA;
                                        }
                                        String weburl = itemData.content;
                                        // The share key is added as a query parameter. A URL with
                                        // no "?" gets "?sharekey=…", and one that already has a
                                        // query such as "?id=1" gets "&sharekey=…". If content is
                                        // null, the URL stays null.
                                        if (weburl != null) {
                                            if (weburl.indexOf("?") == -1) {
                                                weburl = weburl + "?";
                                            } else {
                                                weburl = weburl + "&";
                                            }
                                            weburl = weburl + "sharekey=" + SharedPreferencesManage.getInstance(mActivity).getWebSharekey();
                                        }
                                        Util.shareTo(mActivity, popupWindow, itemData.title, itemData.desc, itemData.thumbnail, weburl, media);
                                    }
                                }
                            });
                            // The popup is centred over the activity's content root view.
                            popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                        }
                    });
                    Util.shareRecord(BaseAppData.getInstance(mActivity).token, getDataList().get(pos).circleid);
                    break;
            }
        }


        @Override
        public void updateDisplay() {
            super.updateDisplay();
            int pos = (int) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            tvLink.setText(data.title);
            ImageLoaderUtil.loadBitmap(mActivity, data.thumbnail, ivLink);
        }
    }


    /**
     * Grid row with nine fixed cells. Cells past the picture count are hidden, and tapping a cell
     * opens the preview at that cell's index.
     */
    class Pic9Holder extends BaseHolder {
        private ArrayList<ImageView> mArrayView;

        public Pic9Holder(final View v) {
            super(v);
            mArrayView = new ArrayList<ImageView>() {{
                add((ImageView) v.findViewById(R.id.iv_1));
                add((ImageView) v.findViewById(R.id.iv_2));
                add((ImageView) v.findViewById(R.id.iv_3));
                add((ImageView) v.findViewById(R.id.iv_4));
                add((ImageView) v.findViewById(R.id.iv_5));
                add((ImageView) v.findViewById(R.id.iv_6));
                add((ImageView) v.findViewById(R.id.iv_7));
                add((ImageView) v.findViewById(R.id.iv_8));
                add((ImageView) v.findViewById(R.id.iv_9));
            }};

            // Every cell is made a square of mPic9W, for example 256 × 256 px in the 1080 px
            // example above.
            for (int i = 0; i < mArrayView.size(); i++) {
                ViewGroup.LayoutParams params = mArrayView.get(i).getLayoutParams();
                params.width = mPic9W;
                params.height = params.width;
                mArrayView.get(i).setLayoutParams(params);
                mArrayView.get(i).setOnClickListener(this);
            }
        }


        @Override
        public void onClick(View v) {
            super.onClick(v);
            final int pos = (int) itemView.getTag();
            switch (v.getId()) {
                case R.id.tv_a_send:
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            // is9PicShare blocks a second download while one is running; only
                            // mHander clears it. Dismissing the loading dialog sets the stop flag,
                            // which the thread checks around each download. The share uses the
                            // original-size URLs and the type name as its title.
                            if (!is9PicShare) {
                                is9PicShare = true;
                                isStopSharePicLoadThead = false;
                                ((BaseActivity1) mActivity).showDialog(mActivity.getString(R.string.on_loading), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        isStopSharePicLoadThead = true;
                                    }
                                });
                                SystemShareData dara = new SystemShareData();
                                CircleFriendListData itemData = getDataList().get(pos);
                                dara.title = itemData.circle_type_name;
                                dara.content = itemData.desc;
                                dara.urlList = itemData.content_array_orig;
                                new SharePicLoadThead(dara, MApplication.getContext()).start();
                            }
                        }
                    });
                    Util.shareRecord(BaseAppData.getInstance(mActivity).token, getDataList().get(pos).circleid);
                    break;
                // Cells iv_1 to iv_9 map to preview indexes 0 to 8.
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
            }
        }

        @Override
        public void updateDisplay() {
            super.updateDisplay();

            int pos = (int) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            // A null list is replaced with an empty one, which hides all nine cells. Hiding cells
            // at or past picNum also clears images left over from a recycled row that had more
            // pictures.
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
     * Single-picture row with a fixed height, whose width is derived from the bitmap. On the first
     * bind the image is loaded off screen to measure it. The width is then stored on the data item
     * and the list is refreshed, so the next bind uses the known width.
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
            final int pos = (int) itemView.getTag();
            switch (v.getId()) {
                case R.id.iv_a_map:
                    preview(pos, 0);
                    break;
                case R.id.tv_a_send:
                    Util.isCanShare((BaseActivity1) mActivity, new Runnable() {
                        @Override
                        public void run() {
                            if (!is9PicShare) {
                                is9PicShare = true;
                                isStopSharePicLoadThead = false;
                                ((BaseActivity1) mActivity).showDialog(mActivity.getString(R.string.on_loading), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        isStopSharePicLoadThead = true;
                                    }
                                });
                                SystemShareData dara = new SystemShareData();
                                CircleFriendListData itemData = getDataList().get(pos);
                                dara.title = itemData.circle_type_name;
                                dara.content = itemData.desc;
                                dara.urlList = itemData.content_array_orig;
                                new SharePicLoadThead(dara, MApplication.getContext()).start();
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
            int pos = (int) itemView.getTag();
            CircleFriendListData data = getDataList().get(pos);
            ViewGroup.LayoutParams params = ivAMap.getLayoutParams();
            params.height = mPic1H;
            // While w is -1 the width is unknown. The view takes the minimum width and stays
            // INVISIBLE, so the row keeps its height without showing a distorted image, and
            // MSimpleTarget measures the bitmap. Once w is known, Glide loads the picture straight
            // into the view at exactly that size.
            if (data.w == -1) {
                params.width = mPic1MinW;
                ivAMap.setLayoutParams(params);
                ivAMap.setVisibility(View.INVISIBLE);
                Glide.with(mActivity).load(data.content_array.get(0)).asBitmap().into(new MSimpleTarget(pos));
            } else {
                params.width = data.w;
                ivAMap.setLayoutParams(params);
                ivAMap.setVisibility(View.VISIBLE);
                Glide.with(mActivity).load(data.content_array.get(0)).override(params.width, mPic1H).into(ivAMap);
            }
        }

        /**
         * Captures the data item and position when the request is made, so a late result can be
         * checked against what the row now shows.
         */
        private class MSimpleTarget extends SimpleTarget<Bitmap> {
            private CircleFriendListData itemData;
            private int position;

            public MSimpleTarget(int pos) {
                itemData = getDataList().get(pos);
                position = pos;
            }


            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                // 只有该位置仍是同一条数据时才记录宽度
                if (position < getDataList().size() && getDataList().get(position).equals(itemData)) {
                    // The bitmap is scaled to height mPic1H, so width = mPic1H × bitmapWidth /
                    // bitmapHeight. Multiplying by 1.0f first avoids integer division. With mPic1H
                    // = 510: a 400 × 800 image gives 255, which is kept. A 1600 × 400 image gives
                    // 2040, clamped to 792. A 100 × 1000 image gives 51, raised to 150.
                    float w = 1.0f * mPic1H / bitmap.getHeight() * bitmap.getWidth();
                    if (w > mPic1MaxW) {
                        itemData.w = mPic1MaxW;
                    } else if (w > mPic1MinW) {
                        itemData.w = (int) w;
                    } else {
                        itemData.w = mPic1MinW;
                    }
                    // The refresh is posted through mHander so notifyDataSetChanged runs on that
                    // handler's thread. It rebinds the row, which now takes the branch for a known
                    // width.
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
     * Set before a share thread starts and cleared in handleMessage, whatever the result.
     */
    private boolean is9PicShare;
    /**
     * volatile because the dialog's dismiss listener writes it while the loader thread reads it
     * between downloads.
     */
    private volatile boolean isStopSharePicLoadThead;
    /**
     * Carries both the posted refresh runnables and the Pic9 messages from SharePicLoadThead.
     * Every Pic9 message, whether success, error or cancel, clears is9PicShare and hides the
     * loading dialog. Success also records the current time before handing the saved file URIs to
     * the system share.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Pic9) {
                SystemShareData data = (SystemShareData) msg.obj;
                if (data != null) {
                    if (msg.arg1 == Pic9Ok) {
                        // 多图加载完成，调用系统分享
                        SharedPreferencesManage.getInstance(mActivity).setLastTimeTempOperation(System.currentTimeMillis());
                        Util.shareSystemMultiplePic(mActivity, data.title, data.content, data.uriList);
                    } else if (msg.arg1 == Pic9Error && data.errorText != null) {
                        ToastSet.showText(mActivity, data.errorText);
                    }
                }
                is9PicShare = false;
                ((BaseActivity1) mActivity).hideDialog();
            }
        }
    };

    /**
     * Downloads a post's pictures into local files and then reports one of Pic9Ok, Pic9Error or
     * Pic9Cancel. The constructor runs on the calling thread and puts the post text on the
     * clipboard; null data or null content puts an empty string there instead.
     */
    private class SharePicLoadThead extends Thread {
        private Context context;
        private SystemShareData mData;

        public SharePicLoadThead(SystemShareData data, Context context) {
            this.context = context;
            mData = data;
            String content = "";
            if (data != null && data.content != null) {
                content = data.content;
            }
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("text", content);
            clipboardManager.setPrimaryClip(myClip);
        }

        @Override
        public void run() {
            // A null or empty URL list, or no temp path, ends the run with an error. The temp
            // folder is emptied only when Util.isDeleteTemp says so, and it is created when
            // missing.
            if (mData.urlList != null && mData.urlList.size() > 0) {
                String newPath = Util.getTempPicPath(context);
                if (newPath == null) {
                    send("没有找到可用存储!", Pic9Error);
                    return;
                } else {
                    if (mData.uriList == null) {
                        mData.uriList = new ArrayList<>();
                    }

                    File file = new File(newPath);
                    if (Util.isDeleteTemp(context)) {
                        if (file.exists()) {
                            for (File old : file.listFiles()) old.delete();
                        }
                    }
                    file.mkdirs();

                    try {
                        // Glide's get() blocks until each download finishes, so the stop flag is
                        // checked both before and after it. Each file is named from the MD5 of its
                        // URL, giving the same name for the same URL. Because names are appended
                        // directly to newPath, that path has to end with a separator for the files
                        // to land inside the folder.
                        for (String url : mData.urlList) {
                            if (isStopSharePicLoadThead) {
                                send(null, Pic9Cancel);
                                return;
                            }
                            File downloadedFile = Glide.with(context).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                            if (isStopSharePicLoadThead) {
                                send(null, Pic9Cancel);
                                return;
                            }
                            File picFile = new File(newPath + MD5Utils.getMD5(url.getBytes()) + ".jpg");
                            if (Util.copyFile(downloadedFile.getAbsolutePath(), picFile.getAbsolutePath())) {
                                mData.uriList.add(Uri.fromFile(picFile));
                            } else {
                                // A failed copy is thrown here so that the catch below reports it
                                // as the same load error as any other failure.
                                throw new Exception("复制图片失败!");
                            }
                        }

                        // With fewer than nine pictures, a generated share card is written as JPEG
                        // at quality 100 and added as one more image; for example, three pictures
                        // produce four URIs. The try-with-resources closes the stream before the
                        // bitmap is recycled.
                        if (mData.uriList.size() < 9) {
                            Bitmap bitmap = Util.drawShareCard(context);
                            file = new File(newPath + "cardSharePic.jpg");
                            if (file.exists()) {
                                file.delete();
                            }
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                            }
                            bitmap.recycle();
                            mData.uriList.add(Uri.fromFile(file));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        send("数据加载失败!", Pic9Error);
                        return;
                    }
                }
            } else {
                send("数据加载失败!", Pic9Error);
                return;
            }

            send(null, Pic9Ok);
        }

        /**
         * Puts the error text on the shared data object and sends it as the message object, with
         * the state in arg1 and what set to Pic9. mHander handles it on its own thread.
         */
        private void send(String text, int state) {
            mData.errorText = text;
            mHander.sendMessage(mHander.obtainMessage(Pic9, state, 0, mData));
        }
    }

}
