/*
 * Lets the user pick one material from a list and hands it back as JSON through setResult. The
 * full list arrives as a sticky MaterialList event on the main thread and is copied into a
 * filtered list, which is the list the adapter displays. Typing in the search box rebuilds the
 * filtered list from the full one. Tapping a row records it as the single selection and redraws
 * every row, so only that row's checkbox shows as done.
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

import app.download.ApkDownloader;
import app.callback.ResponseCallback;

import app.core.ApiClient;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Material;
import com.dormenix.operator.api.bean.MaterialList;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaterialListActivity extends TitleBarActivity {
    public EditText searchEdit;
    /**
     * The adapter reads filteredMaterials through the field on every call, so replacing it or
     * changing it in place and then calling notifyDataSetChanged is enough to update the screen.
     */
    public List<Material> allMaterials = new ArrayList<>(), filteredMaterials = new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * Compared by reference, not by code or name, when the checkboxes are drawn.
     */
    public Material selectedMaterial;

    public class MaterialViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivPic, ivCheckbox;
        public TextView tvName, tvId;
        public Material material;

        public MaterialViewHolder(@NonNull View view) {
            super(view);

            ivPic = view.findViewById(R.id.iv_pic);
            tvName = view.findViewById(R.id.tv_name);
            tvId = view.findViewById(R.id.tv_id);
            ivCheckbox = view.findViewById(R.id.iv_checkbox);

            // The holder's material is reset on every bind, so a click selects whatever item the
            // recycled view shows at that moment. The whole data set is refreshed because the row
            // that was checked before also has to change its icon.
            view.setOnClickListener(v -> {
                selectedMaterial = material;
                recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

    public class MaterialAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ApkDownloader.inflate(parent, R.layout.item_material, parent, false);
            return new MaterialViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return filteredMaterials.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MaterialViewHolder viewHolder = (MaterialViewHolder) holder;
            viewHolder.material = filteredMaterials.get(position);
            viewHolder.tvName.setText(viewHolder.material.materialName);
            viewHolder.tvId.setText(viewHolder.material.materialCode);
            Glide.with(viewHolder.ivPic.getContext()).load(viewHolder.material.imgUrl).centerCrop().into(viewHolder.ivPic);

            viewHolder.ivCheckbox.setImageResource(viewHolder.material == selectedMaterial ? R.drawable.ic_done : R.drawable.ic_not_check);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);

        searchEdit = findViewById(R.id.et_search);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MaterialAdapter());

        searchEdit.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filteredMaterials.clear();
                for (Material material : allMaterials) {
                    // Keeps a material when the typed text appears in its name or its code, and
                    // the match is case-sensitive. For example, typing 12 keeps a material whose
                    // code contains 12 even if its name does not.
                    if (material.materialName.contains(s) || material.materialCode.contains(s)) {
                        filteredMaterials.add(material);
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Confirm does nothing until a row has been chosen. After that it serializes the
            // material with Gson under the result key and closes with RESULT_OK.
            if (selectedMaterial != null) {
                Intent intent = new Intent();
                intent.putExtra("result", new Gson().toJson(selectedMaterial));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ApiClient.getInstance().service
                .listMaterials()
                .enqueue(new ResponseCallback<>());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMsg(MaterialList message) {
        // A null list empties both lists. Otherwise the event's list becomes the full list and the
        // shown list is refilled with all of it, so any search text already typed is ignored until
        // it changes again.
        if (message.list == null) {
            allMaterials = new ArrayList<>();
            filteredMaterials = new ArrayList<>();

        } else {
            allMaterials = message.list;
            filteredMaterials.clear();
            filteredMaterials.addAll(allMaterials);
        }
        // recyclerView is null until onCreate assigns it, so an event delivered before that only
        // updates the lists.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
