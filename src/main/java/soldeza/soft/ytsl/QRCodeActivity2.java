/*
 * Starts a QR-only ZXing scan as soon as the activity is created, then hands any scanned text to
 * the main activity's static instance through chanUrl and closes itself.
 */
package soldeza.soft.ytsl;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 扫描二维码，把扫到的链接显示在主界面
 */
public class QRCodeActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt("请将二维码放入框内")
                .setBeepEnabled(false)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The parsed result is null for other request codes, and its contents are null when the
        // scan is cancelled. The main activity's instance may also be absent.
        if (result != null && result.getContents() != null && MainActivity.instance != null) {
            MainActivity.instance.chanUrl(result.getContents());
        }
        // Finishes on every outcome, so a cancelled scan also returns.
        finish();
    }
}
