/*
 * Drives paging of an approval list as its RecyclerView scrolls. Each scroll event reads the
 * layout manager's counts, then asks the owning fragment whether a load is already running and
 * whether the current result is on its last page. It calls onLoadMore once the visible window
 * reaches the last item.
 */
package app.ui.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.ui.fragment.ApplicationListFragment.ApprovalScrollListener;

import com.dormenix.operator.api.bean.ApprovalListRequest;
import com.dormenix.operator.api.bean.ApprovedResult;
import com.dormenix.operator.api.bean.MyApproveResult;
import com.dormenix.operator.api.bean.PendingResult;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Called once the last item is on screen while the list has more pages and none is loading.
     */
    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visible = layoutManager.getChildCount();
        int total = layoutManager.getItemCount();
        int first = layoutManager.findFirstVisibleItemPosition();

        // Paging state is read through ApprovalScrollListener's fragment, so a subclass of any
        // other type fails at this cast.
        ApprovalScrollListener listener = (ApprovalScrollListener) this;

        if (listener.fragment.loading) return;

        boolean isLastPage;
        switch (listener.fragment.type) {
            case ApprovalListRequest.PENDING:
                PendingResult pending = listener.fragment.pendingResult;
                // A null result counts as not the last page, so the first page can still load;
                // with totalPage 3 and curPage 3, paging stops.
                isLastPage = (pending != null) && (pending.totalPage == pending.curPage);
                break;
            case ApprovalListRequest.APPROVED:
                ApprovedResult approved = listener.fragment.approvedResult;
                isLastPage = (approved != null) && (approved.totalPage == approved.curPage);
                break;
            case ApprovalListRequest.MINE:
                MyApproveResult mine = listener.fragment.myApproveResult;
                isLastPage = (mine != null) && (mine.totalPage == mine.curPage);
                break;
            default:
                // unknown list type: never load more
                isLastPage = true;
                break;
        }
        if (isLastPage) return;

        // With 5 visible rows starting at position 15 of 20, 5 + 15 = 20 >= 20, so the last item
        // is on screen; first is -1 when no item is laid out, and the inner check skips that case.
        if ((visible + first) >= total) {
            if (first >= 0) {
                onLoadMore();
            }
        }
    }
}
