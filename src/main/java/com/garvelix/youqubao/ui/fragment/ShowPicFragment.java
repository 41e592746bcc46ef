/*
 * Shows one drawable resource that fills the page. When the next flag is set, it also shows a
 * button that ends the first-run flow: the button records that the app has been opened, starts
 * LoginActivity with a fade, and finishes the host activity. Both values come from the arguments
 * that createFragment writes.
 */
package com.garvelix.youqubao.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.ui.LoginActivity;
import com.garvelix.youqubao.utils.SharedPreferencesManage;

public class ShowPicFragment extends Fragment {
    private int mRes;
    private boolean mIsNext;

    /**
     * onCreateView reads both values from getArguments(), so build the fragment here and not with
     * the plain constructor.
     */
    public static ShowPicFragment createFragment(int res, boolean next) {
        ShowPicFragment fragment = new ShowPicFragment();
        // Kept in the arguments, which a fragment rebuilt by the system gets back.
        Bundle args = new Bundle();
        args.putInt("res", res);
        args.putBoolean("next", next);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, null);
        mRes = getArguments().getInt("res");
        mIsNext = getArguments().getBoolean("next");

        // Only a page created with next shows iv_next; on every other page the view keeps the
        // visibility the layout gives it.
        if (mIsNext) {
            View next = view.findViewById(R.id.iv_next);
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is saved before leaving, so getFirstOpenApp returns false on later
                    // launches; commit has finished writing by the time the activity closes.
                    SharedPreferencesManage.getInstance(getActivity()).setFirstOpenApp(false);
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    // The fade pair applies to the switch just started, and finish then takes this
                    // screen off the back stack.
                    activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    activity.finish();
                }
            });
        }

        ImageView pic = (ImageView) view.findViewById(R.id.iv_pic);
        pic.setImageResource(mRes);
        return view;
    }
}
