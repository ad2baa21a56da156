/*
 * Builds a purchase requisition form and submits it as one request: a list of material rows, each
 * with a chosen material and a typed quantity, plus one approver. The shared items list drives the
 * RecyclerView. It holds PurchaseItem entries followed by the strings "add" and "approver", and
 * the adapter picks a row type from each entry's class or value. Picking a material or an approver
 * starts another activity for a result, and onActivityResult parses the returned JSON into the
 * form state before refreshing the list. Confirming validates the rows and sends the request, and
 * onMsg handles the reply by opening the detail screen and closing this one.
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

import app.core.ApiClient;
import app.common.core.callback.CodeCallback;
import app.model.PurchaseItem;

import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.Approver;
import com.dormenix.operator.api.bean.IdResult;
import com.dormenix.operator.api.bean.Material;
import com.dormenix.operator.api.bean.PurchaseRequest;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequisitionActivity extends TitleBarActivity {

    public RecyclerView recyclerView;
    /**
     * Holds each PurchaseItem in display order, followed by the "add" and "approver" marker
     * entries at the end; the add handler relies on these two markers staying last.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Index in items of the row whose material is being picked, or -1 when no pick is in progress;
     * the material click sets it and an applied result clears it.
     */
    public int pendingIndex = -1;
    /**
     * Chosen approver, null until one is picked; confirm refuses to submit while it is null.
     */
    public Approver approver = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result with no data leaves the form unchanged.
        if (resultCode == RESULT_OK && data != null) {
            // Applies a picked material only when a pick is pending and its index still falls
            // inside items.
            if (requestCode == 140 && pendingIndex != -1 && pendingIndex < items.size()) {
                String result = data.getStringExtra("result");
                Object item = items.get(pendingIndex);
                ((PurchaseItem)item).material = new Gson().fromJson(result, Material.class);
                recyclerView.getAdapter().notifyDataSetChanged();
                // Reset so that a later result cannot land on the same row.
                pendingIndex = -1;
            }

            if (requestCode == 902) {
                // The approver comes back in the same "result" extra; the whole list is refreshed
                // so the approver row shows the new name.
                approver = new Gson().fromJson(data.getStringExtra("result"), Approver.class);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requisition);
        // The form starts with one empty material row followed by the two markers, e.g.
        // [PurchaseItem, "add", "approver"].
        items.add(new PurchaseItem());
        items.add("add");
        items.add("approver");
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RequisitionAdapter());
        findViewById(R.id.tv_confirm).setOnClickListener(view -> {
            List<PurchaseItem> purchaseItems = new ArrayList<>();
            String error = "";
            // Walks items in order and stops at the first material row with no material or a
            // quantity of zero or less, so only one error is shown; the marker strings are skipped
            // by the instanceof test.
            for (Object object : items) {
                if (object instanceof PurchaseItem) {
                    PurchaseItem item = (PurchaseItem) object;
                    Material material = item.material;
                    if (material == null) {
                        error = "原材料不能为空";
                        break;
                    }
                    if (item.quantity <= 0) {
                        error = "数量不能为空";
                        break;
                    }
                    // Copies the chosen material's id onto the item just before it joins the
                    // request.
                    item.materialId = material.materialId;
                    purchaseItems.add(item);
                }
            }
            // The approver is checked only after every row has passed, so a row error takes
            // precedence.
            if (error.isEmpty() && approver == null)
                error = "审批人不能为空";

            if (error.isEmpty()) {
                // The 2 given to CodeCallback is the same number that onMsg checks as reqId before
                // it handles a reply.
                ApiClient.getInstance().service.applyUse(new PurchaseRequest(purchaseItems, approver.id)).enqueue(new CodeCallback(2));
            } else
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(IdResult msg) {
        // Ignores IdResult events with any other reqId.
        if (msg.reqId != 2)
            return;

        // A positive id counts as success: the new application opens in the detail screen and this
        // form closes. Zero or a negative id shows the failure message and keeps the form open.
        if (msg.id > 0) {
            openDetail(msg.id);
            Toast.makeText(this, getString(R.string.op_success), Toast.LENGTH_SHORT).show();
            finish();
        } else
            Toast.makeText(this, getString(R.string.op_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends an Application holding only the id, as JSON, with type 4; the detail screen binds
     * that, then loads the full record, and with type 4 its agree and reject buttons stay hidden.
     */
    public void openDetail(long id) {
        Application application = new Application();
        application.id = id;
        Intent intent = new Intent(this, RequisitionDetailActivity.class);
        intent.putExtra("application", new Gson().toJson(application));
        intent.putExtra("type", 4);
        startActivity(intent);
    }

    /**
     * Adapter over the outer items list; it keeps no copy, so every change to items has to be
     * followed by a notify call.
     */
    public class RequisitionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int materialType = 0;
        public int addType = 1;
        public int approverType = 2;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry that is neither a PurchaseItem nor "add" is treated as the approver row;
            // the cast assumes every other entry is a String.
            Object item = items.get(position);
            if (item instanceof PurchaseItem)
                return materialType;
            if (TextUtils.equals((String) item, "add"))
                return addType;
            else
                return approverType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MaterialViewHolder) {
                MaterialViewHolder materialViewHolder = (MaterialViewHolder) holder;
                PurchaseItem item = (PurchaseItem) items.get(position);
                // The item is set before the quantity text below because setText fires the
                // holder's text watcher, which writes the parsed text into item; in the other
                // order, this row's text would be written into the item the holder showed before.
                materialViewHolder.item = item;
                String template = materialViewHolder.indexView.getContext().getResources().getString(R.string.material_index);
                // Row labels are 1-based, so position 0 is formatted with 1.
                materialViewHolder.indexView.setText(String.format(template, position + 1));
                materialViewHolder.materialView.setText(item.material == null ? "请选择" : item.material.materialName);
                if (item.material == null || TextUtils.isEmpty(item.material.unit))
                    materialViewHolder.unitView.setText("");
                else
                    materialViewHolder.unitView.setText(item.material.unit);

                double quantity = item.quantity;
                EditText input = materialViewHolder.amountInput;
                // A zero quantity shows as empty text; other values use Double formatting, so 2
                // appears as "2.0".
                if (quantity == 0)
                    input.setText("");
                else
                    input.setText(String.valueOf(quantity));
            } else if (holder instanceof ApproverViewHolder) {
                ApproverViewHolder approverViewHolder = (ApproverViewHolder) holder;
                // When no approver is chosen, the name view is left as it was.
                if (getApprover(RequisitionActivity.this) != null)
                    approverViewHolder.nameView.setText(getApprover(RequisitionActivity.this).name);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            // The add row reaches the final else, since only the material and approver types are
            // tested.
            if (viewType == materialType) {
                view = inflater.inflate(R.layout.item_requisition, parent, false);
                return new MaterialViewHolder(view);
            } else if (viewType == approverType){
                view = inflater.inflate(R.layout.item_add_approver, parent, false);
                return new ApproverViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_add, parent, false);
                return new AddViewHolder(view);
            }
        }
    }

    /**
     * Returns the given activity's current approver, which may be null.
     */
    public static Approver getApprover(RequisitionActivity requisitionActivity) {
        return requisitionActivity.approver;
    }

    /**
     * One material row. Its item field is replaced on each bind, and the watcher and click
     * handlers act on whichever item is bound when they run.
     */
    public class MaterialViewHolder extends RecyclerView.ViewHolder {

        public TextView indexView, materialView, numberView, materialTitleView, unitView;
        public EditText amountInput;
        public PurchaseItem item;
        public TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including those made by setText during binding, so
                // item.quantity follows the field's text.
                String text = amountInput.getText().toString();
                double quantity;
                try {
                    // Empty or non-numeric text becomes 0, which confirm rejects. For example,
                    // "1.5" becomes 1.5 and "" becomes 0.
                    quantity = Double.parseDouble(text);
                } catch (Exception e) {
                    quantity = 0;
                }
                item.quantity = quantity;
            }
        };

        public MaterialViewHolder(@NonNull View itemView) {
            super(itemView);

            indexView = itemView.findViewById(R.id.tv_index);
            numberView = itemView.findViewById(R.id.tv_number);
            materialTitleView = itemView.findViewById(R.id.tv_material_title);
            materialView = itemView.findViewById(R.id.tv_material);
            amountInput = itemView.findViewById(R.id.et_number);
            unitView = itemView.findViewById(R.id.tv_unit);

            amountInput.addTextChangedListener(amountWatcher);

            // Colours the number label red from its third character to its end; the title label
            // below gets the same from its fifth character.
            SpannableString numberText = new SpannableString(numberView.getText());
            numberText.setSpan(new ForegroundColorSpan(Color.RED), 2, numberText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            numberView.setText(numberText);

            SpannableString materialTitleText = new SpannableString(materialTitleView.getText());
            materialTitleText.setSpan(new ForegroundColorSpan(Color.RED), 4, materialTitleText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            materialTitleView.setText(materialTitleText);

            materialView.setOnClickListener(view -> {
                // The position is looked up from the bound item at click time, not stored at bind
                // time, so it stays right after rows above it are added or deleted.
                pendingIndex = items.indexOf(item);
                startActivityForResult(new Intent(itemView.getContext(), MaterialListActivity.class), 140);
            });

            itemView.findViewById(R.id.tv_delete).setOnClickListener(view -> {
                int itemPosition = items.indexOf(item);
                // Returns without change when the item is no longer in items.
                if (itemPosition == -1)
                    return;
                items.remove(itemPosition);
                // Removes the row from the adapter, then refreshes the rows after it so their
                // 1-based labels are redrawn.
                recyclerView.getAdapter().notifyItemRemoved(itemPosition);
                recyclerView.getAdapter().notifyItemRangeChanged(itemPosition, items.size() - itemPosition - 1);
            });
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);

            // new items go before the trailing "add" and "approver" rows
            itemView.setOnClickListener(view -> {
                items.add(items.size() - 2, new PurchaseItem());
                // After inserting at size - 2 the list has grown by one, so the new row sits at
                // size - 3; for example, [item, "add", "approver"] becomes [item, new, "add",
                // "approver"] and position 1 is reported.
                recyclerView.getAdapter().notifyItemInserted(items.size() - 3);
            });
        }
    }

    public class ApproverViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public ApproverViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_approver_name);
            itemView.setOnClickListener(view -> {
                // The chosen approver comes back through onActivityResult with request code 902.
                startActivityForResult(new Intent(RequisitionActivity.this, ApproverListActivity.class), 902);
            });
        }
    }
}
