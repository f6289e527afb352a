/*
 * Holds the settings for ID document OCR: expiry check, sensitive-field hiding, extension data,
 * result URL, confirm pages, clarity settings and glare detection. hideSensitive is a comma-joined
 * list of the tokens id_name and id_number. mosaicIdName and mosaicIdNumber edit that list, and
 * confirmAble reads it. Most setters return this for chaining. The object travels as a Parcelable,
 * and the Parcel constructor reads ten fields in the exact order writeToParcel writes them.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 证件OCR组件
 */
public class OCRComponent extends AuthComponent implements Parcelable {
    /**
     * 验证证件是否过期
     */
    private boolean vilidateExpired = true;

    /**
     * In this class this is assigned only by the Parcel constructor. An instance made with the
     * public constructor reports false.
     */
    private boolean handable;

    /**
     * 是否隐藏敏感信息（传id_name 代表隐藏身份证姓名，传 id_number 代表隐藏身份证号）
     */
    private String hideSensitive;

    /**
     * 扩展数据
     */
    private String extensionInfo;

    /**
     * 接收结果通知的url
     */
    private String notify_url;
    /**
     * 是否展示确认页
     */
    private boolean showConfirm;
    /**
     * 清晰度等级
     */
    private int clarityLevel;
    /**
     * 清晰度值
     */
    private float clarityValue;

    /**
     * 是否开启反光检测
     */
    private boolean isExposureDetection = true;

    /**
     * 二次确认id_number
     */
    private boolean showConfirmIdNumber = false;

    /**
     * 是否显示确认页
     */
    public OCRComponent showConfirm(boolean showConfirm) {
        this.showConfirm = showConfirm;
        return this;
    }

    /**
     * 清晰度等级
     */
    public OCRComponent clarityLevel(int clarityLevel) {
        this.clarityLevel = clarityLevel;
        return this;
    }

    /**
     * 清晰度值
     */
    private OCRComponent clarityValue(float clarityValue) {
        this.clarityValue = clarityValue;
        return this;
    }
    @Override
    public int getAuthOp() {
        // Fixed operation code for ID OCR.
        return 0;
    }

    @Override
    public boolean usable() {
        return true;
    }

    public OCRComponent() {

    }

    /**
     * 是否显示确认页
     */
    public boolean isShowConfirm() {
        return showConfirm;
    }

    /**
     * 未隐藏姓名时可确认
     */
    public boolean confirmAble() {
        // True when no fields are hidden or the list lacks id_name. For example, "id_number" gives
        // true and "id_number,id_name" gives false.
        return TextUtils.isEmpty(hideSensitive) || (!hideSensitive.contains("id_name"));
    }

    public boolean isVilidateExpired() {
        return vilidateExpired;
    }

    public OCRComponent setVilidateExpired(boolean vilidateExpired) {
        this.vilidateExpired = vilidateExpired;
        return this;
    }

    public boolean isHandable() {
        return handable;
    }

    public String getHideSensitive() {
        return hideSensitive;
    }

    /**
     * With true, adds id_name, putting a comma before it when the list is not empty. There is no
     * duplicate check, so two calls give "id_name,id_name". With false, removes every id_name and
     * then every comma: "id_name,id_number" becomes ",id_number" and then "id_number". Removing
     * the last token leaves an empty string, which the next add treats as an empty list.
     */
    public OCRComponent mosaicIdName(boolean mosaicIdName) {
        if (mosaicIdName) {
            if (TextUtils.isEmpty(hideSensitive)) {
                this.hideSensitive = "id_name";
            } else {
                this.hideSensitive += ",id_name";
            }
        } else {
            if(!TextUtils.isEmpty(hideSensitive)){
                this.hideSensitive = hideSensitive.replaceAll("id_name", "").replace(",", "");
            }
        }
        return this;
    }

    /**
     * Mirrors mosaicIdName for id_number. For example, with false, "id_name,id_number" becomes
     * "id_name," and then "id_name".
     */
    public OCRComponent mosaicIdNumber(boolean mosaicIdNumber) {
        if (mosaicIdNumber) {
            if (TextUtils.isEmpty(hideSensitive)) {
                this.hideSensitive = "id_number";
            } else {
                this.hideSensitive += ",id_number";
            }
        } else {
            if(!TextUtils.isEmpty(hideSensitive)){
                this.hideSensitive = hideSensitive.replaceAll("id_number", "").replace(",", "");
            }
        }
        return this;
    }


    /**
     * Replaces the whole list without the token handling in the mosaic methods. confirmAble still
     * only checks whether id_name appears anywhere in the string.
     */
    public void setHideSensitive(String hideSensitive) {
        this.hideSensitive = hideSensitive;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    @Override
    public String getNotifyUrl() {
        return this.notify_url;
    }

    public OCRComponent setNotifyUrl(final String url) {
        this.notify_url = url;
        return this;
    }

    public OCRComponent isExposureDetection(boolean isExposureDetection) {
        this.isExposureDetection = isExposureDetection;
        return this;
    }

    public boolean isExposureDetection() {
        return isExposureDetection;
    }

    public boolean isShowConfirmIdNumber() {
        return showConfirmIdNumber;
    }

    public OCRComponent showConfirmIdNumber(boolean showConfirmIdNumber) {
        this.showConfirmIdNumber = showConfirmIdNumber;
        return this;
    }

    public int getClarityLevel() {
        return clarityLevel;
    }

    public float getClarityValue() {
        return clarityValue;
    }

    /**
     * Field order must match writeToParcel exactly. Booleans travel as bytes, and any nonzero byte
     * reads back as true.
     */
    protected OCRComponent(Parcel in) {
        this.vilidateExpired = in.readByte() != 0;
        this.handable = in.readByte() != 0;
        this.hideSensitive = in.readString();
        this.extensionInfo = in.readString();
        this.notify_url = in.readString();
        this.showConfirmIdNumber = in.readByte() != 0;
        this.showConfirm = in.readByte() != 0;
        this.clarityLevel = in.readInt();
        this.clarityValue = in.readFloat();
        this.isExposureDetection = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.vilidateExpired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.handable ? (byte) 1 : (byte) 0);
        dest.writeString(this.hideSensitive);
        dest.writeString(this.extensionInfo);
        dest.writeString(this.notify_url);
        dest.writeByte(this.showConfirmIdNumber ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showConfirm ? (byte) 1 : (byte) 0);
        dest.writeInt(this.clarityLevel);
        dest.writeFloat(this.clarityValue);
        dest.writeByte(this.isExposureDetection ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OCRComponent> CREATOR = new Creator<OCRComponent>() {
        @Override
        public OCRComponent createFromParcel(Parcel in) {
            return new OCRComponent(in);
        }

        @Override
        public OCRComponent[] newArray(int size) {
            return new OCRComponent[size];
        }
    };
}
