/*
 * Lets the user pick one approver from a searchable list and returns the choice to the caller as
 * JSON. On creation it passes the listApprovers call from ApiClient's service to
 * ApkDownloader.request. When a List of approvers arrives on the event bus, it replaces
 * allApprovers and rebuilds filteredApprovers from the current search text, which the adapter
 * displays. Tapping a row marks it as selectedApprover and redraws the list. The confirm button
 * returns the selection with RESULT_OK and finishes.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ApiClient;
import app.image.AvatarTarget;

import app.download.ApkDownloader;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Approver;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApproverListActivity extends TitleBarActivity {

    /**
     * Holds the full list from the last event. filteredApprovers is always a subset in the same
     * order, and it is the list the adapter indexes.
     */
    public List<Approver> allApprovers = new ArrayList<>();
    public List<Approver> filteredApprovers = new ArrayList<>();
    public EditText searchEdit;
    public RecyclerView recyclerView;
    /**
     * Compared by reference when binding. If the list is replaced with other instances, an earlier
     * selection stops showing as checked but is still returned on confirm.
     */
    public Approver selectedApprover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approver_list);
        searchEdit = findViewById(R.id.et_search);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ApproverAdapter());
        searchEdit.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filterByName(s.toString());
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Confirm does nothing until a row has been tapped.
            if (selectedApprover != null) {
                Intent intent = new Intent();
                // The caller must parse the JSON under the key result back into an Approver.
                intent.putExtra("result", new Gson().toJson(selectedApprover));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ApkDownloader.request(ApiClient.getInstance().service.listApprovers());
    }

    public static List getFilteredList(ApproverListActivity activity) {
        return activity.filteredApprovers;
    }

    public static void filter(ApproverListActivity activity, String name) {
        activity.filterByName(name);
    }

    /**
     * Matches case-sensitive substrings. For example, "" keeps every approver, while "ab" keeps
     * only names containing ab.
     */
    public final void filterByName(String name) {
        filteredApprovers.clear();
        for (Approver approver : allApprovers) {
            if (approver.name.contains(name)) {
                filteredApprovers.add(approver);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(List<Approver> approvers) {
        allApprovers.clear();
        if (approvers != null) {
            allApprovers.addAll(approvers);
        }
        filterByName(searchEdit.getText().toString());
    }

    public class ApproverAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return filteredApprovers.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ApproverViewHolder viewHolder = (ApproverViewHolder) holder;
            viewHolder.approver = filteredApprovers.get(position);
            viewHolder.nameText.setText(viewHolder.approver.name);
            Glide.with(viewHolder.avatarImage.getContext())
                    .load(viewHolder.approver.personImgUrl)
                    .asBitmap()
                    .placeholder(R.drawable.ic_touxiang)
                    .into(new AvatarTarget(viewHolder, viewHolder.avatarImage));
            // Reference equality, so only the exact object that was tapped shows as checked.
            if (viewHolder.approver == selectedApprover) {
                viewHolder.checkBox.setImageResource(R.drawable.ic_done);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.ic_not_check);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ApkDownloader.inflate(parent, R.layout.item_approver, parent, false);
            return new ApproverViewHolder(view);
        }
    }

    public class ApproverViewHolder extends RecyclerView.ViewHolder {

        public Approver approver;
        public ImageView avatarImage;
        public TextView nameText;
        public ImageView checkBox;

        public ApproverViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.iv_pic);
            nameText = itemView.findViewById(R.id.tv_name);
            checkBox = itemView.findViewById(R.id.iv_checkbox);
            itemView.setOnClickListener(v -> {
                // Reads the holder's approver at click time, which each rebind refreshes, so the
                // selection follows the row's current data.
                selectedApprover = approver;
                // A full rebind clears the check mark on the previously selected row.
                recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }
}
