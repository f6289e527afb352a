/*
 * Driving licence presenter: LicenseUploader with the "drive" prefix, the driving component's auth
 * op and four manual-form fields.
 */
package com.lorritor;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.ui.SuperActivity;

/**
 * 驾驶证识别：证号、姓名、准驾车型、有效期限由身份服务从正页读出
 */
public class DriveLicenseUploader extends LicenseUploader {

    public interface PresenterView extends CardView {
    }

    public DriveLicenseUploader(PresenterView view, SuperActivity host, OCRDriveComponent component) {
        super(view, host, "drive", component.getAuthOp(), "license_no", "name", "vehicle_class", "valid_period");
    }

    /**
     * 上传正页与照片
     */
    public void uploadFront(Bitmap card, Bitmap face) {
        JsonObject body = image("front", card);
        // Both images go in one drive_front request: the card under "front" and the face photo
        // under "face".
        body.addProperty("face", base64(face));
        uploadFront(body);
    }
}
