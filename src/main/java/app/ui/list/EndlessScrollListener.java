package app.ui.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.core.ApiClient;
import app.ui.fragment.ApplicationListFragment.ApprovalScrollListener;

import com.dormenix.operator.api.bean.ApprovedResult;
import com.dormenix.operator.api.bean.MyApproveResult;
import com.dormenix.operator.api.bean.PendingResult;

/**
 * Only works when the instance is an ApprovalScrollListener. Any other subclass throws
 * ClassCastException at the cast in onScrolled.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visible = layoutManager.getChildCount();
        int total = layoutManager.getItemCount();
        // Returns -1 when no item is visible.
        int first = layoutManager.findFirstVisibleItemPosition();

        ApprovalScrollListener t = (ApprovalScrollListener) this;

        // Skips every scroll event while a page request is in flight.
        if (t.fragment.loading) return;

        boolean isLastPage;
        switch (t.fragment.type) {
            case 1:
                PendingResult pending = t.fragment.pendingResult;
                // A null result counts as not last, so the first page can still be requested.
                isLastPage = (pending != null) && (pending.totalPage == pending.curPage);
                break;
            case 2:
                ApprovedResult approved = t.fragment.approvedResult;
                isLastPage = (approved != null) && (approved.totalPage == approved.curPage);
                break;
            case 3:
                MyApproveResult mine = t.fragment.myApproveResult;
                isLastPage = (mine != null) && (mine.totalPage == mine.curPage);
                break;
            default:
                // unknown list type: never load more
                isLastPage = true;
                break;
        }
        if (isLastPage) return;

        // Fires once the last item is on screen. For example, with visible 10, first 15 and total
        // 25, 25 >= 25 triggers a load.
        if ((visible + first) >= total) {
            // A negative position means nothing is laid out, so no request is made.
            if (first >= 0) {
                // Set before the fetch, so later scroll events return early instead of repeating
                // the request.
                t.fragment.loading = true;

                // page stays 0 when no result has been loaded yet
                if (1 == t.fragment.type) {
                    int page = 0;
                    // Requests the page after the last loaded one. For example, curPage 2 asks for
                    // page 3.
                    if (t.fragment.pendingResult != null) page = t.fragment.pendingResult.curPage + 1;
                    ApiClient.getInstance().fetchApprovalsOfType1(page, t.fragment.searchKey);
                } else if (2 == t.fragment.type) {
                    int page = 0;
                    if (t.fragment.approvedResult != null) page = t.fragment.approvedResult.curPage + 1;
                    ApiClient.getInstance().fetchApprovalsOfType2(page, t.fragment.searchKey);
                } else if (3 == t.fragment.type) {
                    int page = 0;
                    if (t.fragment.myApproveResult != null) page = t.fragment.myApproveResult.curPage + 1;
                    ApiClient.getInstance().fetchApprovalsOfType2(page, t.fragment.searchKey);
                }
            }
        }
    }
}
