/*
 * Lets the user pick an ID card photo from the camera or gallery, shrink it and submit it for
 * real-name verification. takePhoto opens a picker popup, and the camera or gallery result comes
 * back through onActivityResult, which stores the chosen file path in mPicOrigPath and switches
 * the screen to its preview state. Confirm then starts a chain of steps: cropPic downscales the
 * image to a file, getUpUrl asks the server for an upload address, postUpCardPic uploads the file,
 * and postVerify submits the returned file URL with the saved token. One progress dialog opened in
 * cropPic stays up across the whole chain, and each step's failure branch closes it.
 */
package com.garvelix.youqubao.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.UpUrlData;
import com.garvelix.youqubao.analysis.UpWorkData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseAppData;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.param.SubmitVerifyParam;
import com.garvelix.youqubao.utils.Constants;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;
import com.garvelix.youqubao.view.PicSelectPopupWindow;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyActivity extends BaseActivity1 implements View.OnClickListener {
    /**
     * Text the copy button puts on the clipboard, so the user can paste it once the other app
     * opens.
     */
    private static final String WX_NUMBER = "example_wechat_id";
    private ImageView ivCard;
    private ImageView ivAdd;
    private Button btCopy;
    private View mWeixinParent;
    private Button btSelectPic;
    private Button btConfirm;
    /**
     * Directory from Util.getTempPicPath, found on the first takePhoto call; while it is null,
     * picking is blocked with a no-storage toast.
     */
    private String mTempPicPath;
    /**
     * Path of the picked or captured image. Confirm only starts the upload chain when this is
     * non-null.
     */
    private String mPicOrigPath;
    /**
     * Target file for the downscaled copy. It gets a fresh time-based name on each takePhoto call.
     */
    private String mPicCropPath;
    /**
     * Camera output URI kept from takePic until onActivityResult, because the camera result is
     * read from here and not from the returned Intent.
     */
    private Uri imageUri;
    private Uri imageCropUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        mWeixinParent = findViewById(R.id.rl_weixin);
        findViewById(R.id.ll_back).setOnClickListener(this);
        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setText(getString(R.string.my_business_card));
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("实名认证");
        ivCard = (ImageView) findViewById(R.id.iv_card);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        btCopy = (Button) findViewById(R.id.bt_copy);
        btSelectPic = (Button) findViewById(R.id.bt_select_pic);
        btConfirm = (Button) findViewById(R.id.bt_confirm);
        ivAdd.setOnClickListener(this);
        btCopy.setOnClickListener(this);
        btSelectPic.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        // Start in the picking state, where only the add image is usable until a picture arrives.
        statuSwitch(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_add://选择图片
                takePhoto();
                break;
            case R.id.bt_select_pic://再次选择图片
                takePhoto();
                break;
            case R.id.bt_confirm:
                // Does nothing until a picture has been chosen and found on disk.
                if (mPicOrigPath != null) {
                    cropPic(mPicOrigPath, mPicCropPath);
                }
                break;
            case R.id.bt_copy:
                // Copies the fixed id, then tries to open an external app's launcher activity by
                // explicit component. If that app is missing, the exception is only printed. The
                // screen finishes either way.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", WX_NUMBER);
                clipboardManager.setPrimaryClip(myClip);
                try {
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 状态切换
     *
     * @param is true  选择图片状态  false 加载图片状态
     */
    private void statuSwitch(boolean is) {
        // The picking state hides the contact block and both buttons. The preview state hides the
        // add image and shows the reselect and confirm buttons. The preview branch leaves
        // mWeixinParent untouched, so postVerify can reveal it later.
        if (is) {
            mWeixinParent.setVisibility(View.GONE);
            btSelectPic.setText("选择图片");
            btSelectPic.setVisibility(View.GONE);
            btConfirm.setVisibility(View.GONE);
        } else {
            btSelectPic.setText("重新选择");
            ivAdd.setVisibility(View.GONE);
            btSelectPic.setVisibility(View.VISIBLE);
            btConfirm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拍照或照片
     */
    public void takePhoto() {
        // The temp directory is set up once: any existing file at that path is deleted, then
        // mkdirs creates the path as a directory.
        if (mTempPicPath == null) {
            mTempPicPath = Util.getTempPicPath(this);
            if (mTempPicPath != null) {
                File file = new File(mTempPicPath);
                if (file.exists()) {
                    file.delete();
                }
                file.mkdirs();
            }
        }
        if (mTempPicPath == null) {
            ToastSet.showText(this, "未找到可用存储");
        } else {
            // mTempPicPath is used as a prefix, so the crop name is that path followed by the
            // millisecond timestamp and .jpg.
            mPicCropPath = mTempPicPath + System.currentTimeMillis() + ".jpg";
            PicSelectPopupWindow popupWindow = new PicSelectPopupWindow(this);
            popupWindow.setPopupWindowListener(new PicSelectPopupWindow.PopupWindowListener() {
                @Override
                public void takePic() {
                    // Util.takeCameraOnly2 returns the URI the camera will write to. A null result
                    // means the capture could not start.
                    imageUri = Util.takeCameraOnly2(VerifyActivity.this, Constants.CAMERA_REQUEST_CODE);
                    if (imageUri == null) {
                        ToastSet.showText(VerifyActivity.this, "拍照失败！");
                    }
                }

                @Override
                public void album() {
                    Intent intent = new Intent();
                    // 开启Pictures画面Type设定为image
                    intent.setType("image/*");
                    // 使用Intent.ACTION_PICK这个Action
                    intent.setAction(Intent.ACTION_PICK);
                    // 取得相片后返回本画面
                    startActivityForResult(intent, Constants.IMAGE_REQUEST_CODE);
                }
            });
            popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // On success, both request codes resolve a real file path, require the file to exist, then
        // show it and switch to preview. Any failure clears mPicOrigPath so that confirm does
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.IMAGE_REQUEST_CODE:
                    // For a gallery result, the path comes from the data URI of the returned
                    // Intent.
                    String pathPic = Util.getRealFilePath(this, data.getData());
                    if (pathPic != null) {
                        File file = new File(pathPic);
                        if (file.exists()) {
                            mPicOrigPath = pathPic;
                            ImageLoaderUtil.loadBitmap(this, file, ivCard, ImageLoaderUtil.NO_ACCOUNT);
                            statuSwitch(false);
                        } else {
                            mPicOrigPath = null;
                            ToastSet.showText(this, "获取图片失败！");
                        }
                    } else {
                        mPicOrigPath = null;
                        ToastSet.showText(this, "获取图片失败！");
                    }
                    break;

                case Constants.CAMERA_REQUEST_CODE:
                    // For a camera result, the path comes from imageUri saved in takePic, not from
                    // data.
                    String pathCamera = Util.getRealFilePath(this, imageUri);
                    if (pathCamera != null) {
                        File file = new File(pathCamera);
                        if (file.exists()) {
                            mPicOrigPath = pathCamera;
                            ImageLoaderUtil.loadBitmap(this, file, ivCard, ImageLoaderUtil.NO_ACCOUNT);
                            statuSwitch(false);
                        } else {
                            mPicOrigPath = null;
                            ToastSet.showText(this, "获取图片失败！");
                        }
                    } else {
                        mPicOrigPath = null;
                        ToastSet.showText(this, "获取图片失败！");
                    }
                    break;

                default:
                    break;
            }
        } else {
            // A cancelled or failed capture leaves a file at the camera URI, so that file is
            // deleted and Util.updateGallery is told about the path.
            if (requestCode == Constants.CAMERA_REQUEST_CODE) {
                if (imageUri != null) {
                    String pathCamera = Util.getRealFilePath(this, imageUri);
                    if (pathCamera != null) {
                        File file = new File(pathCamera);
                        if (file.exists()) {
                            file.delete();
                            Util.updateGallery(this, pathCamera);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 图片处理
     *
     * @param orig 原图片路径
     * @param crop 压缩图片保存路径
     */
    private void cropPic(String orig, String crop) {
        // The dialog stays open on success. It is closed by the last network callback or by a
        // failure branch.
        showDialog(getString(R.string.on_submit), NO_CANCEL);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: decodeFile fills outWidth and outHeight and returns no pixels.
            options.inJustDecodeBounds = true;
            Bitmap bitmapBig = BitmapFactory.decodeFile(orig, options);

            // scale is how many times the longer side exceeds 800 px.
            float scale = 0.0f;
            if (options.outWidth > options.outHeight) {
                scale = options.outWidth / 800f;
            } else {
                scale = options.outHeight / 800f;
            }
            // 未压缩时直接上传原图
            String upPath = orig;
            // Only images with a side over 800 are shrunk. For example, 3000x2000 gives scale 3.75
            // and inSampleSize 3 for a subsampled decode, and the second scale below brings the
            // longer side to 800, giving about 800x533. A 640x480 image gives scale 0.8 and is
            // uploaded as it is.
            if (scale > 1) {
                options.inSampleSize = (int) scale;
                options.inJustDecodeBounds = false;
                bitmapBig = BitmapFactory.decodeFile(orig, options);
                // The second scale resizes the subsampled bitmap so that its longer side is
                // exactly 800.
                if (bitmapBig.getWidth() > bitmapBig.getHeight()) {
                    scale = 800f / bitmapBig.getWidth();
                } else {
                    scale = 800f / bitmapBig.getHeight();
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale); //长和宽放大缩小的比例
                Bitmap bitmapSmall = Bitmap.createBitmap(bitmapBig, 0, 0, bitmapBig.getWidth(), bitmapBig.getHeight(), matrix, true);
                // The source bitmap is recycled once the scaled copy exists.
                bitmapBig.recycle();
                File file = new File(crop);
                if (file.exists()) {
                    file.delete();
                }
                // Writes a JPEG at quality 100. The small bitmap is recycled even if writing
                // fails, and any exception reaches the outer catch, which closes the dialog.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                } finally {
                    bitmapSmall.recycle();
                }
                upPath = crop;
            }
            // The chain continues asynchronously, and this method returns with the dialog still
            // showing.
            getUpUrl(new File(upPath));
        } catch (Exception e) {
            e.printStackTrace();
            hideDialog();
            ToastSet.showText(this, "提交失败!");
        }
    }

    /**
     * 上传图片 获取图片上传路径
     */
    private void getUpUrl(final File file) {
        // Asks for an upload server address. The file is passed on only when the body is present,
        // success is set and server is non-null.
        Http.getInstance().getUpUrl(new Callback<UpUrlData>() {
            @Override
            public void onResponse(Call<UpUrlData> call, Response<UpUrlData> response) {
                if (response.body() != null && response.isSuccessful()) {
                    UpUrlData res = response.body();
                    String uploadUrl = res.server;
                    if (res.success && uploadUrl != null) {
                        postUpCardPic(uploadUrl, file);
                        return;
                    }
                }
                hideDialog();
                ToastSet.showText(VerifyActivity.this, "图片上传失败！");
            }

            @Override
            public void onFailure(Call<UpUrlData> call, Throwable t) {
                hideDialog();
                // The toast shows only when the network is available; otherwise only the dialog
                // closes.
                if (Util.isNetAvailable(VerifyActivity.this)) {
                    ToastSet.showText(VerifyActivity.this, "提交失败");
                }
            }
        });
    }

    /**
     * 上传数据
     */
    private void postUpCardPic(String url, File file) {
        // Uploads the file to the address from getUpUrl. The returned path must be non-empty for
        // the chain to continue.
        Http.getInstance().postUpCardPic(url, file, new Callback<UpWorkData>() {
            @Override
            public void onResponse(Call<UpWorkData> call, Response<UpWorkData> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UpWorkData res = response.body();
                    String fileUrl = res.path;
                    if (res.success && fileUrl != null && fileUrl.length() > 0) {
                        postVerify(fileUrl);
                        return;
                    }
                }
                hideDialog();
                ToastSet.showText(VerifyActivity.this, "图片上传失败!");
            }

            @Override
            public void onFailure(Call<UpWorkData> call, Throwable t) {
                hideDialog();
                if (Util.isNetAvailable(VerifyActivity.this)) {
                    ToastSet.showText(VerifyActivity.this, "提交失败");
                }
            }
        });
    }

    /**
     * 提交验证请求
     */
    private void postVerify(String url) {
        // The token comes from BaseAppData and the card URL from the upload response.
        SubmitVerifyParam param = new SubmitVerifyParam();
        param.token = BaseAppData.getInstance(this).token;
        param.cardurl = url;
        Http.getInstance().postSubmitVerify(param, new Callback<BaseRes2<Object>>() {
            @Override
            public void onResponse(Call<BaseRes2<Object>> call, Response<BaseRes2<Object>> response) {
                // This is the last step, so the dialog is closed before any outcome is handled.
                hideDialog();
                if (response.isSuccessful() && response.body() != null) {
                    BaseRes2<Object> res = response.body();
                    // Code 0 marks the account as under verification and reveals the contact
                    // block. Code 250 goes to loginLose, and any other code shows the server
                    // message. An unsuccessful response or empty body shows nothing.
                    if (res.code == 0) {
                        ToastSet.showText(VerifyActivity.this, "提交成功");
                        BaseAppData.getInstance(VerifyActivity.this).setVerify(BaseAppData.VERIFY_IN);
                        mWeixinParent.setVisibility(View.VISIBLE);
                    } else if (res.code == 250) {
                        loginLose();
                    } else {
                        ToastSet.showText(VerifyActivity.this, res.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseRes2<Object>> call, Throwable t) {
                hideDialog();
                if (Util.isNetAvailable(VerifyActivity.this)) {
                    ToastSet.showText(VerifyActivity.this, "提交失败");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
