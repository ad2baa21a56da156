/*
 * Two-tab screen of application lists, whose fragments are built with 1 (pending) and 2 (approved)
 * and paged by a ViewPager whose tab titles come from the adapter. A keyword is sent to both lists
 * at once, from the keyboard's search action or the search button. Clearing the box sends an empty
 * keyword without a press. A PendingResult event rewrites the first tab's title with its count.
 */
package com.dormenix.operator.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.fragment.ApplicationListFragment;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.PendingResult;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApprovalActivity extends TitleBarActivity {

    public ViewPager viewPager;
    public ApprovalPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public EditText searchEdit;
    public TextView searchButton;
    /**
     * These two instances are the ones the pager adapter returns. Holding them here lets the
     * search handlers reach both tabs directly. When the activity is recreated, the adapter
     * restores its own fragments, and instantiateItem points these fields at them.
     */
    public ApplicationListFragment pendingFragment = new ApplicationListFragment(1);
    public ApplicationListFragment approvedFragment = new ApplicationListFragment(2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        pagerAdapter = new ApprovalPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        searchEdit = findViewById(R.id.et_search);
        // Returning true consumes only the search action; every other editor action falls through
        // to default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            boolean search = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                String keyword = searchEdit.getText().toString();
                pendingFragment.search(keyword);
                approvedFragment.search(keyword);
                search = true;
            }
            return search;
        });

        searchEdit.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied box triggers a search here. Non-empty edits wait for the search
                // action or the button.
                if (TextUtils.isEmpty(s.toString())) {
                    applySearch(ApprovalActivity.this, "");
                }
            }
        });

        searchButton = findViewById(R.id.tv_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then searches both tabs with the current text, which may be
                // empty.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                applySearch(ApprovalActivity.this, searchEdit.getText().toString());
            }
        });
    }

    /**
     * Reaches the fragments through the activity's fields, so it searches whichever instances
     * instantiateItem last stored.
     */
    public static void applySearch(ApprovalActivity activity, String keyword) {
        activity.pendingFragment.search(keyword);
        activity.approvedFragment.search(keyword);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPending(PendingResult result) {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            // Only the tab text changes, while getPageTitle still reports 0. If the adapter later
            // calls notifyDataSetChanged, TabLayout rebuilds the tabs from getPageTitle and shows
            // 0 until the next event.
            tab.setText(String.format(getString(R.string.pending_count), result.sum));
        }
    }

    public class ApprovalPagerAdapter extends FragmentStatePagerAdapter {

        public ApprovalPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 maps to the approved list, and getCount keeps positions
            // to 0 and 1.
            if (position == 0) {
                return pendingFragment;
            } else {
                return approvedFragment;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns either a fragment restored from saved state or the one from
            // getItem. The cast holds because both positions only ever yield
            // ApplicationListFragment.
            ApplicationListFragment fragment = (ApplicationListFragment) super.instantiateItem(container, position);
            if (position == 0) {
                pendingFragment = fragment;
            } else {
                approvedFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // The pending title starts with a count of 0 until onPending replaces the tab
                // text.
                return String.format(getString(R.string.pending_count), 0);
            } else {
                return getString(R.string.approved);
            }
        }
    }
}
