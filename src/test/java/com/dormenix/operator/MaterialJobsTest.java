/*
 * Drives the material screens as a user would and checks what they file and show. Forms are
 * reached through the home menu. Pickers and detail screens are built from the intents the forms
 * start, and their results are handed back by hand, because separately built Robolectric
 * activities are not linked. Applications that a test only needs to exist are filed and decided
 * straight through ApiClient's Retrofit service, synchronously on the test thread, before the
 * screens under test are opened.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ApiClient;
import app.model.PurchaseItem;
import app.net.worker.WorkerApi;

import com.dormenix.operator.activity.ApprovalActivity;
import com.dormenix.operator.activity.ApproverListActivity;
import com.dormenix.operator.activity.MainActivity;
import com.dormenix.operator.activity.MaterialActivity;
import com.dormenix.operator.activity.MaterialListActivity;
import com.dormenix.operator.activity.MyApprovalActivity;
import com.dormenix.operator.activity.PurchaseActivity;
import com.dormenix.operator.activity.PurchaseDetailActivity;
import com.dormenix.operator.activity.RequisitionActivity;
import com.dormenix.operator.activity.RequisitionDetailActivity;
import com.dormenix.operator.activity.ReturnActivity;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.AppoveRequest;
import com.dormenix.operator.api.bean.ApprovalListRequest;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.PurchaseRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import retrofit2.Call;

/** The material jobs, run from their screens against the backend stand-in. */
public class MaterialJobsTest extends AppTestBase {

    /** Opens a screen of the material menu as the user does: home → 采购/领用/退换 → entry. */
    static <T extends Activity> ActivityController<T> open(int entry, Class<T> type) {
        // A fresh MainActivity for each call. Its started intent is read back by next, so the menu
        // screen receives the real intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ll_menu_5 is the fifth home entry, and next asserts that it opens MaterialActivity.
        main.findViewById(R.id.ll_menu_5).performClick();
        MaterialActivity menu = next(main, MaterialActivity.class).get();
        menu.findViewById(entry).performClick();
        return next(menu, type);
    }

    /** Lays the list out in a phone-sized frame, which RecyclerView follows with onScrolled(0, 0). */
    static void lay(RecyclerView list) {
        // RecyclerView binds no rows until it is measured and laid out, and the headless activity
        // gives it no real size. This fixes the list at 1080 by 2400 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
    }

    static View row(RecyclerView list, int i) {
        lay(list);
        // Laid out again first because an adapter change since the last layout leaves no holder
        // for the position. A position outside the laid-out frame gets a null holder, which throws
        // here.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static int count(RecyclerView list) {
        // A missing list counts as -1, so a wait such as count(list) > 1 keeps waiting instead of
        // throwing.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    static void scrollToEnd(RecyclerView list) {
        // The layout after the scroll is what makes RecyclerView report onScrolled, and the paging
        // test below relies on that to fetch the next page.
        list.scrollToPosition(count(list) - 1);
        lay(list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String value) {
        ((EditText) parent.findViewById(id)).setText(value);
    }

    /** Opens the picker the form started, searches it down to one row, picks it and hands it back. */
    static void pick(Activity form, Class<? extends Activity> picker, String search, String shown) {
        // The form's latest for-result request, taken off the queue, names the picker the form
        // asked for.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(picker, request.intent).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waiting for more than one row first ensures that the single row after the search is a
        // real narrowing, not a list that held one row anyway.
        waitFor(() -> count(list) > 1);
        type(activity.getWindow().getDecorView(), R.id.et_search, search);
        // Checked without waiting, so the search is expected to filter the rows already loaded at
        // once rather than ask the server.
        assertEquals(1, count(list));
        View choice = row(list, 0);
        assertEquals(shown, text(choice, R.id.tv_name));
        // The row is selected before confirm is pressed, because confirm is what ends the picker,
        // as the isFinishing check shows.
        choice.performClick();
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        // Passes on the picker's own result code and intent, so the form sees exactly what the
        // picker set.
        shadowOf(form).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().stop().destroy();
    }

    /** Files one application of one material through the app's client, as the user logged in. */
    static void file(int type, int approverId, String materialId, int num) throws IOException {
        PurchaseItem item = new PurchaseItem();
        item.materialId = materialId;
        // Every line is priced 10.5, so two units give the total of 21 that the approval list
        // shows for a purchase.
        item.price = "10.5";
        item.quantity = num;
        PurchaseRequest request = new PurchaseRequest(Collections.singletonList(item), approverId);
        WorkerApi api = ApiClient.getInstance().service;
        // Type 1 buys, type 2 uses and any other value returns. execute runs the call on the test
        // thread, so the application exists as soon as this method returns.
        Call<? extends BaseResult<?>> call = type == 1 ? api.applyBuy(request) : type == 2 ? api.applyUse(request) : api.applyReturn(request);
        // On an HTTP error Retrofit gives a null body, and that fails with an exception rather
        // than with this assertion.
        assertTrue(call.execute().body().ok);
    }

    static void decideByApi(long id, int status, int type) throws IOException {
        // In these tests, status 2 later shows as 已通过 and status 3 as 已驳回.
        assertTrue(ApiClient.getInstance().service.approveMaterial(new AppoveRequest(id, status, type)).execute().body().ok);
    }

    /** Opens row i of an approval list, decides it with the button and hands the result back. */
    static void decide(ApprovalActivity approval, RecyclerView list, int i, Class<? extends Activity> type, int button) {
        // Clicking a row of the approval list starts the detail screen for a result, which the
        // next line takes off the queue.
        row(list, i).performClick();
        ShadowActivity.IntentForResult request = shadowOf(approval).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, request.intent).setup();
        Activity detail = controller.get();
        // Waiting for the applicant's name ensures the detail has loaded before its buttons are
        // checked.
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_name).equals("张三"));
        // The action row must show for a pending application opened by its approver. The other
        // tests expect it gone for the requester and for applications already decided.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_action).getVisibility());
        detail.findViewById(button).performClick();
        waitFor(detail::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Hands the detail's result back to the approval screen, after which the callers wait for
        // both lists to change.
        shadowOf(approval).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        controller.pause().stop().destroy();
    }

    @Test
    public void purchaseRequestOpensItsDetail() {
        // The form starts with one material row at 0, a row at 1 whose click adds another material
        // row there, and the approver row further down.
        login("zhangsan", "123456");
        PurchaseActivity form = open(R.id.ll_purchase, PurchaseActivity.class).get();
        RecyclerView rows = form.findViewById(R.id.rv_list);
        row(rows, 1).performClick();
        View added = row(rows, 1);
        type(added, R.id.et_price, "12.5");
        type(added, R.id.et_number, "4");
        type(added, R.id.et_provider, "宏达包装");
        // 12.5 × 4 = 50, shown without decimals both in the row and in the form's total.
        assertEquals("50", text(added, R.id.tv_total));
        assertEquals("合计：50元", form.totalView.getText().toString());
        added.findViewById(R.id.tv_material).performClick();
        pick(form, MaterialListActivity.class, "M-003", "保鲜膜");
        // Deleting the first, empty row moves the filled row to position 0. Its values and the
        // total of 50 must survive that shift.
        row(rows, 0).findViewById(R.id.tv_delete).performClick();
        View first = row(rows, 0);
        assertEquals("保鲜膜", text(first, R.id.tv_material));
        assertEquals("12.5", text(first, R.id.et_price));
        assertEquals("4", text(first, R.id.et_number));
        assertEquals("宏达包装", text(first, R.id.et_provider));
        assertEquals("合计：50元", form.totalView.getText().toString());

        // With one material row left, position 2 is the approver row.
        row(rows, 2).performClick();
        pick(form, ApproverListActivity.class, "李", "李四");
        assertEquals("李四", text(row(rows, 2), R.id.tv_approver_name));
        form.findViewById(R.id.tv_confirm).performClick();
        waitFor(form::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        // The form starts the detail of what it filed as it finishes, so next reads that intent.
        PurchaseDetailActivity detail = next(form, PurchaseDetailActivity.class).get();
        waitFor(() -> "张三".equals(detail.nameView.getText().toString()));
        View line = detail.container.getChildAt(0);
        assertEquals("保鲜膜", text(line, R.id.tv_name));
        assertEquals("12.5", text(line, R.id.tv_price));
        assertEquals("4", text(line, R.id.tv_num));
        assertEquals("宏达包装", text(line, R.id.tv_provider));
        // The detail prints the same total of 50 with two decimals.
        assertEquals("50.00", detail.totalSumView.getText().toString());
        assertEquals("待审批", detail.statusView.getText().toString());
        // Hidden here because the requester, not the approver, opened the detail.
        assertEquals(View.GONE, detail.actionLayout.getVisibility());
    }

    @Test
    public void requisitionRequestOpensItsDetail() {
        login("zhangsan", "123456");
        RequisitionActivity form = open(R.id.ll_requisition, RequisitionActivity.class).get();
        RecyclerView rows = form.findViewById(R.id.rv_list);
        // A number typed before any material has been chosen for the row.
        type(row(rows, 0), R.id.et_number, "0.1");
        row(rows, 0).findViewById(R.id.tv_material).performClick();
        pick(form, MaterialListActivity.class, "有机", "有机肥");
        // the pick rebinds the row: the number typed comes back as typed
        assertEquals("0.1", text(row(rows, 0), R.id.et_number));
        type(row(rows, 0), R.id.et_number, "3");
        row(rows, 2).performClick();
        pick(form, ApproverListActivity.class, "王五", "王五");
        form.findViewById(R.id.tv_confirm).performClick();
        waitFor(form::isFinishing);

        RequisitionDetailActivity detail = next(form, RequisitionDetailActivity.class).get();
        waitFor(() -> detail.materialContainer.getChildCount() == 1);
        View line = detail.materialContainer.getChildAt(0);
        assertEquals("有机肥", text(line, R.id.tv_name));
        // The detail prints the amount as × 3, from the 3 typed after the pick.
        assertEquals("× 3", text(line, R.id.tv_amount));
        assertEquals("领用申请", detail.titleBar.getTitleView().getText().toString());
        assertEquals("待审批", detail.statusView.getText().toString());
        assertEquals(View.GONE, detail.actionContainer.getVisibility());
    }

    @Test
    public void returnRequestIsFiledWithEachRowsOwnNumber() throws IOException {
        login("zhangsan", "123456");
        ReturnActivity form = open(R.id.ll_return, ReturnActivity.class).get();
        RecyclerView rows = form.findViewById(R.id.rv_list);
        row(rows, 0).findViewById(R.id.tv_material).performClick();
        pick(form, MaterialListActivity.class, "保鲜", "保鲜膜");
        type(row(rows, 0), R.id.et_number, "5");
        // Clicking the add row puts a second material row at 1 and moves the approver row down to
        // 3.
        row(rows, 1).performClick();
        type(row(rows, 1), R.id.et_number, "7");
        row(rows, 1).findViewById(R.id.tv_material).performClick();
        pick(form, MaterialListActivity.class, "M-004", "标签纸");
        // the pick rebinds every row: each must show its own number again
        assertEquals(5, Float.parseFloat(text(row(rows, 0), R.id.et_number)), 0);
        assertEquals(7, Float.parseFloat(text(row(rows, 1), R.id.et_number)), 0);
        // Deleting row 0 brings the second row, with its own material and its 7, to the top and
        // puts the approver row back at 2.
        row(rows, 0).findViewById(R.id.tv_delete).performClick();
        assertEquals("标签纸", text(row(rows, 0), R.id.tv_material));
        assertEquals(7, Float.parseFloat(text(row(rows, 0), R.id.et_number)), 0);

        row(rows, 2).performClick();
        pick(form, ApproverListActivity.class, "李", "李四");
        form.findViewById(R.id.tv_confirm).performClick();
        waitFor(form::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Read back through the same client, the newest type-3 application is the one just filed.
        // It must carry a single line of 7, so neither the deleted row nor its 5 was sent.
        Application filed = ApiClient.getInstance().service.listMyApplications(new ApprovalListRequest(3, 1, 50, null))
                .execute().body().result.list.get(0);
        assertEquals(3, filed.type);
        assertEquals(1, filed.useList.size());
        assertEquals("标签纸", filed.useList.get(0).materialName);
        assertEquals(7, filed.useList.get(0).num);
    }

    @Test
    public void approverSeesPendingAndApprovedListsAndSearchesThem() throws IOException {
        login("zhangsan", "123456");
        // The first three applications name approver id 2. The fourth names id 3 and is counted in
        // neither list below.
        file(1, 2, "1", 2);
        file(2, 2, "2", 3);
        file(3, 2, "3", 1);
        file(2, 3, "4", 1);
        login("lisi", "123456");
        // Deciding the third application with status 2 moves it to the approved tab and leaves two
        // pending.
        decideByApi(3, 2, 3);

        ActivityController<ApprovalActivity> screen = open(R.id.ll_approve, ApprovalActivity.class);
        waitFor(() -> count(screen.get().pendingFragment.listView) == 2);
        // turned: each tab keeps its own list, and the search reaches the tabs shown
        ApprovalActivity approval = screen.recreate().get();
        waitFor(() -> count(approval.pendingFragment.listView) == 2 && count(approval.approvedFragment.listView) == 1);
        RecyclerView pending = approval.pendingFragment.listView;
        assertEquals("待审批(2)", approval.tabLayout.getTabAt(0).getText().toString());
        // The list shows the newest first: the use application sits at 0 and the earlier purchase
        // at 1.
        View purchase = row(pending, 1);
        assertEquals("张三的采购申请", text(purchase, R.id.tv_name));
        // Compared with today's date in the default time zone, since the applications were filed
        // moments ago.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(purchase, R.id.tv_time));
        assertEquals("采购明细", text(purchase, R.id.tv_detail_title));
        assertEquals("有机肥， 数量：2;", text(purchase, R.id.tv_detail));
        // Two units at 10.5 each make 21.
        assertEquals("采购总额：21元", text(purchase, R.id.tv_sum));
        assertEquals("待审批", text(purchase, R.id.tv_status));
        View use = row(pending, 0);
        assertEquals("张三的领用申请", text(use, R.id.tv_name));
        assertEquals("包装箱， 数量：3;", text(use, R.id.tv_detail));
        // Only purchases carry a total, so the use row hides it.
        assertEquals(View.GONE, use.findViewById(R.id.tv_sum).getVisibility());
        View returned = row(approval.approvedFragment.listView, 0);
        assertEquals("张三的退回申请", text(returned, R.id.tv_name));
        assertEquals("已通过", text(returned, R.id.tv_status));

        approval.searchEdit.setText("包装");
        approval.searchButton.performClick();
        // One search filters both tabs. Only the use application matches among the pending ones,
        // the approved return does not match, and the pending tab's title count drops to 1.
        waitFor(() -> count(pending) == 1 && count(approval.approvedFragment.listView) == 0);
        assertEquals("包装箱， 数量：3;", text(row(pending, 0), R.id.tv_detail));
        assertEquals("待审批(1)", approval.tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void approverAgreesAndRejectsAndTheListsFollow() throws IOException {
        login("zhangsan", "123456");
        file(1, 2, "1", 2);
        file(2, 2, "2", 3);
        login("lisi", "123456");
        ApprovalActivity approval = open(R.id.ll_approve, ApprovalActivity.class).get();
        RecyclerView pending = approval.pendingFragment.listView;
        RecyclerView approved = approval.approvedFragment.listView;
        waitFor(() -> count(pending) == 2);

        // Position 1 is the purchase, and it is agreed. The remaining use application then moves
        // to 0.
        decide(approval, pending, 1, PurchaseDetailActivity.class, R.id.btn_agree);
        waitFor(() -> count(pending) == 1 && count(approved) == 1);
        assertEquals("待审批(1)", approval.tabLayout.getTabAt(0).getText().toString());
        assertEquals("已通过", text(row(approved, 0), R.id.tv_status));
        decide(approval, pending, 0, RequisitionDetailActivity.class, R.id.btn_reject);
        waitFor(() -> count(pending) == 0 && count(approved) == 2);
        // The most recent decision comes first in the approved tab, so the rejection sits above
        // the earlier approval.
        assertEquals("已驳回", text(row(approved, 0), R.id.tv_status));
        assertEquals("已通过", text(row(approved, 1), R.id.tv_status));

        // Opening a decided application must show its status without the action row.
        row(approved, 0).performClick();
        RequisitionDetailActivity decided = Robolectric.buildActivity(RequisitionDetailActivity.class,
                shadowOf(approval).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> "已驳回".equals(decided.statusView.getText().toString()));
        assertEquals(View.GONE, decided.actionContainer.getVisibility());
    }

    @Test
    public void requesterSeesOwnApplicationsWithTheirStatusPagedAndSearched() throws IOException {
        login("zhangsan", "123456");
        // One use application names id 2, then fifty purchases name id 3. That makes 51 in all,
        // with the use application the oldest.
        file(2, 2, "2", 1);
        for (int i = 0; i < 50; i++) {
            file(1, 3, "1", 1);
        }
        login("lisi", "123456");
        // The id 1 and type 2 match the use application filed first, which the list later shows as
        // rejected.
        decideByApi(1, 3, 2);
        login("zhangsan", "123456");

        ActivityController<MyApprovalActivity> screen = open(R.id.ll_my, MyApprovalActivity.class);
        MyApprovalActivity mine = screen.get();
        // The first page holds 50 rows, newest first, so row 0 is a pending purchase.
        waitFor(() -> count(mine.approvalFragment.listView) == 50);
        RecyclerView list = mine.approvalFragment.listView;
        assertEquals("待审批", text(row(list, 0), R.id.tv_status));
        // Scrolling to row 49 triggers the next page, which holds the one remaining application,
        // so the list grows to 51.
        scrollToEnd(list);
        waitFor(() -> count(list) == 51);
        // Scrolled again so that the new last row, at position 50, is bound before it is read.
        scrollToEnd(list);
        View oldest = list.findViewHolderForAdapterPosition(50).itemView;
        assertEquals("张三的领用申请", text(oldest, R.id.tv_name));
        assertEquals("已驳回", text(oldest, R.id.tv_status));

        // turned: the list is shown once and still searched
        MyApprovalActivity turned = screen.recreate().get();
        ViewGroup container = turned.findViewById(R.id.ll_fg_container);
        waitFor(() -> count(turned.approvalFragment.listView) == 50);
        // A single child in the container shows the fragment was not added a second time when the
        // activity was recreated.
        assertEquals(1, container.getChildCount());
        turned.searchEdit.setText("包装");
        turned.findViewById(R.id.tv_search).performClick();
        RecyclerView found = turned.approvalFragment.listView;
        waitFor(() -> count(found) == 1);
        // The one match is the rejected use application, so its detail must show no action row.
        row(found, 0).performClick();
        RequisitionDetailActivity detail = Robolectric.buildActivity(RequisitionDetailActivity.class,
                shadowOf(turned).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> "已驳回".equals(detail.statusView.getText().toString()));
        assertEquals(View.GONE, detail.actionContainer.getVisibility());
    }
}
