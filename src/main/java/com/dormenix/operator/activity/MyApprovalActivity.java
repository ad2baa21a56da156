/*
 * Shows one ApplicationListFragment, created with the argument 3, and forwards text from the
 * search box to it. A search runs on the keyboard's search action or on the search button, and
 * both hide the keyboard first. A search also runs, with an empty key, whenever the box is
 * emptied.
 */
package com.dormenix.operator.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.ui.fragment.ApplicationListFragment;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.PendingResult;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyApprovalActivity extends TitleBarActivity {
    public EditText searchEdit;
    /**
     * This instance is created along with the activity. When there is saved state, onCreate
     * replaces it with the fragment the manager restored, so search reaches the one on screen.
     */
    public ApplicationListFragment approvalFragment = new ApplicationListFragment(3);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_approval);

        searchEdit = findViewById(R.id.et_search);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                search(this, searchEdit.getText().toString());
                return true;
            }
            return false;
        });
        searchEdit.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box runs the search with an empty key right away, without a button
                // press. Edits that leave text behind search only when asked.
                if (TextUtils.isEmpty(s.toString())) {
                    search(MyApprovalActivity.this, "");
                }
            }
        });

        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                search(MyApprovalActivity.this, searchEdit.getText().toString());
            }
        });
        // A recreated activity gets its list back from the fragment manager; adding it again would
        // show it twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_fg_container, approvalFragment).commit();
        } else {
            approvalFragment = (ApplicationListFragment) getSupportFragmentManager().findFragmentById(R.id.ll_fg_container);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPending(PendingResult message) {

    }

    /**
     * Goes through the field, so it uses whichever fragment onCreate left there.
     */
    public static void search(MyApprovalActivity activity, String key) {
        activity.approvalFragment.search(key);
    }
}
