/*
 * Tests for the drive-licence OCR page, using the drive preview and tips views with card frames
 * placed at top 130. They cover a full front-and-back read reported as op 10, and a camera
 * reopened after the service sends a different config. They also cover unreadable backs that end
 * the flow with op -1 and ret_code 410002 after one dialog.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class OCRDriveFragmentTest extends SdkTestBase {
    /**
     * Pipe-separated front-page text; the first test checks that each field comes back under its
     * own result key.
     */
    private static final String DRIVE_FRONT = "11010519900307451X|张三|C1|2016.05.20-2026.05.20";

    /** 拍正页，直到页面请扫描副页 */
    private Camera scanFront(SuperActivity activity) throws Exception {
        Camera camera = openAgreed(R.id.udcredit_preview_drive);
        TextView tips = activity.findViewById(R.id.udcredit_tv_take_card_tips_drive);
        // The expected tip is super_take_card formatted with the back-page name, and scanFront
        // waits for that exact text.
        String back = activity.getString(R.string.super_take_card, activity.getString(R.string.super_ocr_drive_back));
        show(camera, cardFrame(DRIVE_FRONT, true, 130), () -> tips.getText().toString().equals(back));
        return camera;
    }

    @Test
    public void frontAndBackGiveCallerTheLicenceReadFromThem() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOCRDriveComponent());
        assertTrue(page() instanceof OCRDriveFragment);
        Camera camera = scanFront(activity);

        // The back page adds the file number; the flow ends when the first result arrives.
        show(camera, cardFrame("11010519900307451X|110100123456", false, 130), () -> !results.isEmpty());

        assertEquals(1, results.size());
        assertEquals(10, results.get(0)[0]);
        JsonObject licence = result(0);
        assertEquals("11010519900307451X", licence.get("license_no").getAsString());
        assertEquals("张三", licence.get("name").getAsString());
        assertEquals("C1", licence.get("vehicle_class").getAsString());
        assertEquals("2016.05.20-2026.05.20", licence.get("valid_period").getAsString());
        assertEquals("110100123456", licence.get("file_no").getAsString());
        // The test server records the order's drive entry as submitted.
        assertTrue(server.identity.orders.get(ORDER).getAsJsonObject("drive").get("submitted").getAsBoolean());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewCameraConfigFromTheServiceReopensTheCamera() throws Exception {
        // The service answers config "1" only after the camera is open and consent is given. The
        // front page must still read on the camera the page reopens.
        Camera camera = openBeforeCameraConfig("1", R.id.udcredit_preview_drive, AuthComponentFactory.getOCRDriveComponent());
        TextView tips = controller.get().findViewById(R.id.udcredit_tv_take_card_tips_drive);
        String back = app.getString(R.string.super_take_card, app.getString(R.string.super_ocr_drive_back));
        show(camera, cardFrame(DRIVE_FRONT, true, 130), () -> tips.getText().toString().equals(back));
    }

    @Test
    public void fiveFailedBacksEndTheFlowAfterTheThirdAsksForTheBack() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOCRDriveComponent());
        Camera camera = scanFront(activity);

        // UNREADABLE in the QR makes every back page fail. Each dialog that appears must carry the
        // second-failed title.
        int dialogs = failBacks(camera, cardFrame(UNREADABLE, false, 130), activity.getString(R.string.super_ocr_drive_second_failed));

        // Exactly one dialog appears before the failures end the flow.
        assertEquals(1, dialogs);
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0)[0]);
        assertEquals("410002", result(0).get("ret_code").getAsString());
        assertTrue(activity.isFinishing());
    }
}
