/*
 * Holds the settings for bank card recognition: a result URL, and a manual-recognition flag that
 * starts as true. The setters return this for chaining. The object travels between Android
 * components as a Parcelable, with the same field order on both sides.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 银行卡识别组件
 */
public class OCRBankComponent extends AuthComponent implements Parcelable {
    private String notify_url;
    /**
     * 是否手动识别
     */
    private boolean isManualOCR = true;

    @Override
    public String getNotifyUrl() {
        return this.notify_url;
    }

    public OCRBankComponent setNotifyUrl(final String url) {
        this.notify_url = url;
        return this;
    }

    public OCRBankComponent() {
    }

    /**
     * Setter that shares its name with the getter below and differs only by its boolean parameter.
     */
    public OCRBankComponent isManualOCR(boolean isManualOCR) {
        this.isManualOCR = isManualOCR;
        return this;

    }

    public boolean isManualOCR() {
        return isManualOCR;
    }

    /**
     * Reads the URL and then the flag, the order writeToParcel uses. The flag is an int, and only
     * 1 restores true.
     */
    private OCRBankComponent(Parcel in) {
        this.notify_url = in.readString();
        this.isManualOCR = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notify_url);
        dest.writeInt(this.isManualOCR ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getAuthOp() {
        // Fixed operation code for bank card recognition.
        return 12;
    }

    @Override
    public boolean usable() {
        return true;
    }

    public static final Creator<OCRBankComponent> CREATOR = new Creator<OCRBankComponent>() {
        @Override
        public OCRBankComponent createFromParcel(Parcel in) {
            return new OCRBankComponent(in);
        }

        @Override
        public OCRBankComponent[] newArray(int size) {
            return new OCRBankComponent[size];
        }
    };
}
