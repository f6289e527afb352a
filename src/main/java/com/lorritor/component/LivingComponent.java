/*
 * Holds the settings for a liveness check: single-action mode, safety mode, the ordered action
 * list with how many actions to check, a voice flag and a result URL. The public setters return
 * this, so calls can be chained. The instance moves between Android components as a Parcelable.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.lorritor.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritor.util.FVSdk;

import java.util.ArrayList;

/**
 * 活体检测
 */
public class LivingComponent extends AuthComponent implements Parcelable
{
    /**
     * 是否使用单动作模式
     */
    private boolean isSingle;
    private String notify_url;

    /**
     * Starts in high safety mode. The setter may store null, which the parcel code encodes as -1.
     */
    private FVSdk.FVSafeMode FV_SAFE_MODE = FVSdk.FVSafeMode.FVSafeHighMode;

    //多动作检测存放动作顺序
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;
    //多动作检测需要检测的动作数
    private int livingCount;

    //是否开启语音提示
    public boolean isVoiceEnable;


    public LivingComponent(){}

    /**
     * Reads in the order writeToParcel writes: list, count, voice byte, single byte, mode ordinal,
     * then URL. Any field added to one method must go at the same position in the other.
     */
    protected LivingComponent(Parcel in) {
        // The list is always created here, so after unparceling getLivingTypeArray returns a list
        // object even where none was set before.
        livingTypeArray = new ArrayList<FVSdk.FVLivingType>();
        in.readList(livingTypeArray, FVSdk.FVLivingType.class.getClassLoader());
        livingCount = in.readInt();
        isVoiceEnable = in.readByte() != 0;
        this.isSingle = in.readByte() != 0;
        int tmpFV_SAFE_MODE = in.readInt();
        // A stored -1 means no mode. Any other value is an enum ordinal, so reordering the
        // FVSafeMode constants changes which mode is restored.
        this.FV_SAFE_MODE = tmpFV_SAFE_MODE == -1 ? null : FVSdk.FVSafeMode.values()[tmpFV_SAFE_MODE];
        notify_url = in.readString();
    }

    /**
     * 是否启动语音提示
     */
    private boolean isVoiceEnable() {
        return isVoiceEnable;
    }

    /**
     * 设置启动语音提示
     */
    @Deprecated
    private LivingComponent setVoiceEnable(boolean voiceEnable) {
        isVoiceEnable = voiceEnable;
        return this;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public LivingComponent setSingle(final boolean single) {
        isSingle = single;
        return this;
    }

    @Override
    public String getNotifyUrl() {
        return this.notify_url;
    }

    public LivingComponent setNotifyUrl(final String url) {
        this.notify_url = url;
        return this;
    }

    public FVSdk.FVSafeMode getFV_SAFE_MODE() {
        return FV_SAFE_MODE;
    }

    public LivingComponent setFV_SAFE_MODE(FVSdk.FVSafeMode FV_SAFE_MODE) {
        this.FV_SAFE_MODE = FV_SAFE_MODE;
        return this;
    }

    public int getLivingCount() {
        return livingCount;
    }

    public ArrayList<FVSdk.FVLivingType> getLivingTypeArray() {
        return livingTypeArray;
    }
    //设置动作检测顺序
    public LivingComponent setLivingTypeArray(ArrayList<FVSdk.FVLivingType> livingTypeArray, int livingCount) {
        this.livingTypeArray = livingTypeArray;
        this.livingCount = livingCount;
        if (livingTypeArray != null) {
            if (livingTypeArray.size() < livingCount) {
                this.livingCount = livingTypeArray.size();
            }
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(livingTypeArray);
        dest.writeInt(livingCount);
        dest.writeByte(isVoiceEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSingle ? (byte) 1 : (byte) 0);
        dest.writeInt(this.FV_SAFE_MODE == null ? -1 : this.FV_SAFE_MODE.ordinal());
        dest.writeString(this.notify_url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getAuthOp() {
        // Fixed operation code for this component type. Each component class returns its own
        // value.
        return 2;
    }

    @Override
    public boolean usable() {
        return true;
    }

    public static final Creator<LivingComponent> CREATOR = new Creator<LivingComponent>() {
        @Override
        public LivingComponent createFromParcel(Parcel in) {
            return new LivingComponent(in);
        }

        @Override
        public LivingComponent[] newArray(int size) {
            return new LivingComponent[size];
        }
    };
}
