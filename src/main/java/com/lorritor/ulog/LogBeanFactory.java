/*
 * Builds log records: static helpers create body entries stamped with the current time, an action
 * and optionally a level and key/value content, and a log bean whose header carries a stage value.
 * Body entries and log beans are built independently; combining them is left to callers.
 */
package com.lorritor.ulog;

import com.lorritor.module.LogBean;
import com.google.gson.JsonObject;

/**
 * Description:由各个阶段生成一个LogBean，Bean中的body由{@link LogBean.BodyBean}的个体组成，通过{@link LogEngine#submit(LogBean)}上传
 */

public class LogBeanFactory {

    public static LogBean.BodyBean getBodyBean(String action) {
        LogBean.BodyBean bodyBean = new LogBean.BodyBean();
        bodyBean.setLog_time(System.currentTimeMillis());
        bodyBean.setAction(action);
        return bodyBean;
    }

    public static LogBean.BodyBean getBodyBean(String action, LogEnum.LogLevel logLevel) {
        LogBean.BodyBean bodyBean = new LogBean.BodyBean();
        bodyBean.setLog_time(System.currentTimeMillis());
        bodyBean.setAction(action);
        bodyBean.setLog_level(logLevel.getLevel());
        return bodyBean;
    }

    public static LogBean.BodyBean getBodyBean(String action, LogEnum.LogLevel logLevel, String... log_Content) {
        LogBean.BodyBean bodyBean = new LogBean.BodyBean();
        bodyBean.setLog_time(System.currentTimeMillis());
        bodyBean.setAction(action);
        bodyBean.setLog_level(logLevel.getLevel());

        try {
            JsonObject jsonObject = new JsonObject();
            String tempKey = null;
            // 参数按 key, value 成对排列
            for (int i = 0; i < log_Content.length; i++) {
                // Even indices are keys and odd indices their values, so ("a","1","b") yields
                // {"a":"1"} and a trailing unpaired key is dropped.
                if (i % 2 == 0) {
                    tempKey = log_Content[i];
                } else {
                    // A repeated key replaces the earlier value in the Gson object.
                    jsonObject.addProperty(tempKey, log_Content[i]);
                }
            }
            // With no content arguments an empty JSON object is still set.
            bodyBean.setLog_content(jsonObject);
        } catch (Exception e) {
            // On failure the bean is returned without content.
            e.printStackTrace();
        }
        return bodyBean;
    }

    public static LogBean getLogBean(LogEnum.LogStage logStage) {
        LogBean logBean = new LogBean();
        logBean.getHeader().setStage(logStage.getValue());
        return logBean;
    }
}
