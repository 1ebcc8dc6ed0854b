/*
 * Fills the screen with a barcode camera preview that decodes once. The first code read is
 * returned as the resultText extra with RESULT_OK, and the activity closes. The preview pauses and
 * resumes with the activity, and leaving with back returns no data.
 */
package com.milevia.lib.scannner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * 扫码：相机预览与解码由zxing-android-embedded完成，识别到第一个码后以resultText返回
 */
public class CaptureActivity extends Activity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        barcodeView.setStatusText("将二维码放入框内，即可自动扫描");
        setContentView(barcodeView);
        // decodeSingle stops decoding after the first result, so barcodeResult runs at most once
        // per scan.
        barcodeView.decodeSingle(this);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent data = new Intent();
        data.putExtra("resultText", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
