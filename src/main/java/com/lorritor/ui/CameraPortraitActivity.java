/*
 * Full-screen capture page. The preview starts once the surface exists, and the shutter button
 * takes a JPEG that is decoded and rotated by the camera orientation. The result goes to the
 * static callback before the page closes. Back, the toolbar arrow and a camera that fails to open
 * all deliver null instead. The callback must be set before launch and stays set until
 * cameraPortraitCallbackRelease() clears it.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.Utils;

/**
 * 手动拍摄证件：拍下的照片（取消时为 null）交给回调
 */
public class CameraPortraitActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Shared by all instances, so a later setOnCameraPortraitCallback replaces it for every open
     * page.
     */
    private static OnCameraPortraitCallback callback;
    private Camera camera;
    /**
     * Passed to Utils.openCamera. Its orientation is then used both for the preview and for
     * rotating the photo.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    public static void setOnCameraPortraitCallback(OnCameraPortraitCallback cb) {
        callback = cb;
    }

    public static void cameraPortraitCallbackRelease() {
        callback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_camera);
        ((TextView) findViewById(R.id.udcredit_toolbar_tv_title)).setText(getIntent().getStringExtra("camera_title"));
        ((TextView) findViewById(R.id.udcredit_camera_sub_title)).setText(getIntent().getStringExtra("camera_sub_title"));
        // 身份证的取景参考图
        if (getIntent().getIntExtra("camera_component", 0) == 0) {
            ((ImageView) findViewById(R.id.udcredit_camera_guide)).setImageResource(getIntent().getBooleanExtra("isFront", true)
                    ? R.drawable.udcredit_img_identity_front : R.drawable.udcredit_img_identity_back);
        }
        ((SurfaceView) findViewById(R.id.udcredit_camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.udcredit_toolbar_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.udcredit_camera_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    private void takePicture() {
        // Before surfaceCreated or after surfaceDestroyed the camera is null, so taps then do
        // nothing.
        if (camera == null) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // If decoding fails, the null bitmap is still delivered, so the caller sees the
                // same null as a cancel.
                if (picture != null) {
                    // 转成竖屏看到的方向
                    Matrix matrix = new Matrix();
                    matrix.postRotate(cameraInfo.orientation);
                    // For example, orientation 90 turns a 1920×1080 frame into 1080×1920; passing
                    // true filters the resampled image.
                    picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                }
                deliver(picture);
            }
        });
    }

    private void deliver(Bitmap picture) {
        if (callback != null) {
            callback.callBack(picture);
        }
        // The page closes after handing over either a photo or null.
        finish();
    }

    @Override
    public void onBackPressed() {
        deliver(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Utils.openCamera(false, cameraInfo);
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(cameraInfo.orientation);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 相机打不开：告诉用户，回到识别页
            ToastUtil.show(this, "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
            deliver(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            // Nulling the field after release stops takePicture from touching a released camera.
            camera.release();
            camera = null;
        }
    }
}
