/*
 * Liveness settings: one safety mode and five action types, each pairing a server action number
 * with an engine action number.
 */
package com.lorritor.util;

/**
 * 活体检测的设置
 */
public class FVSdk {

    /** 安全等级 */
    public enum FVSafeMode {
        FVSafeHighMode
    }

    /**
     * 活体动作。getFaceValue() 为服务端的动作编号，valueOf() 为交给检测引擎 FaceAr.setType 的动作编号；
     * ordinal() 为页面的动作序号（10、11 为页面保留的提示状态，动作少于 10 个）
     */
    public enum FVLivingType {
        /**
         * Each server number is one more than the engine number, e.g. FVLivingSmile is 2 for the
         * server and 1 for the engine.
         */
        FVLivingBlink(1, 0),
        FVLivingSmile(2, 1),
        FVLivingFaceToLeft(3, 2),
        FVLivingFaceToRight(4, 3),
        FVLivingShake(5, 4);

        private final int faceValue, value;

        FVLivingType(int faceValue, int value) {
            this.faceValue = faceValue;
            this.value = value;
        }

        public int getFaceValue() {
            return faceValue;
        }

        public int valueOf() {
            return value;
        }
    }
}
