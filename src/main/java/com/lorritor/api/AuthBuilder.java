/*
 * Collects the merchant's order id, public key, notify URL and listener, plus an ordered list of
 * steps. faceAuth then copies these into public static fields that NetworkClient, LogBean and
 * SuperActivity read. Because the state is static, a second faceAuth overwrites the values of the
 * first. faceAuth must run before any service call so that the header fields are set.
 */
package com.lorritor.api;

import android.content.Context;
import android.content.Intent;

import com.lorritor.DeviceUtil2;
import com.lorritor.HashUtil;
import com.lorritor.component.AuthComponent;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ui.SuperActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * SDK 入口：商户的订单号、公钥与结果通知地址，加入的组件依次执行，每一步的结果交给监听
 */
public class AuthBuilder {
    public static String PUB_KEY;
    public static String PARTNER_ORDER_NUMBER;
    public static String URL_NOTIFY;
    public static String SIGN_TIME;
    public static String SIGN;
    public static String PACKAGE_SESSION_ID;
    /** 用户确认（或修改）后的姓名与号码 */
    public static String ID_NAME;
    public static String ID_NO;
    /** 身份证识别页是否可手动拍照 */
    public static boolean IS_MANUAL_OCR = true;
    /** 本次认证的步骤与结果监听（SuperActivity 读取） */
    public static List<AuthComponent> COMPONENTS = new ArrayList<>();
    public static OnResultListener LISTENER;

    /**
     * 每一步的结果
     */
    public interface OnResultListener {
        /**
         * @param op     步骤编号（0 身份证识别，4 确认姓名），-1 为失败或取消，流程结束
         * @param result 结果 JSON
         */
        void onResult(int op, String result);
    }

    private final String orderId, pubKey, notifyUrl;
    private final OnResultListener listener;
    /**
     * Steps are kept in the order they were added; faceAuth copies the list, so an addFollow after
     * faceAuth does not change the running flow.
     */
    private final List<AuthComponent> components = new ArrayList<>();

    public AuthBuilder(String partnerOrderId, String pubKey, String notifyUrl, OnResultListener listener) {
        this.orderId = partnerOrderId;
        this.pubKey = pubKey;
        this.notifyUrl = notifyUrl;
        this.listener = listener;
    }

    /**
     * 加入一步，按加入的顺序执行
     */
    public AuthBuilder addFollow(AuthComponent component) {
        components.add(component);
        return this;
    }

    /**
     * 开始认证：签名，打开 SuperActivity
     */
    public void faceAuth(Context context) {
        PUB_KEY = pubKey;
        PARTNER_ORDER_NUMBER = orderId;
        URL_NOTIFY = notifyUrl;
        // Sign time is 14 digits in local time, from year to second; the same string goes into the
        // signature and into every request header.
        SIGN_TIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        // The signed text joins pub_key, partner_order_id and sign_time with |, so changing any of
        // the three needs a new sign.
        SIGN = HashUtil.md5Text("pub_key=" + PUB_KEY + "|partner_order_id=" + PARTNER_ORDER_NUMBER + "|sign_time=" + SIGN_TIME);
        PACKAGE_SESSION_ID = UUID.randomUUID().toString();
        // Clears the name and number confirmed in the previous run.
        ID_NAME = ID_NO = null;
        // 只记一次的日志按每次认证算
        LogEngine.onceMap = new HashMap<>();
        COMPONENTS = new ArrayList<>(components);
        LISTENER = listener;
        // The device id is set before the activity starts, so log headers created afterwards carry
        // it.
        DeviceUtil2.init(context);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as an application
        // context, start the page.
        context.startActivity(new Intent(context, SuperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
