/*
 * Builds a purchase request form as a RecyclerView over one list, items, which holds one
 * PurchaseItem per material row followed by the string markers "add" and "approver"; these render
 * as the add-row button and the approver picker. Edits in each material row flow through text
 * watchers into that row's PurchaseItem and then into updateTotal, which sums every row into the
 * total view. Material and approver choices come back through onActivityResult under request codes
 * 110 and 900, with selectedIndex remembering which row asked for a material. Submit validates
 * every row and the approver, then posts the request with request id 1. onMsg opens the created
 * application's detail when the returned id is positive.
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.Approver;
import com.dormenix.operator.api.bean.IdResult;
import com.dormenix.operator.api.bean.Material;
import com.dormenix.operator.api.bean.PurchaseRequest;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import app.common.core.callback.CodeCallback;
import app.core.ApiClient;
import app.model.PurchaseItem;
import app.ui.list.CommaReplacementSpan;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseActivity extends TitleBarActivity {

    /**
     * Material rows come first, and the "add" and "approver" markers stay as the last two entries;
     * the add button and getItemViewType rely on that order.
     */
    public List<Object> items = new ArrayList<>();

    public RecyclerView recyclerView;

    public TextView totalView;

    /**
     * Index in items of the row that opened the material picker, or -1 when none is pending;
     * onActivityResult checks it against the list size before use and resets it afterwards.
     */
    public int selectedIndex = -1;

    /**
     * Stays null until the approver picker returns a result; submit refuses to send while it is
     * null.
     */
    public Approver approver = null;

    public static Approver getApprover(PurchaseActivity activity) {
        return activity.approver;
    }

    /**
     * Passes only the id inside a JSON Application, so the detail screen fills in the rest from
     * its own fetch; type 4 is not 1, so that screen hides its approve and reject buttons.
     */
    public void openDetail(long id) {
        Application app = new Application();
        app.id = id;
        Intent intent = new Intent(this, PurchaseDetailActivity.class);
        intent.putExtra("application", new Gson().toJson(app));
        intent.putExtra("type", 4);
        startActivity(intent);
    }

    public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int materialType = 0;
        public int addType = 1;
        public int approverType = 2;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry that is not a PurchaseItem is cast to String, and any string other than
            // "add" becomes the approver row.
            Object item = items.get(position);
            if (item instanceof PurchaseItem)
                return materialType;
            String marker = (String) item;
            if (TextUtils.equals(marker, "add"))
                return addType;
            return approverType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MaterialViewHolder) {
                MaterialViewHolder materialHolder = (MaterialViewHolder) holder;
                PurchaseItem item = (PurchaseItem) items.get(position);
                // Set before the setText calls below because the row's watchers write into
                // holder.item; otherwise they would update the item previously bound to this
                // recycled holder.
                materialHolder.item = item;
                String format = materialHolder.indexText.getContext().getResources().getString(R.string.material_index);
                // Labels show position + 1, which is why deleting a row also refreshes the rows
                // after it.
                materialHolder.indexText.setText(String.format(format, position + 1));
                materialHolder.materialText.setText(item.material == null ? "请选择" : item.material.materialName);
                if (item.material == null || TextUtils.isEmpty(item.material.unit)) {
                    materialHolder.unitText.setText("");
                } else {
                    materialHolder.unitText.setText(item.material.unit);
                }
                // Read into locals first, because setText below fires priceWatcher, which
                // overwrites item.unitPrice and item.quantity.
                double price = item.unitPrice;
                double num = item.quantity;
                // A zero price or quantity, the default for a fresh row, shows as an empty field
                // rather than as 0.
                if (price == 0) {
                    materialHolder.priceInput.setText("");
                } else {
                    // numberFormat is shared with the watchers and updateTotal, which turn
                    // grouping on. It is switched off before each use here so the input holds no
                    // separators that parseDouble would reject.
                    numberFormat.setGroupingUsed(false);
                    materialHolder.priceInput.setText(numberFormat.format(price));
                }

                if (num == 0) {
                    materialHolder.numberInput.setText("");
                } else {
                    numberFormat.setGroupingUsed(false);
                    materialHolder.numberInput.setText(numberFormat.format(num));
                }
                materialHolder.providerInput.setText(item.supplierName);
            } else if (holder instanceof ApproverViewHolder) {
                ApproverViewHolder approverHolder = (ApproverViewHolder) holder;
                // Shows the chosen approver's name once one is picked; until then the layout's own
                // text stays.
                if (getApprover(PurchaseActivity.this) !=null){
                    approverHolder.approverName.setText(getApprover(PurchaseActivity.this).name);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == materialType) {
                View view = inflater.inflate(R.layout.item_purchase, parent, false);
                return new MaterialViewHolder(view);
            } else if (viewType == approverType) {
                View view = inflater.inflate(R.layout.item_add_approver, parent, false);
                return new ApproverViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_add, parent, false);
                return new AddViewHolder(view);
            }
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // Inserting at size - 2 keeps the new row just ahead of the two markers. For
                // example, [row, add, approver] takes the new row at 1, and after the insert size
                // - 3 is that same index 1 for the notification.
                items.add(items.size() - 2, new PurchaseItem());
                recyclerView.getAdapter().notifyItemInserted(items.size() - 3);
            });
        }
    }

    public class ApproverViewHolder extends RecyclerView.ViewHolder {
        public TextView approverName;

        public ApproverViewHolder(@NonNull View itemView) {
            super(itemView);
            approverName = itemView.findViewById(R.id.tv_approver_name);
            // Request code 900 is matched in onActivityResult, which stores the approver and
            // rebinds the list.
            itemView.setOnClickListener(v -> startActivityForResult(new Intent(PurchaseActivity.this, ApproverListActivity.class), 900));
        }
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder {
        public EditText priceInput;
        public EditText numberInput;
        public EditText providerInput;
        public TextView indexText;
        public TextView deleteView;
        public PurchaseItem item;
        public TextView totalText;
        public TextView materialText;
        public TextView materialTitle;
        public TextView priceLabel;
        public TextView numberLabel;
        public TextView unitText;

        public MaterialViewHolder(@NonNull View itemView) {
            super(itemView);
            priceInput = itemView.findViewById(R.id.et_price);
            numberInput = itemView.findViewById(R.id.et_number);
            providerInput = itemView.findViewById(R.id.et_provider);
            indexText = itemView.findViewById(R.id.tv_index);
            deleteView = itemView.findViewById(R.id.tv_delete);
            totalText = itemView.findViewById(R.id.tv_total);
            materialText = itemView.findViewById(R.id.tv_material);
            materialTitle = itemView.findViewById(R.id.tv_material_title);
            priceLabel = itemView.findViewById(R.id.tv_price);
            numberLabel = itemView.findViewById(R.id.tv_number);
            unitText = itemView.findViewById(R.id.tv_unit);

            SpannableString materialTitleText = new SpannableString(materialTitle.getText());
            // Offsets count from the start of each label text set in the layout, so red covers
            // everything after the first four characters here and after the first two in the two
            // labels below.
            materialTitleText.setSpan(new ForegroundColorSpan(Color.RED), 4, materialTitleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            materialTitle.setText(materialTitleText);
            SpannableString priceLabelText = new SpannableString(priceLabel.getText());
            priceLabelText.setSpan(new ForegroundColorSpan(Color.RED), 2, priceLabelText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            priceLabel.setText(priceLabelText);
            SpannableString numberLabelText = new SpannableString(numberLabel.getText());
            numberLabelText.setSpan(new ForegroundColorSpan(Color.RED), 2, numberLabelText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            numberLabel.setText(numberLabelText);

            // One price watcher serves both fields because the row total needs both values. Field
            // initialisers run before this constructor body, so the watchers are already non-null
            // here.
            priceInput.addTextChangedListener(priceWatcher);
            numberInput.addTextChangedListener(priceWatcher);
            providerInput.addTextChangedListener(providerWatcher);
            materialText.setOnClickListener(v -> {
                // Remembers which row asked, since the chosen material arrives later in
                // onActivityResult under request code 110.
                selectedIndex = items.indexOf(item);
                startActivityForResult(new Intent(itemView.getContext(), MaterialListActivity.class), 110);
            });
            deleteView.setOnClickListener(v -> {
                // Finds the row by its current item rather than by a position captured at bind
                // time, and does nothing if the item is already gone.
                int index = items.indexOf(this.item);
                if (index != -1) {
                    items.remove(index);
                    recyclerView.getAdapter().notifyItemRemoved(index);
                    // Rebinds rows from the removed index onward so their index labels renumber.
                    // For example, removing index 0 of [A, B, add, approver] leaves size 3 and
                    // refreshes 2 entries starting at 0.
                    recyclerView.getAdapter().notifyItemRangeChanged(index, items.size() - index - 1);
                    // Recomputed here: when the last material row goes, no rebound row does it.
                    updateTotal();
                }
            });
        }

        public TextWatcher priceWatcher = new AfterWatcher() {

            // Captured from the row total view's layout text the first time the watcher fires, and
            // shown again whenever the product is zero.
            public String originalTotal;

            @Override
            public void afterTextChanged(Editable s) {
                if (originalTotal == null) {
                    originalTotal = totalText.getText().toString();
                }
                String price = priceInput.getText().toString();
                String num = numberInput.getText().toString();
                // Empty or unparseable input counts as 0, so a half-filled row contributes nothing
                // to either total.
                double p = 0;
                try {
                    p = Double.parseDouble(price);
                } catch (Exception e) {
                }
                double n = 0;
                try {
                    n = Double.parseDouble(num);
                } catch (Exception e) {
                }
                double total = p * n;

                if (total == 0) {
                    totalText.setText(originalTotal);
                } else {
                    numberFormat.setGroupingUsed(true);//设置显示千分位
                    totalText.setText(numberFormat.format(total));
                }

                // Price goes to unitPrice and number goes to quantity. Submit and updateTotal read
                // these fields.
                if (item != null) {
                    item.quantity = n;
                    item.unitPrice = p;
                }

                // Runs after the item fields are written, so the grand total includes this edit.
                updateTotal();
                // Grouping uses spans rather than inserted commas, so the text stays parseable by
                // parseDouble. Old spans are cleared before new ones are placed.
                CommaReplacementSpan[] spans = s.getSpans(0, s.length(), CommaReplacementSpan.class);
                for (CommaReplacementSpan span : spans)
                    s.removeSpan(span);
                // Places one span left of the decimal point for each group of three digits. For
                // "1234567", the length 7 gives 4, marking character 3; then 1, marking character
                // 0; then -2 stops the loop.
                int index = s.toString().indexOf('.');
                if (index == -1)
                    index = s.length();
                index = index - 3;
                while (index > 0) {
                    s.setSpan(new CommaReplacementSpan(), index - 1, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = index - 3;
                }
            }
        };

        public TextWatcher providerWatcher = new AfterWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the supplier text on every change so submit sends whatever is in the
                // field.
                item.supplierName = providerInput.getText().toString();
            }
        };
    }

    /**
     * Default-locale formatter shared by the adapter, the watchers and updateTotal. Each caller
     * sets grouping before formatting because the previous caller may have changed it.
     */
    public NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Recomputes the grand total from the model rather than from the views, so rows scrolled off
     * screen still count. For example, rows of 2.5 × 4 and 10 × 1 give 20.
     */
    public void updateTotal() {
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof PurchaseItem) {
                PurchaseItem item = (PurchaseItem) obj;
                total = total + item.unitPrice * item.quantity;
            }
        }

        numberFormat.setGroupingUsed(true);//设置显示千分位
        String str = String.format(getString(R.string.total_cost), numberFormat.format(total));
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        // Colours the formatted string red from its fourth character to the end.
        builder.setSpan(new ForegroundColorSpan(Color.RED), 3, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        totalView.setText(builder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            // The bounds check keeps an index that is no longer inside the list from reaching get.
            if (requestCode == 110 && selectedIndex != -1 && selectedIndex < items.size()) {
                ((PurchaseItem) items.get(selectedIndex)).material = new Gson().fromJson(data.getStringExtra("result"), Material.class);
                // A full refresh rebinds the row so its material name and unit appear;
                // selectedIndex then returns to -1 so a later result cannot land on this row.
                recyclerView.getAdapter().notifyDataSetChanged();
                selectedIndex = -1;
            }
            if (requestCode == 900) {
                // The approver row reads this field through getApprover when the list rebinds.
                approver = new Gson().fromJson(data.getStringExtra("result"), Approver.class);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Seeds one empty material row ahead of the two markers, which the adapter and the add
        // button expect to stay last.
        items.add(new PurchaseItem());
        items.add("add");
        items.add("approver");
        recyclerView = findViewById(R.id.rv_list);
        totalView = findViewById(R.id.tv_total);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PurchaseAdapter());
        // Shows the zero total before any row is edited.
        updateTotal();

        // 提交
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Stops at the first row that lacks a material, a positive price or a positive
            // quantity, so the toast names only the first problem found.
            List<PurchaseItem> purchaseItems = new ArrayList<>();
            String errorMessage = null;
            // 获取采购申请list
            for (Object object : items) {
                if (object instanceof PurchaseItem) {
                    PurchaseItem item = (PurchaseItem) object;
                    if (item.material == null) {
                        errorMessage = "原材料不能为空";
                        break;
                    }
                    if (item.unitPrice <= 0) {
                        errorMessage = "单价不能为空";
                        break;
                    }
                    if (item.quantity <= 0) {
                        errorMessage = "数量不能为空";
                        break;
                    }
                    // Fills the request fields from the validated row. A local formatter without
                    // grouping builds the price string and leaves the shared numberFormat
                    // untouched.
                    item.materialId = item.material.materialId;
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setGroupingUsed(false);//不显示千分位
                    item.price = nf.format(item.unitPrice);
                    purchaseItems.add(item);
                }
            }

            // 获取审批人
            if (errorMessage == null && approver == null) {
                // Checked only when every row has passed, so row errors take precedence over a
                // missing approver.
                errorMessage = "审批人不能为空";
            }

            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                PurchaseRequest request = new PurchaseRequest(purchaseItems, approver.id);
                // Request id 1 travels with the callback, and onMsg filters on it.
                ApiClient.getInstance().service.applyBuy(request).enqueue(new CodeCallback(1));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(IdResult result) {
        // Ignores results posted for other request ids.
        if (result.reqId != 1)
            return;
        // A positive id means the application was created: its detail opens and this form closes.
        // Otherwise the form stays open with a failure toast.
        if (result.id> 0) {
            openDetail(result.id);
            Toast.makeText(this, getString(R.string.op_success), Toast.LENGTH_SHORT).show();
            finish();
        }else {
            Toast.makeText(this, getString(R.string.op_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
