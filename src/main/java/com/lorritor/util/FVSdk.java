package com.lorritor.util;

/**
 * 活体检测的设置（动作在活体检测加入时补齐）
 */
public class FVSdk {

    /** 安全等级 */
    public enum FVSafeMode {
        FVSafeHighMode
    }

    /** 活体动作 */
    public enum FVLivingType {
    }
}
