/*
 * Holds one stage's log as a header plus a list of entries. HeaderBean copies the device id, order
 * id and session id from DeviceUtil2 and AuthBuilder when it is constructed. A LogBean built
 * before faceAuth and DeviceUtil2.init therefore keeps the empty or null values, even after those
 * values are set.
 */
package com.lorritor.module;

import com.google.gson.JsonObject;
import com.lorritor.DeviceUtil2;
import com.lorritor.api.AuthBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个阶段的行为日志：header 为设备与订单，body 为各条日志
 */
public class LogBean {
    private HeaderBean header = new HeaderBean();
    /**
     * Entries are added through getBody, which returns this list itself rather than a copy.
     */
    private List<BodyBean> body = new ArrayList<>();

    public HeaderBean getHeader() {
        return header;
    }

    public List<BodyBean> getBody() {
        return body;
    }

    public static class HeaderBean {
        private String device_id = DeviceUtil2.getDeviceId();
        private String partner_order_id = AuthBuilder.PARTNER_ORDER_NUMBER;
        private String session_id = AuthBuilder.PACKAGE_SESSION_ID;
        private String stage;
        /**
         * upload_time stays 0 until setUpload_time is called, and stage stays null until setStage
         * is called.
         */
        private long upload_time;

        public String getDevice_id() {
            return device_id;
        }

        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public void setUpload_time(long upload_time) {
            this.upload_time = upload_time;
        }

        public String getStage() {
            return stage;
        }

        public void setStage(String stage) {
            this.stage = stage;
        }
    }

    public static class BodyBean {
        private long log_time;
        private String action;
        private String log_level;
        /**
         * log_content holds whatever JSON object the caller passes in.
         */
        private JsonObject log_content;

        public void setLog_time(long log_time) {
            this.log_time = log_time;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setLog_level(String log_level) {
            this.log_level = log_level;
        }

        public void setLog_content(JsonObject log_content) {
            this.log_content = log_content;
        }
    }
}
