/*
 * Vehicle license version of LicenseUploader. The constructor fixes the card type "vehicle", the
 * op of OCRVehicleComponent and the three result keys plate_no, owner and vin, and uploadFront
 * wraps the bitmap as a front image before handing it on.
 */
package com.lorritor;

import android.graphics.Bitmap;

import com.lorritor.component.OCRVehicleComponent;
import com.lorritor.ui.SuperActivity;

/**
 * 行驶证识别：号牌号码、所有人、车辆识别代号由身份服务从正页读出
 */
public class VehicleLicenseUploader extends LicenseUploader {

    public interface VehicleUploadListener extends CardView {
    }

    public VehicleLicenseUploader(VehicleUploadListener view, SuperActivity host) {
        super(view, host, "vehicle", new OCRVehicleComponent().getAuthOp(), "plate_no", "owner", "vin");
    }

    public void uploadFront(Bitmap card) {
        uploadFront(image("front", card));
    }
}
