/*
 * Wraps one service reply as a JsonObject and reads ret_code, ret_msg and success from it on
 * demand. Local errors are built from the same three fields, so callers handle network, SDK and
 * server answers the same way.
 */
package com.lorritor.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 服务的回答：保留整个 JSON，ret_code、ret_msg、success 从中读取
 */
public class BaseResponse {

    /**
     * SDK 自身的错误
     */
    public enum ResponseError {
        AUTHORITY_FAILD("900003", "相机权限被拒绝"),
        USER_CANCEL("900004", "用户取消认证"),
        LIVE_TIME_OUT("900005", "活体检测超时"),
        LIVE_FACE_OUT("900006", "活体检测时人脸离开"),
        LIVE_OVER_TIMES("900008", "活体检测失败次数过多");

        private final String code, msg;

        ResponseError(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    private final JsonObject json;

    public BaseResponse(String json) {
        // Throws if the text is not a JSON object; NetworkClient.post relies on this to turn such
        // replies into 900002.
        this.json = JsonParser.parseString(json).getAsJsonObject();
    }

    public BaseResponse(ResponseError error) {
        // SDK errors always carry success "false".
        this(error.code, error.msg, "false");
    }

    public BaseResponse(String ret_code, String ret_msg, String success) {
        json = new JsonObject();
        json.addProperty("ret_code", ret_code);
        json.addProperty("ret_msg", ret_msg);
        json.addProperty("success", success);
    }

    public String getRet_code() {
        return get("ret_code");
    }

    public String getRet_msg() {
        return get("ret_msg");
    }

    public boolean isSuccess() {
        // Only the text true, in any letter case, counts as success; a missing field reads as ""
        // and so as false.
        return Boolean.parseBoolean(get("success"));
    }

    public String toJson() {
        return json.toString();
    }

    private String get(String key) {
        JsonElement value = json.get(key);
        // A missing key or a JSON null reads as ""; a nested object or array throws from
        // getAsString.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
