/*
 * Builds a material-return form as one RecyclerView over a mixed list: PurchaseItem rows followed
 * by the marker strings "add" and "approver", which must stay the last two entries. The adapter
 * picks each row's view type from the entry's class and string. Tapping a material or the approver
 * row opens a picker with request code 140 or 901, and onActivityResult writes the JSON result
 * into the row recorded in selectedIndex or into approver. The confirm button validates every row
 * and sends applyReturn with callback id 3; onMsg closes the screen when a BaseResult with that id
 * reports success.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ApiCallback;
import app.core.ApiClient;
import app.model.PurchaseItem;

import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Approver;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.Material;
import com.dormenix.operator.api.bean.PurchaseRequest;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReturnActivity extends TitleBarActivity {

    public RecyclerView recyclerView;

    /**
     * Holds PurchaseItem rows first, then the "add" and "approver" markers; every handler below
     * indexes into this list, so its order is the adapter's order.
     */
    public List<Object> items = new ArrayList<>();

    /**
     * Position of the row whose material picker is open, or -1 when none; set by the material
     * click and cleared once the picked material is stored.
     */
    public int selectedIndex = -1;

    /**
     * Chosen approver, filled from the picker's JSON result; while null, the confirm button
     * refuses to submit.
     */
    public Approver approver = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            // Applies the material only when a row was recorded and its index still fits the list.
            if (requestCode == 140 && this.selectedIndex != -1 && selectedIndex < items.size()) {
                // The picker returns the material as JSON in the "result" extra, which Gson maps
                // onto Material.
                Material material = new Gson().fromJson(data.getStringExtra("result"), Material.class);
                ((PurchaseItem) items.get(selectedIndex)).material = material;
                recyclerView.getAdapter().notifyDataSetChanged();
                // Reset so a later result without a new row click is not written into this row
                // again.
                selectedIndex = -1;
            }

            if (requestCode == 901) {
                approver = new Gson().fromJson(data.getStringExtra("result"), Approver.class);
                // A full refresh rebinds the approver row so it shows the new name.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return);

        // Starts with one empty row plus the two marker entries that the adapter renders as the
        // add button and the approver row.
        items.add(new PurchaseItem());
        items.add("add");
        items.add("approver");

        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ReturnAdapter());

        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Stays null until a check fails; the loop breaks on the first failing row, so only
            // its message is shown.
            String msg = null;
            List<PurchaseItem> purchaseItems = new ArrayList<>();
            for (Object object : items) {
                if (object instanceof PurchaseItem) {
                    PurchaseItem item = (PurchaseItem) object;
                    Material material = item.material;
                    if (material == null) {
                        msg = "原材料不能为空";
                        break;
                    }

                    // The quantity watcher stores 0 for blank or unparsable text, so this rejects
                    // an empty field as well as negative amounts.
                    if (item.quantity <= 0) {
                        msg = "数量不能为空";
                        break;
                    }

                    // Copies the picked material's id onto the item just before it joins the
                    // request list.
                    item.materialId = material.materialId;
                    purchaseItems.add(item);
                }
            }

            if (msg == null) {
                if (approver == null) {
                    msg = "审批人不能为空";
                } else {
                    // Returns early so no toast is shown here; the outcome arrives through onMsg
                    // under the same id 3.
                    ApiClient.getInstance().service.applyReturn(new PurchaseRequest(purchaseItems, approver.id)).enqueue(new ApiCallback(3));
                    return;
                }
            }

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Handles API results on the main thread and acts only on id 3, the return submission: success
     * shows a toast and closes the screen, failure shows the server's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult result) {
        switch (result.id) {
            case 3: {
                if (result.ok) {
                    Toast.makeText(this, getString(R.string.op_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    public class ReturnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * getItemViewType maps a PurchaseItem to TYPE_ITEM, the "add" string to TYPE_ADD and any
         * other entry to TYPE_APPROVER.
         */
        public int TYPE_ITEM = 0;
        public int TYPE_ADD = 1;
        public int TYPE_APPROVER = 2;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object object = items.get(position);
            if (object instanceof PurchaseItem) {
                return TYPE_ITEM;
            }

            // Every non-PurchaseItem entry is cast to String, so the list may only hold these two
            // kinds of entry.
            if (TextUtils.equals((String) object, "add")) {
                return TYPE_ADD;
            } else {
                return TYPE_APPROVER;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MaterialViewHolder) {
                MaterialViewHolder viewHolder = (MaterialViewHolder) holder;
                PurchaseItem item = (PurchaseItem) items.get(position);
                // The item is assigned before the setText calls below because setText fires the
                // quantity watcher, which writes into whatever item the holder holds.
                viewHolder.item = item;

                String template = viewHolder.indexView.getContext().getResources().getString(R.string.material_index);
                // Rows are numbered from 1, e.g. position 0 is shown with index 1.
                viewHolder.indexView.setText(String.format(template, position + 1));

                viewHolder.materialView.setText(item.material == null ? "请选择" : item.material.materialName);
                // A zero quantity shows as an empty field rather than "0.0".
                viewHolder.numberEdit.setText(item.quantity == 0 ? "" : String.valueOf(item.quantity));
            } else if (holder instanceof ApproverViewHolder) {
                ApproverViewHolder viewHolder = (ApproverViewHolder) holder;
                if (approver != null) {
                    viewHolder.approverNameView.setText(approver.name);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any view type other than item or approver gets the add layout.
            if (viewType == TYPE_ITEM) {
                View view = inflater.inflate(R.layout.item_return, parent, false);
                return new MaterialViewHolder(view);
            } else if (viewType == TYPE_APPROVER) {
                View view = inflater.inflate(R.layout.item_add_approver, parent, false);
                return new ApproverViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_add, parent, false);
                return new AddViewHolder(view);
            }
        }
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder {
        public TextView indexView, numberView, materialView, materialTitleView;
        public EditText numberEdit;

        public PurchaseItem item;

        public MaterialViewHolder(@NonNull View view) {
            super(view);
            indexView = view.findViewById(R.id.tv_index);
            numberView = view.findViewById(R.id.tv_number);
            materialView = view.findViewById(R.id.tv_material);
            materialTitleView = view.findViewById(R.id.tv_material_title);
            numberEdit = view.findViewById(R.id.et_number);
            // numberWatcher is a field initializer, which Java runs before this constructor body,
            // so it is already set here.
            numberEdit.addTextChangedListener(numberWatcher);

            // 添加红色*号
            SpannableString numberText = new SpannableString(numberView.getText());
            // Colors the label red from its third character to the end; the label needs at least
            // two characters or setSpan throws.
            numberText.setSpan(new ForegroundColorSpan(Color.RED), 2, numberText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            numberView.setText(numberText);
            SpannableString materialTitleText = new SpannableString(materialTitleView.getText());
            // Same for the material title, from its fifth character onward, so that text needs at
            // least four characters.
            materialTitleText.setSpan(new ForegroundColorSpan(Color.RED), 4, materialTitleText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            materialTitleView.setText(materialTitleText);

            materialView.setOnClickListener(v -> {
                // Finds the row's current position from the bound item, so the picker result goes
                // to this row even after earlier rows were deleted.
                selectedIndex = items.indexOf(item);
                startActivityForResult(new Intent(view.getContext(), MaterialListActivity.class), 140);
            });

            view.findViewById(R.id.tv_delete).setOnClickListener(v -> {

                int index = items.indexOf(item);
                // -1 means the item is no longer in the list, and the click does nothing.
                if (index != -1) {
                    items.remove(index);
                    recyclerView.getAdapter().notifyItemRemoved(index);
                    // Rebinds the rows after the removed one so their displayed index numbers move
                    // down by one.
                    recyclerView.getAdapter().notifyItemRangeChanged(index, items.size() - index - 1);
                }

            });

            // 初始化数据
            double number = item == null ? 0 : item.quantity;
            numberEdit.setText(number == 0 ? "" : String.valueOf(number));
        }

        /**
         * Parses the field as a double on every edit, leaving value at 0 when parsing fails, e.g.
         * for blank text. It writes only while an item is bound, so setText during construction
         * changes nothing.
         */
        public TextWatcher numberWatcher = new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String strValue = numberEdit.getText().toString();
                double value = 0;
                try {
                    value = Double.parseDouble(strValue);
                } catch (Exception ignored) {
                }
                if (item != null) {
                    item.quantity = value;
                }
            }
        };
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        public AddViewHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(v -> {
                // Inserts before the two markers, e.g. [item, add, approver] becomes [item, item,
                // add, approver], and the new row sits at 4 - 3 = 1, the position reported below.
                items.add(items.size() - 2, new PurchaseItem());
                recyclerView.getAdapter().notifyItemInserted(items.size() - 3);
            });
        }
    }

    public class ApproverViewHolder extends RecyclerView.ViewHolder {
        public TextView approverNameView;

        public ApproverViewHolder(@NonNull View itemView) {
            super(itemView);

            approverNameView = itemView.findViewById(R.id.tv_approver_name);
            itemView.setOnClickListener(v -> {
                // The picked approver comes back under request code 901 and is stored by
                // onActivityResult.
                startActivityForResult(new Intent(ReturnActivity.this, ApproverListActivity.class), 901);
            });
        }
    }
}
