/*
 * Checks the rules behind the material screens: the purchase form's required fields and running
 * totals, paging of the pending list, how applications without rows are listed, and who may decide
 * on an application. Each test logs in first, because the account decides what the screens show,
 * and then drives the real activities under Robolectric against WorkerBackend. Row, pick and
 * typing helpers come from MaterialJobsTest, and confirmShows is the shared check for a refused
 * submit.
 */
package com.dormenix.operator;

import static com.dormenix.operator.MaterialJobsTest.count;
import static com.dormenix.operator.MaterialJobsTest.file;
import static com.dormenix.operator.MaterialJobsTest.lay;
import static com.dormenix.operator.MaterialJobsTest.open;
import static com.dormenix.operator.MaterialJobsTest.pick;
import static com.dormenix.operator.MaterialJobsTest.row;
import static com.dormenix.operator.MaterialJobsTest.scrollToEnd;
import static com.dormenix.operator.MaterialJobsTest.text;
import static com.dormenix.operator.MaterialJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.ui.fragment.ApplicationListFragment;

import com.dormenix.operator.activity.ApprovalActivity;
import com.dormenix.operator.activity.ApproverListActivity;
import com.dormenix.operator.activity.MaterialListActivity;
import com.dormenix.operator.activity.PurchaseActivity;
import com.dormenix.operator.activity.PurchaseDetailActivity;
import com.dormenix.operator.api.bean.PendingResult;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The rules the material jobs rest on: required fields, totals, paging, who decides. */
public class MaterialRulesTest extends AppTestBase {

    /**
     * Passes only if the submit is refused in both ways: the latest toast is the expected message,
     * and the form has not started finishing, so the user's entries stay on screen.
     */
    private static void confirmShows(PurchaseActivity form, String toast) {
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A form that showed the right toast but then closed would pass the toast check alone;
        // this line catches that case.
        assertFalse(form.isFinishing());
    }

    @Test
    public void purchaseNamesTheFirstMissingFieldOfEveryRow() {
        login("zhangsan", "123456");
        PurchaseActivity form = open(R.id.ll_purchase, PurchaseActivity.class).get();
        RecyclerView rows = form.findViewById(R.id.rv_list);
        // The steps fill exactly the field that the previous toast named: material, then price,
        // then number, then approver. That fixes the order in which the checks run.
        confirmShows(form, "原材料不能为空");
        row(rows, 0).findViewById(R.id.tv_material).performClick();
        pick(form, MaterialListActivity.class, "有机肥", "有机肥");
        confirmShows(form, "单价不能为空");
        type(row(rows, 0), R.id.et_price, "8");
        confirmShows(form, "数量不能为空");
        type(row(rows, 0), R.id.et_number, "2");
        confirmShows(form, "审批人不能为空");
        // Before any row is added, row 2 is the approver entry and row 1 is the one that adds a
        // material row.
        row(rows, 2).performClick();
        pick(form, ApproverListActivity.class, "王", "王五");
        row(rows, 1).performClick();
        // The first row is complete, yet the empty row added at index 1 fails on its material, so
        // every row is checked, not only the first.
        confirmShows(form, "原材料不能为空");
    }

    @Test
    public void totalsFollowPricesNumbersAndDeletedRows() {
        login("zhangsan", "123456");
        PurchaseActivity form = open(R.id.ll_purchase, PurchaseActivity.class).get();
        RecyclerView rows = form.findViewById(R.id.rv_list);
        type(row(rows, 0), R.id.et_price, "1000");
        type(row(rows, 0), R.id.et_number, "2");
        // 1000 × 2 = 2000, shown with a grouping separator as "2,000".
        assertEquals("2,000", text(row(rows, 0), R.id.tv_total));
        row(rows, 1).performClick();
        type(row(rows, 1), R.id.et_price, "0.5");
        type(row(rows, 1), R.id.et_number, "3");
        // 0.5 × 3 = 1.5, shown without trailing zeros.
        assertEquals("1.5", text(row(rows, 1), R.id.tv_total));
        // The form total is the sum of the row totals: 2000 + 1.5 = 2001.5.
        assertEquals("合计：2,001.5元", form.totalView.getText().toString());
        // With two material rows present, index 2 is now the add-row entry. The new row adds 4 × 1
        // = 4, giving 2005.5.
        row(rows, 2).performClick();
        type(row(rows, 2), R.id.et_price, "4");
        type(row(rows, 2), R.id.et_number, "1");
        assertEquals("合计：2,005.5元", form.totalView.getText().toString());

        // Deleting row 0 takes 2000 off the total, leaving 1.5 + 4 = 5.5. The remaining rows shift
        // up one place.
        row(rows, 0).findViewById(R.id.tv_delete).performClick();
        assertEquals("合计：5.5元", form.totalView.getText().toString());
        // After the shift, row 1 is the row worth 4. Deleting it leaves 1.5.
        row(rows, 1).findViewById(R.id.tv_delete).performClick();
        assertEquals("合计：1.5元", form.totalView.getText().toString());
        // The surviving row keeps its own total after two shifts, so deletion did not mix up the
        // rows' values.
        assertEquals("1.5", text(row(rows, 0), R.id.tv_total));
    }

    @Test
    public void pagingLoadsEachNextPageOnceAndStopsAtTheLast() throws IOException {
        login("zhangsan", "123456");
        // 51 is one more than the first page of 50, so exactly one further page exists, holding
        // one application.
        for (int i = 0; i < 51; i++) {
            file(2, 2, "2", 1);
        }
        login("lisi", "123456");
        ApprovalActivity approval = open(R.id.ll_approve, ApprovalActivity.class).get();
        ApplicationListFragment pending = approval.pendingFragment;
        waitFor(() -> count(pending.listView) == 50);
        // The tab counts every pending application (51), not just the loaded ones.
        assertEquals("待审批(51)", approval.tabLayout.getTabAt(0).getText().toString());
        RecyclerView list = pending.listView;
        lay(list);
        // No load may be in flight before the list reaches its end.
        assertFalse(pending.loading);

        // Reaching the end of the first page starts the load of page 2.
        scrollToEnd(list);
        assertTrue(pending.loading);
        // The list moves again while that load is in flight. A count of 51 afterwards, not 52,
        // shows that page 2 was added only once.
        list.scrollBy(0, -10);
        waitFor(() -> !pending.loading);
        assertEquals(51, count(list));
        assertEquals(2, pending.pendingResult.curPage);

        // Back at the top and down to the end again: curPage already equals the last page, so no
        // load starts and the count stays at 51.
        list.scrollToPosition(0);
        lay(list);
        scrollToEnd(list);
        assertFalse(pending.loading);
        assertEquals(51, count(list));
    }

    @Test
    public void applicationsWithoutRowsAreListedWithAnEmptyDetail() {
        login("lisi", "123456");
        ApprovalActivity approval = open(R.id.ll_approve, ApprovalActivity.class).get();
        // Waits for the fragment's own first result, so that the later load cannot replace the
        // result posted below.
        waitFor(() -> approval.pendingFragment.pendingResult != null);
        // a server's answer that lists a purchase and a return without rows
        EventBus.getDefault().post(new Gson().fromJson("{curPage:1,sum:2,totalPage:1,list:["
                + "{id:2,type:3,checkStatus:1,applyerName:'张三',useList:[]},"
                + "{id:1,type:1,checkStatus:1,applyerName:'张三',buyList:[]}]}", PendingResult.class));
        RecyclerView pending = approval.pendingFragment.listView;
        // Applications are listed in the order of the posted list. Type 3 is titled as a return
        // application.
        assertEquals("张三的退回申请", text(row(pending, 0), R.id.tv_name));
        // An empty use list yields an empty detail line rather than an error.
        assertEquals("", text(row(pending, 0), R.id.tv_detail));
        assertEquals("", text(row(pending, 1), R.id.tv_detail));
        // A purchase with no rows sums to 0.
        assertEquals("采购总额：0元", text(row(pending, 1), R.id.tv_sum));
    }

    @Test
    public void onlyTheChosenApproverMayDecide() throws IOException {
        login("zhangsan", "123456");
        file(1, 2, "1", 2);
        login("wangwu", "123456");
        // Opens the detail screen directly, with the application as a JSON extra and a type extra,
        // skipping the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseDetailActivity.class)
                .putExtra("application", "{\"id\":1,\"type\":1}").putExtra("type", 1);
        PurchaseDetailActivity detail = Robolectric.buildActivity(PurchaseDetailActivity.class, intent).setup().get();
        waitFor(() -> "张三".equals(detail.nameView.getText().toString()));
        // The decision buttons are visible to this account, so the refusal only shows up once a
        // decision is submitted.
        assertEquals(View.VISIBLE, detail.actionLayout.getVisibility());
        detail.findViewById(R.id.btn_agree).performClick();
        waitForToast("您不是该申请单的审批人");
        assertFalse(detail.isFinishing());
        // After the refusal the screen stays open and the status still reads pending.
        assertEquals("待审批", detail.statusView.getText().toString());
    }
}
