/*
 * Test base for liveness checks. A @Before step registers a front camera and draws synthetic NV21
 * face frames: a neutral still and one frame per action tip. openLive and beginLive lay out the
 * round preview, fire its surface callbacks and read the page's camera by reflection. feed repeats
 * one frame, while act alternates the neutral face with whichever action the current tip asks for.
 * Both helpers step the main looper between frames until a condition holds or a frame limit is
 * reached, then fail through runUntil if the condition is still false.
 */
package com.lorritor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.lorritor.ui.LivenessFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * 活体检测的测试基类：前置摄像头的画面是生成的人像，按页面的提示做着动作。
 */
public abstract class LiveTestBase extends SdkTestBase {
    /** 提示文字 → 做着这个动作的画面 */
    protected final Map<String, byte[]> acting = new HashMap<>();
    /**
     * The neutral face frame, sent by feed and also by act whenever the current tip has no action
     * frame.
     */
    protected byte[] still;
    /** 人像的肩宽之半（身份证上的人为 80） */
    protected int shoulders = 80;

    @Before
    public void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // faceFrame's rotation into landscape samples is laid out to match this 270-degree
        // orientation.
        info.orientation = 270;
        // Camera id 1. The superclass @Before backCamera runs first, clears the list and adds id
        // 0, so both cameras exist.
        ShadowCamera.addCameraInfo(1, info);
        // Frames are drawn here with the current shoulders value, so changing shoulders later only
        // affects frames a test draws itself.
        still = faceFrame(null);
        String[] tips = {app.getString(R.string.super_face_blink), app.getString(R.string.super_face_smile),
                app.getString(R.string.super_face_left), app.getString(R.string.super_face_right)};
        // Keys are the exact tip strings, so act can look up the frame from the page's current tip
        // text.
        for (int i = 0; i < tips.length; i++) acting.put(tips[i], faceFrame(tips[i]));
    }

    /** 勾选同意，开始，对着相机直到提示第一个动作 */
    protected Camera beginLive() throws Exception {
        Camera camera = openLive();
        controller.get().findViewById(R.id.udcredit_agree_check_box).performClick();
        controller.get().findViewById(R.id.udcredit_tv_start_live).performClick();
        TextView tip = controller.get().findViewById(R.id.udcredit_tv_identify_live);
        // The neutral face is fed until the tip shows one of the four action strings, meaning the
        // page has started asking for an action.
        feed(camera, still, () -> acting.containsKey(tip.getText().toString()));
        return camera;
    }

    /** 圆形预览排好版、出现，页面打开前置摄像头；返回它打开的相机 */
    protected Camera openLive() throws Exception {
        SurfaceView surface = controller.get().findViewById(R.id.udcredit_surfaceView_live);
        // The surface is created only after layout gives the SurfaceView a nonzero height.
        runUntil(() -> surface.getHeight() > 0);
        openSurface(surface);
        // The page's camera is read from LivenessFragment's private mCamera field. It is null when
        // the page opened no camera, as when permission is denied.
        Field field = LivenessFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(page());
    }

    /** 一直给这一帧，直到条件成立 */
    protected static void feed(Camera camera, byte[] frame, BooleanSupplier until) throws InterruptedException {
        // Sends at most 200 frames, each followed by three 10 ms looper steps. runUntil then
        // allows up to 500 more steps before asserting.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            run(() -> false, 3);
        }
        runUntil(until);
    }

    /** 照提示做动作：平常的脸与提示的动作各三帧交替，直到条件成立 */
    protected void act(Camera camera, BooleanSupplier until) throws InterruptedException {
        TextView tip = controller.get().findViewById(R.id.udcredit_tv_identify_live);
        for (int i = 0; i < 600 && !until.getAsBoolean(); i++) {
            byte[] action = acting.get(tip.getText().toString());
            // i % 6 < 3 sends the neutral face on steps 0-2 and the action on steps 3-5. For
            // example, step 7 sends the still and step 10 sends the action. A tip with no frame in
            // acting always gets the still.
            shadowOf(camera).invokePreviewCallback(i % 6 < 3 || action == null ? still : action);
            run(() -> false, 3);
        }
        runUntil(until);
    }

    /**
     * 前置摄像头（逆时针转 90 度为竖屏）的 640x480 NV21 帧：竖屏看是浅色背景前一个人的头和肩（比例同身份证人像），
     * 按提示做着动作：眨眼时眼睛闭上，微笑时嘴张大，转头时头偏向一侧；tip 为 null 时是平常的脸
     */
    protected byte[] faceFrame(String tip) {
        // Draws an upright 480x640 portrait: light background, dark shoulder block, dark head
        // oval, and white eyes and mouth.
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(0xFFE6E6E6);
        Paint paint = new Paint();
        paint.setColor(0xFF282828);
        canvas.drawRect(240 - shoulders, 320, 240 + shoulders, 440, paint);
        // Head offset: -30 for the left tip, +30 for the right tip, 0 otherwise. The eyes and
        // mouth below shift with it.
        int x = tip == null ? 0 : tip.equals(app.getString(R.string.super_face_left)) ? -30 : tip.equals(app.getString(R.string.super_face_right)) ? 30 : 0;
        canvas.drawOval(190 + x, 180, 290 + x, 300, paint);
        paint.setColor(0xFFFFFFFF);
        // For the blink tip the eyes are left undrawn, so the head stays solid dark there.
        if (!app.getString(R.string.super_face_blink).equals(tip)) {
            canvas.drawOval(208 + x, 220, 234 + x, 234, paint);
            canvas.drawOval(246 + x, 220, 272 + x, 234, paint);
        }
        // Smile draws a 22-pixel-tall open-mouth oval; any other frame gets a 6-pixel bar.
        if (app.getString(R.string.super_face_smile).equals(tip)) {
            canvas.drawOval(212 + x, 262, 268 + x, 284, paint);
        } else {
            canvas.drawRect(220 + x, 268, 260 + x, 274, paint);
        }
        int[] argb = new int[480 * 640];
        scene.getPixels(argb, 0, 480, 0, 0, 480, 640);
        // NV21 holds 640*480 luma bytes followed by a half-size interleaved chroma plane: 460800
        // bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int sx = 0; sx < 640; sx++) {
                // Landscape sample (sx, y) reads the portrait pixel at row 639 - sx, column y. For
                // example, sx 0, y 0 reads the portrait's bottom-left pixel.
                int c = argb[(639 - sx) * 480 + y], r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                // Luma uses BT.601 weights scaled by 1000. The gray 0xE6 background gives
                // (299+587+114)*230/1000 = 230, and its chroma below gives 0 + 128 = 128.
                nv21[y * 640 + sx] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                // One chroma pair per 2x2 block. NV21 stores V before U, so the red-difference
                // value goes at the even offset and the blue-difference value after it.
                if (y % 2 == 0 && sx % 2 == 0) {
                    nv21[640 * 480 + y / 2 * 640 + sx] = (byte) ((500 * r - 419 * g - 81 * b) / 1000 + 128);
                    nv21[640 * 480 + y / 2 * 640 + sx + 1] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                }
            }
        }
        return nv21;
    }
}
