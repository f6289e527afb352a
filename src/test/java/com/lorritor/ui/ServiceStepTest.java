/*
 * Checks the steps that show no page and are settled by the identity service from the order's
 * records. Verify runs after a real OCR scan. The three compare steps run against an order filled
 * directly with a card face and a live photo. Results are read by index in the order the
 * components were started, and results is cleared and the activity closed between runs so that
 * indices restart at 0.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.gson.JsonObject;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * 没有页面的几步（核验、对比、人脸对比、核验对比）：由身份服务按订单的记录完成
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceStepTest extends SdkTestBase {

    @Test
    public void verifyAgreesWithTheCardReadAndRefusesANumberThatFailsItsCheck() throws Exception {
        start(AuthComponentFactory.getOcrComponent(), AuthComponentFactory.getVerifyComponent());
        // With OCR followed by verify, two results arrive, and the second one, code 1 with success
        // "true", belongs to verify.
        scan(FRONT, BACK, () -> results.size() == 2);
        assertEquals(1, results.get(1)[0]);
        assertEquals("true", result(1).get("success").getAsString());

        results.clear();
        // The first flow's activity is closed before the same two components start again; results
        // was cleared just before, so the new results are again read from index 0.
        closeActivity();
        start(AuthComponentFactory.getOcrComponent(), AuthComponentFactory.getVerifyComponent());
        // Replacing the final X with 1 changes only the check character. Verify then refuses the
        // number with 430001 and the flow ends.
        scan(FRONT.replace("451X", "4511"), BACK, () -> results.size() == 2);
        assertEquals(-1, results.get(1)[0]);
        assertEquals("430001", result(1).get("ret_code").getAsString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void compareStepsMatchTheCardFaceWithTheLiveOne() throws Exception {
        // The order is built by hand: the card face is stored as base64, and the live photo is
        // stored by file name, with its bytes in the service's file store under that name.
        JsonObject order = new JsonObject();
        order.addProperty("id_name", "张三");
        order.addProperty("id_number", "11010519900307451X");
        order.addProperty("face", Base64.getEncoder().encodeToString(portrait(false)));
        order.addProperty("living_photo", "live.jpg");
        server.identity.orders.put(ORDER, order);
        server.identity.files.put("live.jpg", portrait(false));
        start(AuthComponentFactory.getCompareComponent(), AuthComponentFactory.getCompareFaceComponent(),
                AuthComponentFactory.getVerifyCompareComponent());
        runUntil(() -> results.size() == 3);
        for (int i = 0; i < 3; i++) {
            // Codes 3, 5 and 6 come in start order from compare, compare-face and verify-compare,
            // and each must score at least 80.
            assertEquals(new int[]{3, 5, 6}[i], results.get(i)[0]);
            assertTrue(result(i).get("score").getAsDouble() >= 80);
        }

        results.clear();
        closeActivity();
        // Swapping the live photo for the other portrait makes the face compare fail with 420002.
        server.identity.files.put("live.jpg", portrait(true));
        start(AuthComponentFactory.getCompareFaceComponent());
        runUntil(() -> !results.isEmpty());
        assertEquals(-1, results.get(0)[0]);
        assertEquals("420002", result(0).get("ret_code").getAsString());
    }

    /** 浅色背景前的头和肩的 JPEG；another 为另一个人（头大、肩窄） */
    private static byte[] portrait(boolean another) {
        // The portrait is a 110 by 150 bitmap drawn in one dark grey on a light grey.
        Bitmap picture = Bitmap.createBitmap(110, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(0xFFB4B4B4);
        Paint paint = new Paint();
        paint.setColor(0xFF3C3C3C);
        // The first shape has a head 50 wide and 60 tall over shoulders 80 wide. The other has a
        // head 100 wide and 90 tall over a neck only 20 wide, so the two differ in outline rather
        // than in colour.
        if (another) {
            canvas.drawOval(5, 0, 105, 90, paint);
            canvas.drawRect(45, 90, 65, 150, paint);
        } else {
            canvas.drawOval(30, 20, 80, 80, paint);
            canvas.drawRect(15, 90, 95, 150, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; these bytes are what the service compares, either as base64 in the
        // order or as a stored file.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
