/*
 * Holds the settings for vehicle licence recognition: a result URL, a manual-recognition flag that
 * starts as true, and a front-only flag that starts as false. The setters return this so calls can
 * be chained. The object moves between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must keep the same three-field order, or the restored values shift.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 行驶证识别
 */
public class OCRVehicleComponent extends AuthComponent implements Parcelable {
    private String notify_url;
    /**
     * 是否手动识别
     */
    private boolean isManualOCR = true;

    /**
     * 是否单独识别 正面
     */
    private boolean isSingle = false;

    @Override
    public String getNotifyUrl() {
        return this.notify_url;
    }

    public OCRVehicleComponent setNotifyUrl(final String url) {
        this.notify_url = url;
        return this;
    }

    public OCRVehicleComponent() {
    }

    public OCRVehicleComponent isManualOCR(boolean isManualOCR) {
        this.isManualOCR = isManualOCR;
        return this;

    }

    /**
     * Sets the front-only flag. Its value is read back through isSingle().
     */
    public OCRVehicleComponent isSingleFront(boolean isSingle) {
        this.isSingle = isSingle;
        return this;

    }

    public boolean isManualOCR() {
        return isManualOCR;
    }

    public boolean isSingle() {
        return isSingle;
    }


    /**
     * Reads the URL, then the manual flag, then the front-only flag, matching writeToParcel. Each
     * flag is an int, and only 1 restores true.
     */
    private OCRVehicleComponent(Parcel in) {
        this.notify_url = in.readString();
        this.isManualOCR = in.readInt() == 1;
        this.isSingle = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notify_url);
        dest.writeInt(this.isManualOCR ? 1 : 0);
        dest.writeInt(this.isSingle ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getAuthOp() {
        // Fixed operation code for vehicle licence recognition.
        return 11;
    }

    @Override
    public boolean usable() {
        return true;
    }

    public static final Creator<OCRVehicleComponent> CREATOR = new Creator<OCRVehicleComponent>() {
        @Override
        public OCRVehicleComponent createFromParcel(Parcel in) {
            return new OCRVehicleComponent(in);
        }

        @Override
        public OCRVehicleComponent[] newArray(int size) {
            return new OCRVehicleComponent[size];
        }
    };

}
