/*
 * Searches brands by keyword and shows the matches in a three-column grid. Typing only toggles the
 * clear button. A request is sent only when the search view is tapped, through getSearchBrand,
 * which posts the token and the trimmed keyword and fills the adapter's list from the reply. The
 * clear button empties both the field and the list. A server code of 250 hands over to loginLose,
 * and any other non-zero code is shown as a toast.
 */
package com.garvelix.youqubao.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garvelix.youqubao.R;
import com.garvelix.youqubao.adapter.AddFactoryFragmentAdapter;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.base.BaseActivity1;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.network.Http;
import com.garvelix.youqubao.utils.SharedPreferencesManage;
import com.garvelix.youqubao.utils.ToastSet;
import com.garvelix.youqubao.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * to Add Whose Brand to be searched
 */
public class AddFactorySearchActivity extends BaseActivity1 implements View.OnClickListener {

    private View mClearParent;
    private EditText edtSearch;
    private RecyclerView rcList;
    private AddFactoryFragmentAdapter mAdapter;
    /**
     * Keyword whose request is still pending, or null once it ends; used to skip repeated taps on
     * the same keyword.
     */
    private String mCurrentSearchStr;
    /** The keyword sent last: only its reply may fill the list. */
    private String mLastSearchStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_factory_search);

        initView();
    }

    private void initView() {

        View llTitle = findViewById(R.id.ll_title);
        int statusBarHeight = Util.getStatusBarHeight(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0) {
            llTitle.setPadding(0, statusBarHeight, 0, 0);
        }

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        findViewById(R.id.iv_clear_search).setOnClickListener(this);
        mClearParent = findViewById(R.id.ll_clear_parent);

        mClearParent.setVisibility(View.GONE);

        edtSearch = (EditText) findViewById(R.id.edt_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows for any non-empty text, including text made only of
                // spaces.
                if (s.length() > 0) {
                    mClearParent.setVisibility(View.VISIBLE);
                } else {
                    mClearParent.setVisibility(View.GONE);
                }
            }
        });

        rcList = (RecyclerView) findViewById(R.id.rcList);
        mAdapter = new AddFactoryFragmentAdapter(this, this.rcList);
        rcList.setAdapter(mAdapter);
        // Three columns per row; the adapter's data list is what getSearchBrand clears and
        // refills.
        GridLayoutManager glm = new GridLayoutManager(this, 3);
        rcList.setLayoutManager(glm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                break;
            case R.id.tv_search:
                String str = edtSearch.getText().toString();
                // The length check runs on the untrimmed text, while the trimmed text is what gets
                // sent: typing '  abc ' searches for 'abc'.
                if (str != null && str.length() > 0) {
                    getSearchBrand(str.trim());
                }
                break;
            case R.id.iv_clear_search:
                // Setting null empties the field, which fires afterTextChanged and hides the clear
                // button; the list is emptied separately on the next line.
                edtSearch.setText(null);
                mAdapter.clear();
                break;
        }
    }

    /**
     * Requests brands matching the keyword. mCurrentSearchStr holds the keyword in flight and is
     * reset to null on the last keyword's reply and on every failure, so the same keyword can be
     * searched again once the previous call ends. A different keyword is sent even while one is
     * pending, and the older keyword's reply is then dropped.
     */
    private void getSearchBrand(String searchStr) {

        // skip while the same keyword is still being requested
        if (mCurrentSearchStr == null || !mCurrentSearchStr.equals(searchStr)) {
            // Both fields take the new keyword before the call. With 'a' pending and 'b' then
            // sent, the reply for 'a' fails the check against mLastSearchStr and is ignored.
            mCurrentSearchStr = searchStr;
            mLastSearchStr = searchStr;

            String token = SharedPreferencesManage.getInstance(this).getUserToken();
            Http.getInstance().getSearchBrand(token, searchStr, new Callback<BaseRes1<MyBrandData>>() {
                @Override
                public void onResponse(Call<BaseRes1<MyBrandData>> call, Response<BaseRes1<MyBrandData>> response) {
                    if (!searchStr.equals(mLastSearchStr)) {
                        return; // an older keyword's reply, come after a newer search
                    }
                    // This is reset before the result is examined, so an HTTP error or an error
                    // code still lets the same keyword be searched again.
                    mCurrentSearchStr = null;
                    if (response.isSuccessful() && response.body() != null) {
                        BaseRes1<MyBrandData> res = response.body();
                        if (res.code == 0) {
                            // Code 0 replaces the whole list; an empty or missing data set leaves
                            // the grid empty rather than keeping the old results.
                            mAdapter.getDataList().clear();
                            if (res.data != null && res.data.size() > 0) {
                                mAdapter.getDataList().addAll(res.data);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else if (res.code == 250) {
                            loginLose();
                        } else {
                            ToastSet.showText(AddFactorySearchActivity.this, res.msg);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseRes1<MyBrandData>> call, Throwable t) {
                    mCurrentSearchStr = null;
                    // On failure the list is left as it was, and Util.isNetAvailable is called
                    // with this activity.
                    Util.isNetAvailable(AddFactorySearchActivity.this);
                }
            });
        }
    }


}
