/*
 * Checks the refusals behind the trace jobs: full lists, duplicate codes, codes of the wrong kind,
 * set-level mismatches, goods already in another set, and leaving the unbind dialog. The account
 * used has a limit of 3 rows. Screens are built directly with their intent extras rather than
 * reached through the menus, and TraceJobsTest's helpers drive them. refused is the shared check
 * that a scan is turned down with a toast and the list stays unchanged.
 */
package com.dormenix.operator;

import static com.dormenix.operator.TraceJobsTest.dialog;
import static com.dormenix.operator.TraceJobsTest.home;
import static com.dormenix.operator.TraceJobsTest.rows;
import static com.dormenix.operator.TraceJobsTest.scanInto;
import static com.dormenix.operator.TraceJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dormenix.operator.activity.BindActivity;
import com.dormenix.operator.activity.GroupBindActivity;
import com.dormenix.operator.activity.TrackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the trace jobs rest on: list limits, duplicate codes, set levels, the unbind path. */
public class TraceRulesTest extends AppTestBase {
    /**
     * The toast shown when a list has reached the account's limit.
     */
    static final String TOO_LONG = "已达到数量上限，不能继续添加";

    /** Scans a code that the screen refuses, leaving its list as it was. */
    static void refused(Activity activity, int button, String code, String toast) {
        int before = rows(activity, R.id.rv_goods);
        activity.findViewById(button).performClick();
        scan(activity, code);
        waitForToast(toast);
        // Clearing the toast keeps a later waitForToast from matching this one.
        ShadowToast.reset();
        // The row count taken before the scan must be unchanged, so a refused code never joins the
        // list.
        assertEquals(before, rows(activity, R.id.rv_goods));
    }

    @Test
    public void bindingTakesEachGoodsCodeOnceUpToTheUsersLimit() {
        home("wangwu");
        // Type 1 makes this the batch binding screen.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, new Intent().putExtra("type", 1)).setup().get();
        scan(bind, "BATCH-001");
        scanInto(bind, R.id.btn_scan_goods, "GOODS-002", 1);
        refused(bind, R.id.btn_scan_goods, "GOODS-002", "此 ID 已在列表中");
        // A set code is refused where goods are expected.
        refused(bind, R.id.btn_scan_goods, "SET-L2-02", "请扫商品二维码");
        scanInto(bind, R.id.btn_scan_goods, "GOODS-003", 2);
        scanInto(bind, R.id.btn_scan_goods, "GOODS-004", 3);
        // This account's limit is 3, so the fourth goods code is refused and the index reads 3/3.
        refused(bind, R.id.btn_scan_goods, "GOODS-005", TOO_LONG);
        assertEquals("3/3", text(bind, R.id.tv_index));
    }

    static GroupBindActivity container(String code, String name) {
        // isBind true puts the screen in load mode. The container set is scanned first and its
        // name awaited.
        GroupBindActivity group = Robolectric.buildActivity(GroupBindActivity.class, new Intent().putExtra("isBind", true)).setup().get();
        scan(group, code);
        waitFor(() -> text(group, R.id.tv_name).equals(name));
        return group;
    }

    @Test
    public void aSetTakesOnlySetsOneLevelBelowIt() {
        home("wangwu");
        GroupBindActivity group = container("SET-L3-01", "货车01");
        // A level-3 set refuses a higher level, its own level and level 1, which skips a level. It
        // accepts only level 2, and only once.
        refused(group, R.id.btn_scan_goods, "SET-L4-01", "无法将高级别集合绑定到低级别集合");
        refused(group, R.id.btn_scan_goods, "SET-L3-01", "无法将集合绑定到同级别集合");
        refused(group, R.id.btn_scan_goods, "SET-L1-01", "请勿跨级别绑定");
        scanInto(group, R.id.btn_scan_goods, "SET-L2-02", 1);
        refused(group, R.id.btn_scan_goods, "SET-L2-02", "此 ID 已在列表中");
    }

    @Test
    public void aLowSetTakesGoodsUpToTheLimitAndNotGoodsOfAnotherSet() {
        home("wangwu");
        GroupBindActivity group = container("SET-L2-02", "托盘02");
        // A level-2 set takes goods, so a level-1 set is refused with the goods message.
        refused(group, R.id.btn_scan_goods, "SET-L1-01", "请扫描商品二维码");
        scanInto(group, R.id.btn_scan_goods, "GOODS-001", 1);
        refused(group, R.id.btn_scan_goods, "GOODS-001", "此 ID 已在列表中");
        scanInto(group, R.id.btn_scan_goods, "GOODS-002", 2);
        scanInto(group, R.id.btn_scan_goods, "GOODS-003", 3);
        refused(group, R.id.btn_scan_goods, "GOODS-004", TOO_LONG);
        group.findViewById(R.id.tv_confirm).performClick();
        // Goods already in another set pass the scan, but confirming is refused naming the first
        // such code, and the screen stays open.
        waitForToast("商品GOODS-001已绑定其他集合");
        assertFalse(group.isFinishing());
    }

    @Test
    public void anotherSetKeepsOnlyTheCodesThatFitIt() {
        home("wangwu");
        GroupBindActivity group = Robolectric.buildActivity(GroupBindActivity.class, new Intent().putExtra("isBind", true)).setup().get();
        shadowOf(group).getNextStartedActivityForResult(); // the set scan that opens at once is left
        scanInto(group, R.id.btn_scan_goods, "GOODS-002", 1);
        // Tapping the name field opens the set scan again, so the container can be changed after
        // goods are listed.
        group.findViewById(R.id.ll_name).performClick();
        scan(group, "SET-L2-02");
        waitFor(() -> text(group, R.id.tv_name).equals("托盘02"));
        // Goods fit a level-2 set, so the listed row is kept.
        assertEquals(1, rows(group, R.id.rv_goods));
        group.findViewById(R.id.ll_name).performClick();
        scan(group, "SET-L3-01");
        waitFor(() -> text(group, R.id.tv_name).equals("货车01"));
        // A level-3 set takes no goods, so switching to it empties the list.
        assertEquals(0, rows(group, R.id.rv_goods));
        scanInto(group, R.id.btn_scan_goods, "SET-L2-02", 1);
        group.findViewById(R.id.tv_confirm).performClick();
        waitFor(group::isFinishing);
    }

    @Test
    public void closingTheUnbindDialogAddsNothingAndLeavesTheGoodsInTheirSet() {
        home("wangwu");
        ActivityController<TrackActivity> screen = Robolectric.buildActivity(TrackActivity.class).setup();
        screen.get().findViewById(R.id.btn_scan).performClick();
        scan(screen.get(), "GOODS-001");
        dialog(screen.get(), TrackActivity.UnbindDialogFragment.class);
        // turned with the dialog open: the dialog, whose scan went with the old screen, closes
        TrackActivity track = screen.recreate().get();
        // The recreated screen must come up with no unbind dialog.
        waitFor(() -> track.getSupportFragmentManager().findFragmentByTag("UnbindDialogFragment") == null);
        track.findViewById(R.id.btn_scan).performClick();
        scan(track, "GOODS-001");
        dialog(track, TrackActivity.UnbindDialogFragment.class).getView().findViewById(R.id.iv_close).performClick();
        waitFor(() -> track.getSupportFragmentManager().findFragmentByTag("UnbindDialogFragment") == null);
        // Closing the dialog with the close icon adds nothing.
        assertEquals(0, rows(track, R.id.rv_goods));

        track.findViewById(R.id.btn_scan).performClick();
        scan(track, "GOODS-001");
        dialog(track, TrackActivity.UnbindDialogFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        // Confirming in the dialog adds the goods.
        waitFor(() -> rows(track, R.id.rv_goods) == 1);
        refused(track, R.id.btn_scan, "GOODS-001", "此 ID 已在列表中");
        scanInto(track, R.id.btn_scan, "SET-L2-02", 2);
        scanInto(track, R.id.btn_scan, "SET-L1-01", 3);
        // One goods row and two sets make 3 rows; another set is refused at the limit.
        refused(track, R.id.btn_scan, "SET-L3-01", TOO_LONG);
        // the sets' limit leaves goods under theirs
        scanInto(track, R.id.btn_scan, "GOODS-002", 4);
        track.findViewById(R.id.tv_confirm).performClick();
        // Confirming with no operation chosen is refused however full the list is.
        assertEquals("请选择追溯操作", ShadowToast.getTextOfLatestToast());
    }
}
