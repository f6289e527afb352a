/*
 * Robolectric base for SDK flow tests, built on ServerTestBase. Each test registers one back
 * camera with permissions granted, starts the flow through AuthBuilder, and builds SuperActivity
 * from the intent it fires; every callback result is collected in results. Helpers fire the
 * preview SurfaceView callbacks, read the page's camera by reflection, and push synthetic NV21
 * card frames, carrying a QR code of the card text, into the camera's preview callback. Time moves
 * only through run, which steps the main looper 10 ms and sleeps 5 ms; runUntil fails the test
 * when its condition is still false after 500 steps.
 */
package com.lorritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.ui.SuperActivity;
import com.lorritor.ulog.LogEngine;
import com.lorritor.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import soldeza.soft.ytsl.ServerTestBase;

/**
 * SDK 测试基类：后置摄像头，经 AuthBuilder 打开 SuperActivity，把身份证图片做成预览帧交给页面注册的预览回调。
 */
public abstract class SdkTestBase extends ServerTestBase {
    /**
     * The order id handed to AuthBuilder, also used as the key into the test server's orders.
     */
    protected static final String ORDER = "order-7";
    /**
     * FRONT and BACK are pipe-separated card texts that cardFrame encodes into the QR code of
     * front and back frames.
     */
    protected static final String FRONT = "张三|11010519900307451X|男|19900307|北京市东城区景山前街4号";
    protected static final String BACK = "北京市公安局东城分局|2015.03.01-2035.03.01";
    /** 二维码里不是卡面字段：服务读不出这张卡 */
    protected static final String UNREADABLE = "这不是身份证";
    /** 调用方收到的每一步结果：op 与 JSON */
    protected final List<Object[]> results = new ArrayList<>();
    /**
     * Set by start. closeActivity tears it down after each test unless the test has already
     * destroyed it and set it to null.
     */
    protected ActivityController<SuperActivity> controller;
    /**
     * Counted down only by releaseRequests. Until then, a task queued by holdRequests blocks
     * AsyncTask's serial executor.
     */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Clearing first means only this back camera, id 0, is registered before subclasses add
        // their own.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** 上一个测试关闭页面时发送失败而缓存的日志，不带进这个测试 */
    @Before
    public void freshLogCache() {
        // bodyCache is reached through the class, so it outlives each activity unless cleared
        // here.
        LogEngine.bodyCache.clear();
    }

    @After
    public void closeActivity() {
        // The full pause, stop and destroy sequence runs the page's teardown so its camera and
        // threads are released between tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** 此后发出的请求（串行执行）等到 releaseRequests 才发出 */
    private void holdRequests() {
        // SERIAL_EXECUTOR runs one task at a time, so every request queued after this blocking
        // task waits until held counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void releaseRequests() {
        // This also runs as an @After, so a held executor is freed even when a test fails before
        // releasing it. countDown on an already open latch does nothing.
        held.countDown();
    }

    /** 调用方开始认证 */
    protected SuperActivity start(AuthComponent... components) {
        // The callback stores each (op, result) pair. faceAuth starts SuperActivity through app,
        // and that queued intent is replayed by Robolectric, whose setup() runs the activity
        // through create, start and resume.
        AuthBuilder builder = new AuthBuilder(ORDER, "pk-test", "https://notify.example/ocr", (op, result) -> results.add(new Object[]{op, result}));
        for (AuthComponent component : components) builder.addFollow(component);
        builder.faceAuth(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(SuperActivity.class, started).setup();
        return controller.get();
    }

    protected Fragment page() {
        // The current flow page is whatever fragment occupies the container; tests check it with
        // instanceof to see the flow advance.
        return controller.get().getFragmentManager().findFragmentById(R.id.udcredit_fragment_container);
    }

    /** 预览界面出现，页面打开相机；返回它打开的相机 */
    protected Camera openPreview() throws Exception {
        return openPreview(R.id.udcredit_preview_id);
    }

    /** 同上，预览区为 previewId */
    protected Camera openPreview(int previewId) throws Exception {
        openSurface(previewSurface(previewId));
        return camera();
    }

    /** 预览画面 surface 出现 */
    protected static void openSurface(SurfaceView surface) {
        // The callback list is copied before iterating, so a callback that adds or removes
        // callbacks while running does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** 预览界面（预览区为 previewId）销毁，页面关掉相机 */
    protected void closePreview(int previewId) {
        closeSurface(previewSurface(previewId));
    }

    /** 预览画面 surface 销毁 */
    protected static void closeSurface(SurfaceView surface) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(surface.getHolder());
        }
    }

    private SurfaceView previewSurface(int previewId) {
        FrameLayout preview = controller.get().findViewById(previewId);
        // The preview FrameLayout's first child is taken to be its SurfaceView.
        return (SurfaceView) preview.getChildAt(0);
    }

    /** 页面现在用着的相机 */
    protected Camera camera() throws Exception {
        // getDeclaredField searches only the concrete page class, not its superclasses, so the
        // page class must declare a field named camera itself.
        Field field = page().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(page());
    }

    /** 打开相机（预览区为 previewId）、勾选同意之后，身份服务才回答与本地不同的相机配置 config；返回页面接着用的相机 */
    protected Camera openBeforeCameraConfig(String config, int previewId, AuthComponent... components) throws Exception {
        // The service's camera config is keyed by device model. Holding requests lets the page
        // open the camera with its local config before the service answers.
        server.identity.cameraConfigs.put(Build.MODEL, config);
        holdRequests();
        start(components);
        openAgreed(previewId);
        releaseRequests();
        // Waits until the page stores the new config under CAMERA_SIZE_CONFIG, then returns the
        // camera the page now uses.
        runUntil(() -> config.equals(Utils.getSharedPref(controller.get(), "CAMERA_SIZE_CONFIG", "")));
        return camera();
    }

    /** 打开相机（预览区为 previewId），勾选同意 */
    protected Camera openAgreed(int previewId) throws Exception {
        Camera camera = openPreview(previewId);
        controller.get().findViewById(R.id.udcredit_agree_check_box).performClick();
        return camera;
    }

    /** 页面请求的相机权限被拒绝，说明框里点取消，直到调用方收到结果 */
    protected void refuseCamera(Activity activity) throws InterruptedException {
        // The page's permission request appears as an activity started for result. Answering it
        // with DENIED for CAMERA plays the part of the system dialog.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // The page then shows an explanation dialog, and its negative button cancels the flow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> !results.isEmpty());
    }

    /** 调用方收到的第 i 个结果 */
    protected JsonObject result(int i) {
        // Each entry is Object[]{op, json string}; element 1 is parsed.
        return JsonParser.parseString((String) results.get(i)[1]).getAsJsonObject();
    }

    /** 打开相机、勾选同意，拍正面到翻面，再拍反面直到条件成立 */
    protected Camera scan(String front, String back, BooleanSupplier until) throws Exception {
        Camera camera = openAgreed(R.id.udcredit_preview_id);
        TextView tips = controller.get().findViewById(R.id.udcredit_tv_take_card_tips_id);
        String backTip = controller.get().getString(R.string.super_ocr_scanner_back_tip);
        // Front frames are sent until the tips text changes to the back-side prompt.
        show(camera, cardFrame(front, true), () -> tips.getText().toString().equals(backTip));
        // When back is null, scanning stops after the front side.
        if (back != null) show(camera, cardFrame(back, false), until);
        return camera;
    }

    /**
     * 一直拍着读不出的反面，直到流程有了结果；每次出现提示框（标题须为 title）都点确定
     *
     * @return 出现过的提示框数
     */
    protected int failBacks(Camera camera, byte[] unreadableBack, String title) throws InterruptedException {
        int dialogs = 0;
        // At most 300 rounds. Each round first confirms any showing dialog, asserting its title,
        // then sends one more unreadable frame and steps the looper 100 ms.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                assertEquals(title, shadowOf(dialog).getTitle().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                dialogs++;
            }
            shadowOf(camera).invokePreviewCallback(unreadableBack);
            run(() -> false, 10);
        }
        return dialogs;
    }

    /** 一帧帧地拍着这张卡，直到条件成立 */
    protected static void show(Camera camera, byte[] frame, BooleanSupplier until) throws InterruptedException {
        // At most 40 frames, each followed by 10 looper steps, which is 100 ms of main-thread
        // time.
        for (int i = 0; i < 40 && !until.getAsBoolean(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            run(() -> false, 10);
        }
        runUntil(until);
    }

    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 10 ms each is 5 s of looper time, plus at least 2.5 s of real sleep.
        run(condition, 500);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** 主线程时钟每次走 10ms，其间留一点时间给识别线程和替身服务器 */
    protected static void run(BooleanSupplier until, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !until.getAsBoolean(); i++) {
            // idleFor advances the paused main looper's clock by 10 ms and runs whatever falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real 5 ms sleep lets recognition threads and the test server, which run off the
            // looper, make progress.
            Thread.sleep(5);
        }
    }

    /**
     * 后置摄像头（转 90 度）的 640x480 NV21 帧：竖屏看是深色桌面上取景框里的一张身份证，
     * 左下印着 qr 的二维码；正面右侧是人像，反面左上是国徽
     */
    protected static byte[] cardFrame(String qr, boolean front) throws Exception {
        // A top of 60 matches the card's own drawing coordinates, so the translate in the overload
        // is zero.
        return cardFrame(qr, front, 60);
    }

    /** 同上，卡片上边在竖屏的第 top 行（银行卡、驾驶证、行驶证页的取景框都容得下 130） */
    protected static byte[] cardFrame(String qr, boolean front, int top) throws Exception {
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(0xFF303030);
        // Everything is shifted down by top - 60; for example, top 130 moves the card 70 rows
        // lower.
        canvas.translate(0, top - 60);
        Paint paint = new Paint();
        paint.setColor(0xFFE6E6E6);
        // The card is 420x265 pixels, close to the ID-1 card ratio of 85.6 to 54.
        canvas.drawRect(30, 60, 450, 325, paint);
        paint.setColor(0xFF8C8C8C);
        // Four text bars, at rows 80, 100, 120 and 140. Front bars sit on the left, beside the
        // photo; back bars sit on the right, beside the emblem.
        for (int y = 80; y < 150; y += 20) canvas.drawRect(front ? 50 : 130, y, front ? 300 : 420, y + 8, paint);
        if (front) {
            paint.setColor(0xFFB4B4B4);
            canvas.drawRect(320, 90, 430, 240, paint);
            paint.setColor(0xFF3C3C3C);
            canvas.drawOval(350, 110, 400, 170, paint);
            canvas.drawRect(335, 180, 415, 240, paint);
        } else {
            paint.setColor(0xFFC83232);
            canvas.drawCircle(80, 110, 30, paint);
        }
        // A requested size of 0x0 makes the writer return the minimal module matrix with a
        // 1-module margin. Each module is then drawn as a 4x4 square starting at (46, 160).
        BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                paint.setColor(matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                canvas.drawRect(46 + 4 * x, 160 + 4 * y, 50 + 4 * x, 164 + 4 * y, paint);
            }
        }
        int[] argb = new int[480 * 640];
        scene.getPixels(argb, 0, 480, 0, 0, 480, 640);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The rotation here is the opposite of faceFrame's. Landscape (x, y) reads
                // portrait row x, column 479 - y, so x 0, y 0 reads the portrait's top-right
                // pixel.
                int c = argb[x * 480 + 479 - y], r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                nv21[y * 640 + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if (y % 2 == 0 && x % 2 == 0) {
                    // uv indexes the interleaved chroma plane: 640 bytes per chroma row, with one
                    // V,U pair at each even x.
                    int uv = 640 * 480 + y / 2 * 640 + x;
                    nv21[uv] = (byte) ((500 * r - 419 * g - 81 * b) / 1000 + 128);
                    nv21[uv + 1] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                }
            }
        }
        return nv21;
    }
}
