/*
 * Runs each trace job from its home-menu entry against WorkerBackend: farm and process steps,
 * binding goods to a batch or a line, tracing goods, loading and unloading sets, the product
 * query, full-screen video and the scanner. home logs in and first feeds LocationHelper a fix that
 * yields ADDRESS, so recorded steps carry that address. Each job then uses open, scan and done to
 * reach OkActivity. Most tests read the results back through query's DetailActivity or through
 * ApiClient directly. The static helpers are shared with TraceRulesTest.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.confirm.ConfirmActionRegistry;
import app.core.ApiClient;
import app.core.LocationHelper;
import app.ui.fragment.ListDialogFragment;
import app.ui.fragment.TechniqueFragment;

import com.amap.api.location.AMapLocation;
import com.dormenix.operator.activity.BatchActivity;
import com.dormenix.operator.activity.BindActivity;
import com.dormenix.operator.activity.DetailActivity;
import com.dormenix.operator.activity.FarmActivity;
import com.dormenix.operator.activity.GroupActivity;
import com.dormenix.operator.activity.GroupBindActivity;
import com.dormenix.operator.activity.MainActivity;
import com.dormenix.operator.activity.OkActivity;
import com.dormenix.operator.activity.ScanActivity;
import com.dormenix.operator.activity.ScanButtonActivity;
import com.dormenix.operator.activity.TechniqueActivity;
import com.dormenix.operator.activity.TrackActivity;
import com.dormenix.operator.activity.VideoActivity;
import com.dormenix.operator.api.bean.FarmRequest;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.ProcessTechRequest;
import com.dormenix.operator.components.TimelineView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The trace jobs, each from its home entry against the backend stand-in. */
public class TraceJobsTest extends AppTestBase {
    /**
     * The address the fix in home produces; the farm timeline content must start with it.
     */
    static final String ADDRESS = "浙江省杭州市西湖区文三路1号";

    /** Logs in, hands LocationHelper a fix and shows the home tab. */
    static MainActivity home(String account) {
        login(account, "123456");
        // The fix reaches LocationHelper before MainActivity is built, so any screen that records
        // an address finds one.
        AMapLocation fix = new AMapLocation("gps");
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        fix.setDistrict("西湖区");
        fix.setStreet("文三路");
        fix.setNumber("1号");
        fix.setTime(System.currentTimeMillis());
        LocationHelper.getInstance().onLocationChanged(fix);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the button and returns the activity it started, built through next.
     */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        return next(from, type).get();
    }

    /**
     * A view id of 0 clicks the whole row; any other id clicks that child. The wait is needed
     * because a row's holder is null until the list has bound it.
     */
    static void click(RecyclerView list, int row, int view) {
        waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        (view == 0 ? item : item.findViewById(view)).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the laid-out children, so rows scrolled off screen count
     * too.
     */
    static int rows(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /** Scans a code the screen asked for and waits until its list holds that many rows. */
    static void scanInto(Activity activity, int button, String code, int rows) {
        activity.findViewById(button).performClick();
        scan(activity, code);
        // The wait is for an exact total, so callers pass the row count expected after this scan,
        // not the number added.
        waitFor(() -> rows(activity, R.id.rv_goods) == rows);
    }

    /**
     * Every job ends the same way: its screen finishes and OkActivity is started; this builds that
     * screen.
     */
    static OkActivity done(Activity activity) {
        waitFor(activity::isFinishing);
        return next(activity, OkActivity.class).get();
    }

    /** The topmost dialog fragment with that tag, once shown; lets posted delays run meanwhile. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        waitFor(() -> {
            // Each poll moves the main looper on by 100 ms, so a dialog shown through a delayed
            // post can appear. Without this the wait would never see it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Looks up by the class's simple name, so it only finds dialogs shown under that tag.
            // When two dialogs share the tag, the topmost is returned.
            return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null;
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /**
     * Opens the detail screen from menu entry 7 and scans the code. It waits until the screen
     * shows that code before callers read the rest.
     */
    static DetailActivity query(MainActivity main, String code) {
        DetailActivity detail = open(main, R.id.ll_menu_7, DetailActivity.class);
        scan(detail, code);
        waitFor(() -> text(detail, R.id.tv_qr_code).equals(code));
        return detail;
    }

    static TimelineView.TimelineItem item(DetailActivity detail, int timeline, int index) {
        return ((TimelineView) detail.findViewById(timeline)).items.get(index);
    }

    @Test
    public void farmStepIsRecordedOnTheLine() {
        MainActivity main = home("zhangsan");
        FarmActivity farm = open(main, R.id.ll_menu_1, FarmActivity.class);
        scan(farm, "LINE-001");
        // The scanned line offers three operations.
        waitFor(() -> rows(farm, R.id.rv_list) == 3);
        // Confirming before an operation is chosen is refused with a toast.
        farm.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择要进行的操作", ShadowToast.getTextOfLatestToast());
        click(farm.findViewById(R.id.rv_list), 1, 0);
        farm.findViewById(R.id.btn_confirm).performClick();
        assertEquals("施肥已完成", text(done(farm), R.id.tv_tips_top));

        // The step was recorded on the line, yet it shows on a product's farm timeline.
        DetailActivity detail = query(main, "GOODS-002");
        assertEquals("施肥", item(detail, R.id.tlv_farm, 0).title);
        // Content is the address from home's fix, then the operator's name.
        assertEquals(ADDRESS + " 操作员：张三", item(detail, R.id.tlv_farm, 0).content);

        FarmActivity unknown = open(main, R.id.ll_menu_1, FarmActivity.class);
        // An unknown line code closes the screen with a toast instead of listing operations.
        scan(unknown, "LINE-404");
        waitFor(unknown::isFinishing);
        assertEquals("二维码不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void processStepIsRecordedOnTheBatch() {
        MainActivity main = home("zhangsan");
        TechniqueActivity tech = open(main, R.id.ll_menu_2, TechniqueActivity.class);
        scan(tech, "BATCH-001");
        waitFor(() -> tech.getSupportFragmentManager().findFragmentByTag("TechniqueFragment") != null);
        TechniqueFragment steps = (TechniqueFragment) tech.getSupportFragmentManager().findFragmentByTag("TechniqueFragment");
        // The fragment's list may be null until its view exists, hence the null check before
        // counting the three steps.
        waitFor(() -> steps.listView != null && steps.listView.getAdapter().getItemCount() == 3);
        steps.getView().findViewById(R.id.btn_confirm).performClick();
        // Confirming without a chosen step is refused with a toast.
        assertEquals("请选择工艺", ShadowToast.getTextOfLatestToast());
        click(steps.listView, 1, 0);
        steps.getView().findViewById(R.id.btn_confirm).performClick();
        assertEquals("分拣已完成", text(done(tech), R.id.tv_tips_top));
        assertEquals("分拣", item(query(main, "GOODS-002"), R.id.tlv_tech, 0).title);

        TechniqueActivity refused = open(main, R.id.ll_menu_2, TechniqueActivity.class);
        scan(refused, "BATCH-002");
        waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag("TechniqueFragment") != null);
        TechniqueFragment others = (TechniqueFragment) refused.getSupportFragmentManager().findFragmentByTag("TechniqueFragment");
        click(others.listView, 0, 0);
        // the server refuses the submit: the session ended while the step was being chosen
        backend.expireTokens();
        // With the tokens expired, the submit must end in the toast below rather than a success
        // screen.
        others.getView().findViewById(R.id.btn_confirm).performClick();
        waitForToast("请扫描正确的生产批次二维码");
    }

    /**
     * Goes from menu entry 3 to BatchActivity, then through the given button to
     * ScanButtonActivity, checks the scan button's label, and opens BindActivity from it. The
     * button decides bind.type: the split button gives 1 (batch) and the bind button gives 2
     * (line), as the tests assert.
     */
    static BindActivity bindScreen(MainActivity main, int button, String label) {
        ScanButtonActivity scanButton = open(open(main, R.id.ll_menu_3, BatchActivity.class), button, ScanButtonActivity.class);
        assertEquals(label, text(scanButton, R.id.btn_scan));
        return open(scanButton, R.id.btn_scan, BindActivity.class);
    }

    @Test
    public void goodsAreBoundToABatch() {
        MainActivity main = home("zhangsan");
        BindActivity bind = bindScreen(main, R.id.btn_group_split, "扫描批次号");
        assertEquals(1, bind.type);
        // The batch comes first: confirming without it is refused.
        bind.findViewById(R.id.tv_confirm).performClick();
        assertEquals("批次号不能为空", ShadowToast.getTextOfLatestToast());
        scan(bind, "BATCH-002");
        waitFor(() -> text(bind, R.id.tv_name).equals("生产批次：PC20190401 绿茶2019春季第一批"));
        bind.findViewById(R.id.tv_confirm).performClick();
        // With a batch but no goods, confirming is refused for the missing goods.
        assertEquals("商品ID不能为空", ShadowToast.getTextOfLatestToast());
        scanInto(bind, R.id.btn_scan_goods, "GOODS-003", 1);
        scanInto(bind, R.id.btn_scan_goods, "GOODS-005", 2);
        // Deletes row 0, the first scanned goods (GOODS-003), and leaves GOODS-005.
        click(bind.findViewById(R.id.rv_goods), 0, R.id.iv_delete);
        // The index reads rows over this account's limit: 1 row of 20. TraceRulesTest shows 3/3
        // for an account with a limit of 3.
        assertEquals("1/20", text(bind, R.id.tv_index));
        bind.findViewById(R.id.tv_confirm).performClick();
        OkActivity ok = done(bind);
        assertEquals("商品已绑定生产批次", text(ok, R.id.tv_tips_top));
        assertEquals("绿茶2019春季第一批（BATCH-002）", text(ok, R.id.tv_tip_bottom));

        // Only goods still listed at confirm are bound. The deleted GOODS-003 shows an empty
        // batch.
        assertEquals("生产批次：PC20190401", text(query(main, "GOODS-005"), R.id.tv_batch));
        assertEquals("生产批次：", text(query(main, "GOODS-003"), R.id.tv_batch));
    }

    @Test
    public void goodsAreBoundToAProductionLine() {
        MainActivity main = home("zhangsan");
        BindActivity bind = bindScreen(main, R.id.btn_group_bind, "扫描生长线");
        assertEquals(2, bind.type);
        bind.findViewById(R.id.tv_confirm).performClick();
        assertEquals("生产线不能为空", ShadowToast.getTextOfLatestToast());
        scan(bind, "LINE-002");
        waitFor(() -> text(bind, R.id.tv_name).equals("生产线：L-02"));
        scanInto(bind, R.id.btn_scan_goods, "GOODS-003", 1);
        bind.findViewById(R.id.tv_confirm).performClick();
        waitFor(bind::isFinishing);
        // The controller is kept so the lifecycle below can be driven by hand.
        ActivityController<OkActivity> ok = next(bind, OkActivity.class);
        assertEquals("L-02（LINE-002）", text(ok.get(), R.id.tv_tip_bottom));
        // left by back, without confirm: the stored action goes too
        ok.get().onBackPressed();
        ok.pause().stop().destroy();
        // Destroying OkActivity without confirming removes the action stored under the key carried
        // in its intent.
        assertFalse(ConfirmActionRegistry.actions.containsKey(ok.get().getIntent().getStringExtra("ok_confirm_action")));
    }

    @Test
    public void tracedGoodsShowTheirRecords() {
        MainActivity main = home("zhangsan");
        TrackActivity track = open(main, R.id.ll_menu_4, TrackActivity.class);
        // Both option lists must have loaded (2 operations, 3 organizations) before the picker
        // opens.
        waitFor(() -> track.operations.size() == 2 && track.organizations.size() == 3);
        track.findViewById(R.id.ll_operation).performClick();
        ListDialogFragment operations = dialog(track, ListDialogFragment.class);
        operations.confirmButton.performClick();
        assertEquals("请选择追溯操作", ShadowToast.getTextOfLatestToast());
        click(operations.recyclerView, 0, 0);
        operations.confirmButton.performClick();
        // Both dialogs use one tag, so this waits until the lookup returns a different fragment.
        // That means the organization list has replaced the operation list.
        waitFor(() -> dialog(track, ListDialogFragment.class) != operations);
        ListDialogFragment organizations = dialog(track, ListDialogFragment.class);
        organizations.confirmButton.performClick();
        assertEquals("请选择机构", ShadowToast.getTextOfLatestToast());
        click(organizations.recyclerView, 0, 0);
        organizations.confirmButton.performClick();
        // Shows the chosen operation and organization joined by a slash.
        assertEquals("入库/城东仓库", text(track, R.id.tv_op_name));

        scanInto(track, R.id.btn_scan, "GOODS-002", 1);
        track.findViewById(R.id.btn_scan).performClick();
        scan(track, "SET-L2-01");
        // This set code brings up the unbind dialog, and the set joins the list only after
        // confirming there.
        dialog(track, TrackActivity.UnbindDialogFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> rows(track, R.id.rv_goods) == 2);
        // Rows keep scan order, so the set is the second code.
        assertEquals("SET-L2-01", track.qrCodes.get(1).qrCode);
        track.findViewById(R.id.tv_confirm).performClick();
        assertEquals("入库成功", text(done(track), R.id.tv_tips_top));

        // GOODS-001 was not scanned in this test; the set SET-L2-01 was.
        DetailActivity detail = query(main, "GOODS-001");
        assertEquals("入库", item(detail, R.id.tlv_track, 0).title);
        assertEquals("城东仓库", item(detail, R.id.tlv_track, 0).subtitle);
    }

    @Test
    public void aSetIsLoadedIntoTheSetAboveIt() throws Exception {
        MainActivity main = home("zhangsan");
        // Menu entry 6 leads to GroupActivity, whose bind button opens GroupBindActivity in load
        // mode.
        GroupBindActivity group = open(open(main, R.id.ll_menu_6, GroupActivity.class), R.id.btn_group_bind, GroupBindActivity.class);
        scan(group, "SET-L3-01");
        waitFor(() -> text(group, R.id.tv_name).equals("货车01"));
        assertEquals("集合ID：SET-L3-01", text(group, R.id.tv_id));
        scanInto(group, R.id.btn_scan_goods, "SET-L2-02", 1);
        group.findViewById(R.id.tv_confirm).performClick();
        assertEquals("装车/装箱成功", text(done(group), R.id.tv_tips_top));
        // Reads the lower set from the API directly: after loading it reports bindSetFlag 1.
        assertEquals(1, ApiClient.getInstance().service.querySetQrCodeInfo(new Goods("SET-L2-02")).execute().body().result.bindSetFlag);
    }

    @Test
    public void goodsAreUnloadedFromTheirSet() throws Exception {
        MainActivity main = home("zhangsan");
        GroupBindActivity group = open(open(main, R.id.ll_menu_6, GroupActivity.class), R.id.btn_group_split, GroupBindActivity.class);
        assertEquals("卸货/拆箱", text(group, R.id.tv_title));
        scan(group, "SET-L2-01");
        waitFor(() -> text(group, R.id.tv_name).equals("托盘01"));
        scanInto(group, R.id.btn_scan_goods, "GOODS-001", 1);
        group.findViewById(R.id.tv_confirm).performClick();
        assertEquals("卸货/拆箱成功", text(done(group), R.id.tv_tips_top));
        // After unloading, the goods report bindSetFlag 0.
        assertEquals(0, ApiClient.getInstance().service.queryProductQrCodeInfo(new Goods("GOODS-001")).execute().body().result.bindSetFlag);
    }

    static int background(View view) {
        // Drawables can't be compared by equality, so the check uses the resource id each
        // background was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void scanQueryShowsTheProductAndItsHistory() throws Exception {
        MainActivity main = home("zhangsan");
        // Records four farm steps on LINE-001 and one process step on BATCH-001 through the API
        // before querying, so the timelines have content.
        for (long op : new long[]{1, 2, 3, 1}) {
            assertTrue(ApiClient.getInstance().service.bindLineForFarm(new FarmRequest(ADDRESS, op, "LINE-001")).execute().body().ok);
        }
        assertTrue(ApiClient.getInstance().service.bindBatchForArt(new ProcessTechRequest(11, "BATCH-001", ADDRESS)).execute().body().ok);

        DetailActivity detail = query(main, "GOODS-002");
        assertEquals("有机红富士苹果", text(detail, R.id.tv_detail_title));
        assertEquals("生产批次：PC20191001", text(detail, R.id.tv_batch));
        LinearLayout params = detail.findViewById(R.id.ll_prop);
        assertEquals(3, params.getChildCount());
        assertEquals("山东烟台", ((TextView) params.getChildAt(0).findViewById(R.id.tv_prop_value)).getText().toString());
        LinearLayout dots = detail.findViewById(R.id.ll_indicator);
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.vp_images)).getAdapter().getCount());
        // One indicator dot per image, and the first is active on opening.
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.shape_indicator_active, background(dots.getChildAt(0)));
        ((ViewPager) detail.findViewById(R.id.vp_images)).setCurrentItem(2);
        // Moving to page 2 moves the active state from dot 0 to dot 2.
        assertEquals(R.drawable.shape_indicator_inactive, background(dots.getChildAt(0)));
        assertEquals(R.drawable.shape_indicator_active, background(dots.getChildAt(2)));
        ViewPager pager = detail.findViewById(R.id.vp_images);
        pager.setCurrentItem(0);
        // ViewPager keeps one page on each side by default, so at page 0 only pages 0 and 1 exist
        // as children.
        assertEquals(2, pager.getChildCount());

        assertEquals(4, ((TimelineView) detail.findViewById(R.id.tlv_farm)).items.size());
        assertEquals("浇水", item(detail, R.id.tlv_farm, 3).title);
        View more = detail.findViewById(R.id.ll_farm_more);
        // Four farm records are more than the collapsed timeline shows, so the more link is
        // visible. Clicking it hides the link and sets showAll.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(((TimelineView) detail.findViewById(R.id.tlv_farm)).showAll);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_tech).getVisibility());
        // One process record needs no more link. With no track records, the track section is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_tech_more).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_track).getVisibility());

        DetailActivity unknown = open(main, R.id.ll_menu_7, DetailActivity.class);
        scan(unknown, "GOODS-404");
        // An unknown product code closes the detail screen.
        waitFor(unknown::isFinishing);
    }

    @Test
    public void fullScreenVideoPlaysAndReturnsItsPosition() {
        String url = "https://video.example/apple.mp4";
        // Gives the player a 5000 ms duration and a 100 ms preparation delay. The screen starts at
        // 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent intent = new Intent().putExtra("url", url).putExtra("current", 1000);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 5000 ms is shown as minutes and seconds, 00:05.
        assertEquals("00:05", text(video, R.id.tv_duration));
        assertTrue(video.videoView.player.getPlayWhenReady());
        video.videoView.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        video.videoView.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        video.findViewById(R.id.iv_back).performClick();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        int position = shadowOf(video).getResultIntent().getIntExtra("result", -1);
        // After preparing, play runs from 1000 for about 1000 ms, pauses, then runs 500 ms more:
        // about 2500 ms, under 2600.
        assertTrue("played from 1000 ms for 1.1 s, paused 1 s, then on for 0.5 s: " + position, position >= 2500 && position < 3000);
    }

    static BarcodeResult decoded(String text) {
        // Wraps the text as a decoded QR result with no raw bytes or points; only the text is
        // read.
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    @Test
    public void scannerReturnsTheDecodedCodeAndSwitchesTheTorch() {
        // A count of -1 makes the first decoded code return at once, as the result below shows.
        Intent once = new Intent().putExtra("count", -1).putExtra("title", "扫描商品二维码");
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, once).setup().get();
        assertEquals("扫描商品二维码", text(scanner, R.id.tv_title));
        // No camera here: zxing fails to open one and pauses its preview, so the torch call only
        // records the wish; the toggle's text and icon are what the user sees.
        scanner.findViewById(R.id.ll_flash).performClick();
        assertEquals("关闭手电筒", text(scanner, R.id.tv_flash));
        assertEquals(R.drawable.ic_flash_on, shadowOf(((ImageView) scanner.findViewById(R.id.iv_flash)).getDrawable()).getCreatedFromResId());
        scanner.findViewById(R.id.ll_flash).performClick();
        assertEquals("打开手电筒", text(scanner, R.id.tv_flash));
        assertEquals(R.drawable.ic_flash_off, shadowOf(((ImageView) scanner.findViewById(R.id.iv_flash)).getDrawable()).getCreatedFromResId());
        scanner.callback.barcodeResult(decoded("http://trace.example/goods?qrCode=GOODS-001"));
        assertTrue(scanner.isFinishing());
        // The result is the qrCode parameter of the scanned URL, not the whole URL.
        assertEquals("GOODS-001", shadowOf(scanner).getResultIntent().getStringExtra("result"));

        ScanActivity counted = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("count", 2)).setup().get();
        counted.callback.barcodeResult(decoded("GOODS-002"));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tip = (DialogFragment) counted.getSupportFragmentManager().findFragmentByTag("ScanSuccessFragment");
        // With a count of 2, the tip after one more scan reports 3 codes, one more than the count
        // passed in.
        assertEquals("您已成功扫描3张二维码！", ((TextView) tip.getView().findViewById(R.id.tv_tip)).getText().toString());
        assertFalse(counted.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The screen finishes only after the tip has shown for a while, 500 ms here, and carries
        // the code back.
        assertTrue(counted.isFinishing());
        assertEquals("GOODS-002", shadowOf(counted).getResultIntent().getStringExtra("result"));
    }
}
