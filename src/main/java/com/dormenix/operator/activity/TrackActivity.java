/*
 * Collects scanned goods and set QR codes into a list, lets the operator pick a trace operation
 * and an organization, and submits them with the last known location. Operations, organizations
 * and the location come in through the sticky @Subscribe handlers. Scan results come back to
 * onActivityResult and are looked up through ApiClient, and the outcome is handled as QrCode or
 * BaseResult events. The inner adapters read and write the activity's lists and selections
 * directly, so every change to qrCodes is followed by notifyDataSetChanged, updateList and
 * updateConfirmButton. A BaseResult with id 12 reports the submission; on success OkActivity opens
 * and this screen finishes.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.view.callback.Marker;
import app.core.ApiClient;
import app.core.QrCodeCallback;
import app.core.LocationHelper;
import app.core.PrefsStore;
import app.ui.fragment.ListDialogFragment;
import app.event.ValueText;
import app.callback.ResponseCallback;
import app.common.core.presenter.UnbindPresenter;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.Organization;
import com.dormenix.operator.api.bean.OrganizationList;
import com.dormenix.operator.api.bean.QrCode;
import com.dormenix.operator.api.bean.TrackOperation;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackActivity extends TitleBarActivity {

    /**
     * Scanned codes in the order they were added; the order gives the row numbers, and addCode
     * refuses a second entry with the same qrCode string.
     */
    public List<QrCode> qrCodes = new ArrayList<>();
    /**
     * Read once when the activity is built and used only as the denominator of the counter;
     * addCode rereads both limits on each add, so a changed preference affects the check but not
     * this text.
     */
    public int codeLimit = PrefsStore.getInstance().getInt("productCodeLimitNum", 0);
    /**
     * Set together with selectedOperation, and only when the organization dialog is confirmed;
     * submit requires both to be non-null.
     */
    public Organization selectedOrganization;
    public TrackOperation selectedOperation;
    /**
     * Filled by the sticky handlers and read directly by the dialog adapters.
     */
    public List<TrackOperation> operations = new ArrayList<>();
    public List<Organization> organizations = new ArrayList<>();
    public TrackOperationAdapter operationAdapter = new TrackOperationAdapter();
    public OrganizationAdapter organizationAdapter = new OrganizationAdapter();
    public TextView indexView, hintView, opNameView;
    public RecyclerView goodsList;
    /**
     * Last text received from a ValueText event; stays null if none arrived and is passed to
     * submitTrack as is.
     */
    public String location;
    /**
     * Looked up lazily by updateConfirmButton.
     */
    public TextView confirmButton;

    public TrackActivity() {
        // read once at construction; the result is not used
        PrefsStore.getInstance().getInt("setCodeLimitNum", 0);
    }

    /**
     * Sticky, so a location posted before this screen subscribed is still delivered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocation(ValueText text) {
        location = text.text;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMsg(OrganizationList list) {
        // Replaces instead of appending, so a repeated event never duplicates entries; a null
        // inner list leaves the list empty.
        organizations.clear();
        if (list.list != null) {
            organizations.addAll(list.list);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMsg(List<TrackOperation> list) {
        // Same replace-on-each-event rule as for organizations; a null list clears it.
        operations.clear();
        if (list != null) {
            operations.addAll(list);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult result) {
        // Only ids 12 and 33 are handled, and any other id returns without a toast. For either
        // known id, a result that is not ok falls through to the toast with result.message.
        switch (result.id) {
            case 12:
                if (result.ok) {
                    // The success text uses selectedOperation.name, which the confirm button
                    // requires before it sends request 12.
                    OkActivity.showWithDefaults(this, getString(R.string.track_operation),
                            String.format("%s成功", selectedOperation.name),
                            getString(R.string.thanks), "", R.drawable.ic_done, getString(R.string.confirm));
                    finish();
                    return;
                }
                break;
            case 33:
                if (result.ok) {
                    // For id 33, params is cast to QrCode, so that result must carry the looked-up
                    // code.
                    addCode((QrCode) result.params);
                    return;
                }
                break;
            default:
                return;
        }
        Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(QrCode qrCode) {
        // A code with no text is dropped.
        if (TextUtils.isEmpty(qrCode.qrCode)) {
            return;
        }
        // With bindSetFlag 1 the code is not added here; after 500 ms on the main thread an unbind
        // dialog is shown with a presenter built for this code.
        if (qrCode.bindSetFlag == 1) {
            new Handler().postDelayed(() -> new UnbindDialogFragment(new UnbindPresenter(this, qrCode))
                    .show(getSupportFragmentManager(), UnbindDialogFragment.class.getSimpleName()), 500);
        } else {
            addCode(qrCode);
        }
    }

    public final void updateList() {
        // For example, 3 codes and a limit of 20 give "3/20".
        indexView.setText(String.format("%s/%s", qrCodes.size(), codeLimit));
        if (qrCodes.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            goodsList.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.GONE);
            goodsList.setVisibility(View.VISIBLE);
        }
    }

    public final void updateConfirmButton() {
        // Only the colour changes; the click listener stays active and runs its own checks.
        if (selectedOrganization != null && selectedOperation != null && !qrCodes.isEmpty()) {
            if (confirmButton == null) {
                confirmButton = findViewById(R.id.tv_confirm);
            }
            confirmButton.setBackgroundColor(getResources().getColor(R.color.confirm_enable));
        } else {
            if (confirmButton == null) {
                confirmButton = findViewById(R.id.tv_confirm);
            }
            confirmButton.setBackgroundColor(getResources().getColor(R.color.confirm_disable));
        }
    }

    public final void addCode(QrCode qrCode) {
        // Codes are compared by their qrCode string with TextUtils.equals, so two distinct objects
        // with the same text count as duplicates.
        String newId = qrCode.qrCode;
        int index = -1;
        for (int i = 0; i < qrCodes.size(); i++) {
            String id = qrCodes.get(i).qrCode;
            if (TextUtils.equals(id, newId)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            Toast.makeText(this, "此 ID 已在列表中", Toast.LENGTH_SHORT).show();
            return;
        }
        int productCount = 0;
        int setCount = 0;
        // Any qrType other than GOODS counts as a set, so two goods and one set give productCount
        // 2 and setCount 1.
        for (QrCode code : qrCodes) {
            if (code.qrType == QrCode.GOODS) {
                productCount++;
            } else {
                setCount++;
            }
        }

        // Only the limit of the new code's type is checked. With a set limit of 2 and two sets
        // listed, a product code is still taken. An unset limit defaults to 0, which refuses every
        // add of that type.
        if(qrCode.qrType == QrCode.GOODS && productCount>=PrefsStore.getInstance().getInt("productCodeLimitNum", 0)){
            Toast.makeText(this, getString(R.string.list_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        if(qrCode.qrType != QrCode.GOODS && setCount>=PrefsStore.getInstance().getInt("setCodeLimitNum", 0)){
            Toast.makeText(this, getString(R.string.list_too_long), Toast.LENGTH_SHORT).show();
            return;
        }

        // The list grows only after both checks pass, then the adapter, counter and button are
        // refreshed in that order.
        qrCodes.add(qrCode);
        goodsList.getAdapter().notifyDataSetChanged();
        updateList();
        updateConfirmButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        indexView = findViewById(R.id.tv_index);
        hintView = findViewById(R.id.tv_hint);
        opNameView = findViewById(R.id.tv_op_name);
        // Two dialogs in sequence: confirming an operation opens the organization dialog. Each
        // confirm listener returns false after a prompt when nothing is picked, and true
        // otherwise.
        findViewById(R.id.ll_operation).setOnClickListener(v -> {
            ListDialogFragment operationDialog = new ListDialogFragment();
            operationDialog.setTitle("追溯操作");
            operationDialog.setAdapter(operationAdapter);
            operationDialog.setCancelListener(view -> {
            });
            operationDialog.setConfirmListener(confirm -> {
                if (operationAdapter.selected == null) {
                    Toast.makeText(this, "请选择追溯操作", Toast.LENGTH_SHORT).show();
                    return false;
                }
                ListDialogFragment organizationDialog = new ListDialogFragment();
                organizationDialog.setTitle("机构");
                organizationDialog.setAdapter(organizationAdapter);
                organizationDialog.setCancelListener(cancel -> {
                });
                organizationDialog.setConfirmListener(confirm2 -> {
                    Organization organization = organizationAdapter.selected;
                    if (organization == null) {
                        Toast.makeText(this, "请选择机构", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Both selections are committed only here. Cancelling the organization dialog
                    // keeps the earlier pair, even though operationAdapter.selected may already
                    // point to a new row.
                    selectedOrganization = organization;
                    selectedOperation = operationAdapter.selected;
                    opNameView.setText(String.format("%s/%s", selectedOperation.name, selectedOrganization.orgName));
                    updateConfirmButton();
                    return true;
                });
                organizationDialog.show(getSupportFragmentManager(), ListDialogFragment.class.getSimpleName());
                return true;
            });
            operationDialog.show(getSupportFragmentManager(), ListDialogFragment.class.getSimpleName());
        });
        // Request code 103 is the one onActivityResult accepts; the current count of codes is
        // passed along with the prompt text.
        findViewById(R.id.btn_scan).setOnClickListener(view -> ScanActivity.startScan(this, 103, qrCodes.size(), "扫描集合/商品二维码"));

        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            String errorMsg;
            // Checks run in order (operation, organization, codes), and only the first missing
            // item is reported.
            if (selectedOperation == null) {
                errorMsg = "请选择追溯操作";
            } else if (selectedOrganization == null) {
                errorMsg = "请选择机构";
            } else if (qrCodes.isEmpty()) {
                errorMsg = "ID列表不能为空";
            } else {
                // Both branches send request id 12, which the BaseResult handler matches; the
                // return skips the error toast.
                if (selectedOperation.type == TrackOperation.OUT) {
                    ApiClient.getInstance().submitTrack(12, qrCodes, location, selectedOrganization.id,
                            selectedOrganization.orgName, selectedOperation.type);
                } else {
                    ApiClient.getInstance().submitTrack(12, qrCodes, location, selectedOrganization.id,
                            selectedOrganization.orgName, selectedOperation.type);
                }
                return;
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        });

        // goodsList must be assigned before updateList and addCode run, since both use it.
        goodsList = findViewById(R.id.rv_goods);
        goodsList.setAdapter(new QrCodeAdapter());
        goodsList.setLayoutManager(new LinearLayoutManager(this));
        updateList();
        updateConfirmButton();
        // The operation and organization lists come back through the sticky handlers above.
        LocationHelper.getInstance().requestLocationIfFresh();
        ApiClient.getInstance().service.listOrganizations().enqueue(new ResponseCallback<>());
        ApiClient.getInstance().service.listTraceTypes().enqueue(new ResponseCallback<>());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 103 with a non-empty "result" extra is looked up; the callback is given the
        // scanned text as well.
        if (resultCode == RESULT_OK && data != null && requestCode == 103) {
            String code = data.getStringExtra("result");
            if (!TextUtils.isEmpty(code)) {
                ApiClient apiClient = ApiClient.getInstance();
                apiClient.service.queryTraceQrCode(new Goods(code)).enqueue(new QrCodeCallback(apiClient, code));
            }
        }
    }

    /**
     * Holds the code bound at the last bind; the delete button removes that object from qrCodes
     * and refreshes like addCode does.
     */
    public class QrCodeHolder extends RecyclerView.ViewHolder {

        public TextView idView, indexView;
        public QrCode code;

        public QrCodeHolder(@NonNull View itemView) {
            super(itemView);
            // Rows show only the index and the code text.
            itemView.findViewById(R.id.tv_name).setVisibility(View.GONE);
            idView = itemView.findViewById(R.id.tv_id);
            indexView = itemView.findViewById(R.id.tv_index);
            itemView.findViewById(R.id.iv_delete).setOnClickListener(v -> {
                qrCodes.remove(code);
                goodsList.getAdapter().notifyDataSetChanged();
                updateList();
                updateConfirmButton();
            });
        }
    }

    /**
     * Raw adapter over qrCodes; its view holders are always QrCodeHolder, which the cast in
     * onBindViewHolder relies on.
     */
    public class QrCodeAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return qrCodes.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            QrCodeHolder holder = (QrCodeHolder) viewHolder;
            QrCode code = qrCodes.get(position);
            holder.code = code;
            // Row numbers are 1-based.
            holder.indexView.setText(String.valueOf(position + 1));
            holder.idView.setText(code.qrCode);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bind_goods,
                    viewGroup, false);
            return new QrCodeHolder(view);
        }
    }

    /**
     * Tapping a row makes its operation the adapter's selection and redraws all rows, so the done
     * icon moves to that row.
     */
    public class TrackOperationHolder extends RecyclerView.ViewHolder {

        public ImageView checkBox;
        public TextView nameView;
        public TrackOperation operation;

        public TrackOperationHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.iv_checkbox);
            nameView = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener((v) -> {
                operationAdapter.selected = operation;
                operationAdapter.notifyDataSetChanged();
            });
        }
    }

    public class TrackOperationAdapter extends RecyclerView.Adapter {

        /**
         * Single selection read by the operation dialog's confirm listener; null until a row is
         * tapped.
         */
        public TrackOperation selected;

        @Override
        public int getItemCount() {
            return operations.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TrackOperationHolder operationHolder = (TrackOperationHolder) holder;
            TrackOperation operation = operations.get(position);
            operationHolder.operation = operation;
            operationHolder.nameView.setText(operation.name);
            // Selection is compared by identity, so after the operations list is replaced an old
            // selection matches no row.
            operationHolder.checkBox.setImageResource(operationAdapter.selected == operation ? R.drawable.ic_done
                    : R.drawable.ic_not_check);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_op,
                    viewGroup, false);
            return new TrackOperationHolder(view);
        }
    }

    /**
     * Same single-selection pattern as the operation adapter, reusing the item_op row layout.
     */
    public class OrganizationAdapter extends RecyclerView.Adapter {

        /**
         * Read by the organization dialog's confirm listener; null until a row is tapped.
         */
        public Organization selected;

        @Override
        public int getItemCount() {
            return organizations.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            OrganizationHolder organizationHolder = (OrganizationHolder) holder;
            Organization organization = organizations.get(position);
            organizationHolder.organization = organization;
            organizationHolder.nameView.setText(organization.orgName);
            organizationHolder.checkBox.setImageResource(organizationAdapter.selected == organization ? R.drawable.ic_done
                    : R.drawable.ic_not_check);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_op,
                    viewGroup, false);
            return new OrganizationHolder(view);
        }
    }

    /**
     * Tapping a row selects its organization and redraws the list.
     */
    public class OrganizationHolder extends RecyclerView.ViewHolder {

        public ImageView checkBox;
        public TextView nameView;
        public Organization organization;

        public OrganizationHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.iv_checkbox);
            nameView = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener((v) -> {
                organizationAdapter.selected = organization;
                organizationAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Lint is suppressed because the presenter comes through the constructor rather than through
     * arguments. The listener must be an UnbindPresenter, since both buttons cast to it. The
     * system re-creates the dialog through the no-argument constructor; without its presenter,
     * whose scan went with the old screen, it closes.
     */
    @SuppressLint("ValidFragment")
    public static class UnbindDialogFragment extends DialogFragment {

        /**
         * Null after the system re-creates the dialog, which onCreate checks.
         */
        public Marker listener;

        public UnbindDialogFragment() {
        }

        public UnbindDialogFragment(Marker presenter) {
            this.listener = presenter;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Closes a re-created dialog that has no presenter.
            if (listener == null) {
                dismissAllowingStateLoss();
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.layout_unbind, container, false);
            // The dialog is dismissed before the presenter is told, for both close and confirm.
            view.findViewById(R.id.iv_close).setOnClickListener(v -> {
                dismiss();
                ((UnbindPresenter) listener).cancel();
            });
            view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
                dismiss();
                ((UnbindPresenter) listener).confirm();
            });
            return view;
        }
    }
}
