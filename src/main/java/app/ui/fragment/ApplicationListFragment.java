/*
 * Shows one paged list of applications, chosen by type as pending, approved or the user's own, and
 * loads its pages through ApiClient. Page 1 is requested from onViewCreated, search and
 * onActivityResult, and later pages from the scroll listener. Answers come back as EventBus events
 * on the main thread, which the fragment receives only while registered between onStart and
 * onStop. Each handler ignores results of other types, replaces the rows on page 1 and appends
 * otherwise, clears the loading flag and redraws the adapter. Tapping a row opens a detail
 * activity with the application as JSON, and a RESULT_OK return reloads page 1.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ApiClient;
import app.image.AvatarTarget;
import app.ui.list.EndlessScrollListener;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.activity.PurchaseDetailActivity;
import com.dormenix.operator.activity.RequisitionDetailActivity;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.ApprovalListRequest;
import com.dormenix.operator.api.bean.ApprovalMaterial;
import com.dormenix.operator.api.bean.ApprovedResult;
import com.dormenix.operator.api.bean.MyApproveResult;
import com.dormenix.operator.api.bean.PendingResult;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationListFragment extends Fragment {
    /**
     * Backing list for the adapter, holding every page loaded so far; a page-1 result replaces it
     * and later pages append to it.
     */
    public List<Application> applications = new ArrayList<>();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public RecyclerView listView;
    /**
     * Set when a next-page request goes out and cleared by the matching result handler, so further
     * scrolling does not ask for the same page twice; page-1 requests do not set it.
     */
    public boolean loading = false;
    /**
     * Last result received for each type; its curPage and totalPage decide whether onLoadMore asks
     * for another page. Because every handler returns early on a type mismatch, only the field
     * matching this fragment's type is ever set.
     */
    public PendingResult pendingResult;
    public ApprovedResult approvedResult;
    public MyApproveResult myApproveResult;
    /**
     * Shared formatter for sums and quantities; grouping is switched on before each use, so
     * 12345.5 prints as 12,345.5 in an English locale.
     */
    public NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Kept in the arguments as well: the system recreates the fragment through the no-argument
     * constructor, and onCreate takes the type back from them.
     */
    public int type = ApprovalListRequest.PENDING;
    /**
     * Key of the last search, or null before any; later pages and reloads after a detail screen
     * pass it along so results stay filtered.
     */
    public String searchKey;

    public ApplicationListFragment() {

    }

    /**
     * 1 待审批
     * 2 已审批
     * 3 我的审批
     */
    @SuppressLint("ValidFragment")
    public ApplicationListFragment(int type) {
        this.type = type;
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the type back from the arguments; if the key is missing, the current value,
            // PENDING by default, stays.
            type = getArguments().getInt("type", type);
        }
    }

    /**
     * Draws rows straight from the fragment's applications list, so any change to that list needs
     * notifyDataSetChanged to show.
     */
    public class ApplicationAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return applications.size();
        }

        public ApplicationAdapter() {

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only ApplicationViewHolder rows.
            ApplicationViewHolder viewHolder = (ApplicationViewHolder) holder;
            Application application = applications.get(position);
            // Stored so the row's click handler opens the application bound now, not the one a
            // recycled row first showed.
            viewHolder.application = application;
            viewHolder.nameView.setText(String.format(getString(R.string.application_title), application.applyerName, application.getTypeString()));
            // Both views are hidden first because rows are recycled: a row reused for an
            // application without a list must not keep the previous sum or detail.
            viewHolder.sumView.setVisibility(View.GONE);
            viewHolder.detailView.setVisibility(View.GONE);
            if (application.type == Application.PURCHASE) {
                if (application.buyList != null) {
                    viewHolder.sumView.setVisibility(View.VISIBLE);
                    viewHolder.detailView.setVisibility(View.VISIBLE);
                    // Sum of totalPrice over all purchase items; items of 1200.5 and 300 give
                    // 1500.5, shown as 1,500.5.
                    float sum = 0F;
                    for (ApprovalMaterial material : application.buyList) {
                        sum += material.totalPrice;
                    }
                    numberFormat.setGroupingUsed(true);
                    viewHolder.sumView.setText(String.format(getString(R.string.sum), "采购", numberFormat.format(sum)));
                    // The builder is shared by every bind, so it is emptied before each use.
                    builder.delete(0, builder.length());
                    for (ApprovalMaterial material : application.buyList) {
                        builder.append(material.materialName).append("， ").append("数量：").append(numberFormat.format(material.num)).append(";\n");
                    }
                    // Drops the final "\n" so the text ends in ";". Items A×2 and B×1 give "A，
                    // 数量：2;\nB， 数量：1;". An empty list leaves nothing to drop.
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    viewHolder.detailView.setText(builder.toString());
                }
            } else {
                // Non-purchase applications show only the item list taken from useList, with no
                // sum line.
                if (application.useList != null) {
                    viewHolder.detailView.setVisibility(View.VISIBLE);
                    builder.delete(0, builder.length());
                    numberFormat.setGroupingUsed(true);
                    for (ApprovalMaterial material : application.useList) {
                        builder.append(material.materialName).append("， ").append("数量：").append(numberFormat.format(material.num)).append(";\n");
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    viewHolder.detailView.setText(builder.toString());
                }
            }
            viewHolder.detailTitleView.setText(String.format(getString(R.string.detail_title), application.getTypeString()));
            // createDate is read by Date as epoch milliseconds and printed as yyyy-MM-dd.
            viewHolder.timeView.setText(dateFormat.format(new Date(application.createDate)));
            // getTextColor returns a color resource id, which is resolved through the context's
            // resources here.
            viewHolder.statusView.setTextColor(getContext().getResources().getColor(application.getTextColor()));
            viewHolder.statusView.setText(getString(application.getStatusString()));
            // Glide loads the avatar as a bitmap into an AvatarTarget wrapping the row's image
            // view, with the placeholder shown while it loads.
            Glide.with(getContext())
                .load(application.personImgUrl)
                .asBitmap()
                .placeholder(R.drawable.ic_touxiang)
                .into(new AvatarTarget(viewHolder.avatarView));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for its layout params but not attached, since RecyclerView
            // adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
            return new ApplicationViewHolder(view);
        }
    }

    public class ApplicationViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, timeView, detailTitleView, detailView, statusView, sumView;
        public ImageView avatarView;
        public Application application;

        public ApplicationViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            timeView = itemView.findViewById(R.id.tv_time);
            sumView = itemView.findViewById(R.id.tv_sum);
            detailTitleView = itemView.findViewById(R.id.tv_detail_title);
            detailView = itemView.findViewById(R.id.tv_detail);
            statusView = itemView.findViewById(R.id.tv_status);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            // Purchases open PurchaseDetailActivity and every other type opens
            // RequisitionDetailActivity; the application travels as a Gson JSON string and the
            // list type as an int extra.
            itemView.setOnClickListener(v -> {
                Class<?> activityClass;
                Intent intent;
                if (application.type == Application.PURCHASE) {
                    activityClass = PurchaseDetailActivity.class;
                } else {
                    activityClass = RequisitionDetailActivity.class;
                }
                intent = new Intent(itemView.getContext(), activityClass);
                intent.putExtra("application", new Gson().toJson(application));
                intent.putExtra("type", ApplicationListFragment.this.type);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult under request code 888.
                startActivityForResult(intent, 888);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.recyclerView);
        // The adapter is set while the list is still empty; the result handlers redraw it as pages
        // arrive.
        listView.setAdapter(new ApplicationAdapter());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        listView.addOnScrollListener(new ApprovalScrollListener(layoutManager, this) {
            @Override
            public void onLoadMore() {
                // A next page is requested only when none is in flight, a first result exists and
                // curPage is below totalPage; curPage 2 of 3 fetches page 3, while curPage 3 of 3
                // does nothing.
                if (loading) {
                    return;
                }
                if (type == ApprovalListRequest.PENDING) {
                    if (pendingResult == null) {
                        return;
                    }
                    if (pendingResult.curPage < pendingResult.totalPage) {
                        loading = true;
                        ApiClient.getInstance().fetchPendingApprovals(pendingResult.curPage + 1, searchKey);
                    }
                } else if (type == ApprovalListRequest.APPROVED) {
                    if (approvedResult == null) {
                        return;
                    }
                    if (approvedResult.curPage < approvedResult.totalPage) {
                        loading = true;
                        ApiClient.getInstance().fetchApprovedMaterials(approvedResult.curPage + 1, searchKey);
                    }
                } else if (type == ApprovalListRequest.MINE) {
                    if (myApproveResult == null) {
                        return;
                    }
                    if (myApproveResult.curPage < myApproveResult.totalPage) {
                        loading = true;
                        ApiClient.getInstance().fetchMyApplications(myApproveResult.curPage + 1, searchKey);
                    }
                }

            }
        });
        // Requests page 1 of this fragment's type; the answer arrives through the matching
        // @Subscribe handler below.
        if (type == ApprovalListRequest.PENDING) {
            ApiClient.getInstance().fetchPendingApprovals(1, searchKey);
        } else if (type == ApprovalListRequest.APPROVED) {
            ApiClient.getInstance().fetchApprovedMaterials(1, searchKey);
        } else if (type == ApprovalListRequest.MINE) {
            ApiClient.getInstance().fetchMyApplications(1, searchKey);
        }
    }

    /**
     * Handles pending-list pages; curPage 1 means a fresh load or search, so earlier rows are
     * dropped before result.list is added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPending(PendingResult result) {
        if (type != ApprovalListRequest.PENDING) {
            return;
        }
        loading = false;
        pendingResult = result;
        if (result.curPage == 1) {
            applications.clear();
        }
        applications.addAll(result.list);
        // The view may not exist yet or any more, so the list is updated either way and redrawn
        // only when the adapter is set.
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Same flow as onPending, for pages of the approved list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApproved(ApprovedResult result) {
        if (type != ApprovalListRequest.APPROVED) {
            return;
        }
        loading = false;
        approvedResult = result;
        if (result.curPage == 1) {
            applications.clear();
        }
        applications.addAll(result.list);
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Overload of onApproved that EventBus tells apart by its MyApproveResult parameter; it fills
     * the list of the user's own applications.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApproved(MyApproveResult result) {
        if (type != ApprovalListRequest.MINE) {
            return;
        }
        loading = false;
        myApproveResult = result;
        if (result.curPage == 1) {
            applications.clear();
        }
        applications.addAll(result.list);
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means results posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 按关键字重新加载第一页
     */
    public void search(String key) {
        // Kept so later pages and reloads use the same key; the rows are replaced when the page-1
        // result arrives, not here.
        searchKey = key;
        if (type == ApprovalListRequest.PENDING) {
            ApiClient.getInstance().fetchPendingApprovals(1, key);
        } else if (type == ApprovalListRequest.APPROVED) {
            ApiClient.getInstance().fetchApprovedMaterials(1, key);
        } else if (type == ApprovalListRequest.MINE) {
            ApiClient.getInstance().fetchMyApplications(1, key);
        }
    }

    /**
     * Scratch buffer reused by every bind to build the item text.
     */
    public StringBuilder builder = new StringBuilder();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen finishing with RESULT_OK causes a reload; a back press gives
        // RESULT_CANCELED and keeps the list as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 888) {
            // The MINE list reloads its own first page; otherwise both the pending and approved
            // first pages are requested, and each handler keeps only the result matching this
            // fragment's type.
            if (type == ApprovalListRequest.MINE) {
                ApiClient.getInstance().fetchMyApplications(1, searchKey);
            } else {
                ApiClient.getInstance().fetchPendingApprovals(1, searchKey);
                ApiClient.getInstance().fetchApprovedMaterials(1, searchKey);
            }
        }
    }

    /**
     * The scroll listener of one list; EndlessScrollListener reads the list's paging state from
     * its fragment.
     */
    public abstract static class ApprovalScrollListener extends EndlessScrollListener {
        /**
         * The fragment whose list this listener pages, set once in the constructor.
         */
        public final ApplicationListFragment fragment;

        public ApprovalScrollListener(LinearLayoutManager layoutManager, ApplicationListFragment fragment) {
            super(layoutManager);
            this.fragment = fragment;
        }
    }
}
