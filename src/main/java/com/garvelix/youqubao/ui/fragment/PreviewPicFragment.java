/*
 * Shows one picture from a URL at full width in the vertical list ll_preview_list, with a progress
 * bar shown until the bitmap arrives. onCreateView reads the URL from the arguments that
 * newInstance sets and asks Glide for the bitmap at its original pixel size. In the callback it
 * either adds one view that loads the URL again, or cuts the bitmap into stacked slices of at most
 * wh[1] scaled pixels each. Views are sized in scaled pixels while slices are cut in source
 * pixels, and one scale factor links the two.
 */
package com.garvelix.youqubao.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.garvelix.youqubao.R;
import com.garvelix.youqubao.base.BaseFragment;
import com.garvelix.youqubao.utils.ImageLoaderUtil;
import com.garvelix.youqubao.utils.Util;

public class PreviewPicFragment extends BaseFragment
		implements View.OnTouchListener{
    private String mUrl;
    private String mOmitUrl;
    
    /**
     * Build the fragment through here, because onCreateView reads both strings from
     * getArguments(), and that is null for an instance made with the plain constructor.
     */
    public static PreviewPicFragment newInstance(String url, String omiturl) {
    	PreviewPicFragment fragment = new PreviewPicFragment();
    	// Kept in the arguments, which a fragment rebuilt by the system gets back.
    	Bundle args = new Bundle();
    	args.putString("url", url);
    	args.putString("omiturl", omiturl);
    	fragment.setArguments(args);
		return fragment;
	}
    
    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preview_pic, null);
		mUrl = getArguments().getString("url");
		mOmitUrl = getArguments().getString("omiturl");
		// wh[0] is the width every picture is scaled to and wh[1] is the tallest a single view may
		// be; the callback reads them, which is why they are final.
		final int[] wh = Util.screenWH(getActivity());
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.myProgressBar);  
        final LinearLayout ll_preview_list = (LinearLayout) view.findViewById(R.id.ll_preview_list);  
        // SIZE_ORIGINAL keeps the bitmap at its full pixel size, so the slice offsets below are in
        // source pixels. The request belongs to this fragment and ends with it.
        Glide.with(this).load(mUrl).asBitmap().into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            	progressBar.setVisibility(View.GONE);  
            	// A picture no taller than the screen once scaled to its width gets one view of screen
            	// height. It is loaded again through ImageLoaderUtil with NO_ACCOUNT, so no placeholder is shown.
            	if((int) (resource.getHeight() * (1f * wh[0] / resource.getWidth())) <= wh[1]) {
            		ImageView imageView = new ImageView(getContext());
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wh[1]);
					imageView.setLayoutParams(lp);
					ll_preview_list.addView(imageView);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					ImageLoaderUtil.loadBitmap(getActivity(), mUrl, imageView, ImageLoaderUtil.NO_ACCOUNT);
            	}else {
            		// Tall image: split it into screen-high slices
            		int originalW = resource.getWidth();// Bitmap的原始宽度
					int originalH = resource.getHeight();// Bitmap的原始高度
					// Example: wh = {1080, 1920} and a 540 x 2000 bitmap give scale 2.0,
					// maxOriginalHeight 960 source rows per slice, totalPreViewH 4000 and viewNum
					// of about 2.08.
					float scale = (1f * wh[0]) / originalW;
					int maxHeight = wh[1];
					int maxOriginalHeight = (int) (maxHeight / scale);
					int totalPreViewH = (int) (originalH * scale);
					float viewNum = (1f * totalPreViewH) / maxHeight;
					// Because the test is i < viewNum, the count rounds up: 2.08 runs i = 0, 1 and
					// 2, while an exact 2.0 runs only 0 and 1.
					for (int i = 0; i < viewNum; i++) {
						try {
							ImageView imageView = new ImageView(getContext());
							// A slice that fits whole gets a full wh[1]-high view; in the example,
							// i = 0 and i = 1 copy rows 0 to 960 and 960 to 1920.
							if (i + 1 <= viewNum) {
								ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
								imageView.setLayoutParams(lp);
								imageView.setImageBitmap(Bitmap.createBitmap(resource, 0, i
										* maxOriginalHeight, originalW,
										maxOriginalHeight));
							} else {
								// The last, partial slice gets the rest of the scaled height, 4000
								// % 1920 = 160, and the rest of the source rows, 2000 - 1920 = 80.
								ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalPreViewH % maxHeight);
								imageView.setLayoutParams(lp);
								imageView.setImageBitmap(Bitmap.createBitmap(resource, 0, i
										* maxOriginalHeight, originalW,
										originalH - i * maxOriginalHeight));
							}
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							ll_preview_list.addView(imageView);
						} catch (Exception e) {
							// A failure while cutting a slice, such as rows running past the
							// bottom of the bitmap, stops the loop and keeps the slices already
							// added.
							e.printStackTrace();
							break;
						}
					} 
            	}
            }
        });
		return view;
	}
	
	/**
	 * Returns false, so this listener consumes no touch event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	
}
