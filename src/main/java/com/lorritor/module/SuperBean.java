/*
 * Body of the liveness submission; NetworkClient.submit reads only its body object and posts it to
 * the living api, so every field travels as a string.
 */
package com.lorritor.module;

/**
 * 活体检测的提交
 */
public class SuperBean {
    public Body body = new Body();

    public static class Body {
        /** 最优帧上传后的文件名 */
        public String living_photo;
        /** 动作记录（Action 列表的 JSON） */
        public String action_history;
        /** 各动作的图片：动作编号 → 文件名（JSON） */
        public String action_photo;
        /** SDK 耗时（毫秒）、活体耗时（秒）与失败次数 */
        public String sdk_expend_time;
        public String expend_time;
        public String fail_times;
    }
}
