package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorritor.R;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OCRBankFragmentTest extends SdkTestBase {

    @Test
    public void unreadableCardIsRefusedThenTheReadCardAndTheCameraConfigEndTheStep() throws Exception {
        // The camera config is keyed by device model; the "2" served here must end up stored under
        // CAMERA_SIZE_CONFIG by the time the step ends.
        server.identity.cameraConfigs.put(Build.MODEL, "2");
        SuperActivity activity = start(AuthComponentFactory.getOCRBankComponent());
        assertTrue(page() instanceof OCRBankFragment);
        Camera camera = openAgreed(R.id.udcredit_preview_bank);
        TextView tip = activity.findViewById(R.id.udcredit_tv_tip_long_time_bank);

        // An unreadable frame shows code 410001 with the detect-failed text and gives the caller
        // nothing, so the page keeps scanning on the same camera.
        show(camera, cardFrame(UNREADABLE, false, 130), () -> tip.getText().toString().startsWith("410001:"));
        assertEquals("410001:" + activity.getString(R.string.super_detect_failed), tip.getText().toString());
        assertTrue(results.isEmpty());

        // Frame text is the card number and bank name joined by "|".
        show(camera, cardFrame("6222020200112233445|中国工商银行", false, 130), () -> !results.isEmpty());

        assertEquals(1, results.size());
        assertEquals(12, results.get(0)[0]);
        JsonObject card = result(0);
        assertEquals("6222020200112233445", card.get("bank_card_no").getAsString());
        assertEquals("中国工商银行", card.get("bank_name").getAsString());
        assertEquals("2", Utils.getSharedPref(activity, "CAMERA_SIZE_CONFIG", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualEntryGivesCallerTheTypedCard() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOCRBankComponent());
        // The toolbar's right text opens the manual-entry dialog; its fields carry the same tags
        // as the JSON keys the caller gets back.
        activity.findViewById(R.id.udcredit_toolbar_tv_right).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("bank_card_no")).setText("6222020200112233445");
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("bank_name")).setText("中国工商银行");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> !results.isEmpty());

        assertEquals(12, results.get(0)[0]);
        // The whole string is compared, so key order and the absence of extra fields are part of
        // what the caller receives.
        assertEquals("{\"bank_card_no\":\"6222020200112233445\",\"bank_name\":\"中国工商银行\"}", results.get(0)[1]);
        assertTrue(activity.isFinishing());
    }
}
