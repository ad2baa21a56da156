/*
 * Runs a camera barcode scan with the ZXing embedded scanner and returns the decoded text to the
 * caller as the "result" extra. Callers start it through startScan, which passes a count and a
 * title. A count of -1, also the default when the extra is absent, returns the first decode at
 * once. Any other count first shows a non-cancelable success dialog and delivers the result 500 ms
 * later. Text that is a URL with a qrCode query parameter is reduced to that parameter's value.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.dormenix.operator.R;
import com.dormenix.operator.base.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class ScanActivity extends BaseActivity {

    public DecoratedBarcodeView barcodeView;
    public boolean torchOn = false;
    public TextView flashText;
    public ImageView flashIcon;

    public Handler handler = new Handler();
    public int requestCount = 1;

    public static void startScan(Activity activity, int requestCode, int count, String title) {
        // Runs this activity as the IntentIntegrator capture activity; its result reaches the
        // calling activity's onActivityResult under requestCode.
        new IntentIntegrator(activity)
                .setOrientationLocked(true)
                .setRequestCode(requestCode)
                .addExtra("count", count)
                .addExtra("title", title)
                .setCaptureActivity(ScanActivity.class)
                .initiateScan();
    }

    public void handleResult(String result) {
        // Forwards to finishWithResult; the delayed callback reaches the result through this
        // method.
        finishWithResult(result);
    }

    public final void finishWithResult(String content) {
        // For text starting with "http", a non-empty qrCode query value replaces the whole
        // content, e.g. a URL ending in ?qrCode=A12 returns A12; otherwise the full text is kept.
        if (content.startsWith("http")) {
            Uri uri = Uri.parse(content);
            String qrCode = uri.getQueryParameter("qrCode");
            content = TextUtils.isEmpty(qrCode) ? content : qrCode;
        }

        Intent data = new Intent();
        data.putExtra("result", content);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // -1 when the extra is missing, which sends the callback down the immediate-finish path.
        requestCount = getIntent().getIntExtra("count", -1);

        String title = getIntent().getStringExtra("title");
        title = TextUtils.isEmpty(title) ? "扫描二维码" : title;

        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(title);

        changeStatusBarColor(R.color.black);

        findViewById(R.id.iv_left).setOnClickListener(v -> {
            finish();
        });

        // The listener reads flashText and flashIcon, which are assigned just below; this works
        // because it runs only on a later click.
        findViewById(R.id.ll_flash).setOnClickListener(v -> {
            if (torchOn) {
                flashText.setText(R.string.flash_open);
                flashIcon.setImageResource(R.drawable.ic_flash_off);
                torchOn = false;
                barcodeView.setTorchOff();
            } else {
                flashText.setText(R.string.flash_close);
                flashIcon.setImageResource(R.drawable.ic_flash_on);
                torchOn = true;
                barcodeView.setTorchOn();
            }
        });

        flashText = findViewById(R.id.tv_flash);
        flashIcon = findViewById(R.id.iv_flash);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(null);

        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
                BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION
        );
        // Limits decoding to the listed one- and two-dimensional formats.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));


        barcodeView.initializeFromIntent(getIntent());
        // decodeSingle stops after reporting its first result to callback.
        barcodeView.decodeSingle(callback);
    }

    public BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            if (result.getText() == null || result.getText().equals(lastText)) {
                // Prevent duplicate scans
                return;
            }

            lastText = result.getText();
            String text = result.getText();

            // -1 returns at once; any other count shows the dialog first.
            if (requestCount == -1) {
                finishWithResult(text);
            } else {
                DialogFragment dialogFragment = new ScanSuccessFragment(requestCount);
                dialogFragment.setCancelable(false);
                dialogFragment.show(getSupportFragmentManager(), ScanSuccessFragment.class.getSimpleName());

                // Delays delivery by 500 ms while the dialog is visible; onStop clears pending
                // posts, so if the activity stops first the result is not delivered.
                handler.postDelayed(() -> handleResult(text), 500);
            }
        }

        public String lastText;

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Lets the scanner view handle a key press first, falling back to normal activity handling
        // when it declines.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera preview while the activity is not in the foreground; onResume restarts
        // it.
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }


    @Override
    public void onStop() {
        // Drops the delayed handleResult posted by the callback.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Non-cancelable dialog showing the scan count as count + 1, e.g. 0 shows as 1. When the
     * system recreates it through the no-argument constructor, count stays 0.
     */
    public static class ScanSuccessFragment extends DialogFragment {

        public int count = 0;

        @SuppressLint("ValidFragment")
        public ScanSuccessFragment(int count) {
            super();
            this.count = count;
        }

        public ScanSuccessFragment() {
            super();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉dialog的标题
            return inflater.inflate(R.layout.fragment_scan_success, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView tipView = view.findViewById(R.id.tv_tip);
            tipView.setText(String.format("您已成功扫描%d张二维码！", count + 1));
        }
    }
}
