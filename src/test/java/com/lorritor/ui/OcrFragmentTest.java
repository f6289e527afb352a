/*
 * Drives the ID-card scan flow end to end. Each test starts the OCR component, shows front and
 * back frames to the shadow camera, and checks what the caller receives, what the identity service
 * writes into the order and what the tip views say. The cases are a full read; an unreadable front
 * that is refused and then read; repeated back failures that end the flow; a camera opened before
 * the service's config; and a denied camera permission.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorritor.R;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrFragmentTest extends SdkTestBase {

    @Test
    public void frontAndBackGiveCallerTheFieldsReadFromTheCard() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent());
        assertTrue(page() instanceof OcrFragment);
        // The toolbar's right button opens the help page in WebActivity. Its URL ends with a time
        // parameter, so only the prefix is compared.
        activity.findViewById(R.id.udcredit_toolbar_ib_right).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").startsWith("https://static.idhelp.example/id/idsafeHelpCenter.html?time="));

        // Front then back, stopping once the caller holds a result.
        scan(FRONT, BACK, () -> !results.isEmpty());

        assertEquals(1, results.size());
        // Step code 0, with all seven fields of the card in a single JSON result.
        assertEquals(0, results.get(0)[0]);
        JsonObject card = result(0);
        assertEquals("张三", card.get("id_name").getAsString());
        assertEquals("11010519900307451X", card.get("id_number").getAsString());
        assertEquals("男", card.get("sex").getAsString());
        // The birthday is the eight digits that follow the number's six-digit prefix: 110105, then
        // 19900307.
        assertEquals("19900307", card.get("birthday").getAsString());
        assertEquals("北京市东城区景山前街4号", card.get("address").getAsString());
        assertEquals("北京市公安局东城分局", card.get("issuing_authority").getAsString());
        assertEquals("2015.03.01-2035.03.01", card.get("validity_period").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableFrontIsRefusedWithItsCodeAndScannedAgain() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent());
        Camera camera = openPreview();
        // Ticking the agreement box is what lets frames be analysed; without it the frames below
        // would be ignored.
        activity.findViewById(R.id.udcredit_agree_check_box).performClick();
        TextView tip = activity.findViewById(R.id.udcredit_tv_tip_long_time_id);

        // The unreadable front turns the long-time tip into "410001:" plus the detect-failed text.
        // The order stays empty, so nothing was recorded for the refused side.
        show(camera, cardFrame(UNREADABLE, true), () -> tip.getText().toString().startsWith("410001:"));
        assertEquals("410001:" + activity.getString(R.string.super_detect_failed), tip.getText().toString());
        assertTrue(server.identity.orders.get(ORDER).keySet().isEmpty());

        TextView tips = activity.findViewById(R.id.udcredit_tv_take_card_tips_id);
        // The same camera is then shown a good front. The card tip switches to the back prompt,
        // and the order now holds the name read from it.
        show(camera, cardFrame(FRONT, true), () -> tips.getText().toString().equals(activity.getString(R.string.super_ocr_scanner_back_tip)));
        assertEquals("张三", server.identity.orders.get(ORDER).get("id_name").getAsString());
    }

    @Test
    public void fiveFailedBacksEndTheFlowAfterTheThirdAsksForTheBack() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent());
        // Only the front is scanned here, leaving the flow waiting for the back so the failed
        // backs can be fed one by one.
        Camera camera = scan(FRONT, null, null);
        // failBacks feeds unreadable backs and counts the dialogs that carry the scan-back text;
        // exactly one such prompt is expected before the flow gives up.
        int dialogs = failBacks(camera, cardFrame(UNREADABLE, false), activity.getString(R.string.super_scan_back_pls));

        assertEquals(1, dialogs);
        // Code -1 with ret_code 410002 is what the caller gets once the back has failed too often.
        assertEquals(-1, results.get(0)[0]);
        assertEquals("410002", result(0).get("ret_code").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewCameraConfigFromTheServiceReopensTheCamera() throws Exception {
        // The camera is opened before the service's camera config "1" arrives. A good front must
        // still move the tip on to the back prompt afterwards.
        Camera camera = openBeforeCameraConfig("1", R.id.udcredit_preview_id, AuthComponentFactory.getOcrComponent());
        TextView tips = controller.get().findViewById(R.id.udcredit_tv_take_card_tips_id);
        show(camera, cardFrame(FRONT, true), () -> tips.getText().toString().equals(app.getString(R.string.super_ocr_scanner_back_tip)));
    }

    @Test
    public void refusedCameraPermissionGivesCallerAuthorityFailed() throws Exception {
        // The denial is set before start, so no camera can be opened and openPreview returns null.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent());
        assertNull(openPreview());

        // After the refusal is played, the caller gets exactly one result, -1 with ret_code
        // 900003, and the activity finishes.
        refuseCamera(activity);

        assertEquals(1, results.size());
        assertEquals(-1, results.get(0)[0]);
        assertEquals("900003", result(0).get("ret_code").getAsString());
        assertTrue(activity.isFinishing());
    }
}
