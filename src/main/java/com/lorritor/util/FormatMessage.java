/*
 * Formats messages as code:text, e.g. 900002 with 网络异常 gives 900002:网络异常; the BaseResponse
 * overload uses 识别失败 when ret_msg is empty.
 */
package com.lorritor.util;

import android.text.TextUtils;

import com.lorritor.module.BaseResponse;

/**
 * 把错误码和提示拼成给用户看的消息
 */
public class FormatMessage {
    private static final FormatMessage instance = new FormatMessage();

    public static FormatMessage getInstance() {
        return instance;
    }

    /**
     * @param defaultMsg 服务没有给出提示时用它
     */
    public String formatMessage(String retCode, String defaultMsg) {
        // defaultMsg is used as given, so an empty retCode still yields a leading colon.
        return retCode + ":" + defaultMsg;
    }

    public String formatMessage(BaseResponse response) {
        return formatMessage(response.getRet_code(), TextUtils.isEmpty(response.getRet_msg()) ? "识别失败" : response.getRet_msg());
    }
}
