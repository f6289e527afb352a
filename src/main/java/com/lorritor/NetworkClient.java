/*
 * Sends requests to the identity service and hands back every answer as a BaseResponse. call wraps
 * a body in a header built from AuthBuilder's static fields, so AuthBuilder.faceAuth must run
 * first. request and submit parse a JSON string and pass it to call, while upload builds a
 * multipart form by hand. Every path ends in the private post, which writes the bytes, reads the
 * whole reply and turns a network or reply failure into code 900002.
 */
package com.lorritor;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 身份服务与日志服务的 JSON 请求和图片上传。网络失败时回答 900002，不返回 null
 */
public enum NetworkClient {
    /**
     * Single shared instance; it has no instance fields, so concurrent calls share no state
     * through it.
     */
    INSTANCE;

    /**
     * 身份服务地址，后接接口名
     */
    public static String URL_SERVICE = "https://idsafe.service.example/front/4.3/api/";

    /**
     * 上传日志
     */
    public BaseResponse send(HttpRequest request) {
        // The body is sent as UTF-8 JSON, and failures come back from post as code 900002.
        return post(request.url, request.body);
    }

    /**
     * 业务请求：请求体的 api 为接口名，body 为内容
     */
    public BaseResponse request(Context host, String json) {
        // Expects an object with a string "api" and an object "body", e.g.
        // {"api":"confirm","body":{...}} posts the body to the confirm api; a malformed string
        // throws here before any request is made.
        JsonObject bean = JsonParser.parseString(json).getAsJsonObject();
        return call(bean.get("api").getAsString(), bean.getAsJsonObject("body"));
    }

    /**
     * 调用身份服务：请求头为本次认证的订单、会话与签名
     */
    public BaseResponse call(String api, JsonObject body) {
        // The header is rebuilt from AuthBuilder's statics on each call, so every request carries
        // the order, session and sign set by the latest faceAuth.
        JsonObject header = new JsonObject();
        header.addProperty("pub_key", AuthBuilder.PUB_KEY);
        header.addProperty("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
        header.addProperty("session_id", AuthBuilder.PACKAGE_SESSION_ID);
        header.addProperty("sign_time", AuthBuilder.SIGN_TIME);
        header.addProperty("sign", AuthBuilder.SIGN);
        JsonObject request = new JsonObject();
        request.add("header", header);
        request.add("body", body);
        try {
            // The endpoint is URL_SERVICE with the api name appended; an invalid resulting URL
            // also falls into the 900002 answer below.
            return post(new URL(URL_SERVICE + api), request.toString());
        } catch (Exception e) {
            return new BaseResponse("900002", "网络异常", "false");
        }
    }

    /**
     * 活体检测的提交：请求体的 body 为最优帧与各动作图片的文件名、耗时
     */
    public BaseResponse submit(Context host, String json) {
        // Only the body object of the JSON is used, and the api name is fixed to "living".
        return call("living", JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("body"));
    }

    /**
     * 上传图片（multipart）：maps 的每一项一个字段，其中 header 补上 pub_key 以便核对签名，图片为 file；回答里有文件名
     */
    public BaseResponse upload(byte[] image, Map<String, String> maps) {
        // The boundary is made from the current time; the same string must appear in the
        // Content-Type passed to post, or the server cannot split the parts.
        String boundary = "----lorritor" + System.currentTimeMillis();
        try {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            for (Map.Entry<String, String> field : maps.entrySet()) {
                String value = field.getValue();
                // Only the field named header is parsed as JSON and gets pub_key added; other
                // values are written as they are, and a header that is not a JSON object throws
                // into the 900002 answer.
                if (field.getKey().equals("header")) {
                    JsonObject header = JsonParser.parseString(value).getAsJsonObject();
                    header.addProperty("pub_key", AuthBuilder.PUB_KEY);
                    value = header.toString();
                }
                form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The image always goes last, as a part named file with filename live.jpg and type
            // image/jpeg.
            form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"live.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            form.write(image);
            // The boundary followed by -- closes the multipart body.
            form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return post(new URL(URL_SERVICE + "upload"), "multipart/form-data; boundary=" + boundary, form.toByteArray());
        } catch (Exception e) {
            return new BaseResponse("900002", "网络异常", "false");
        }
    }

    private BaseResponse post(URL url, String json) {
        return post(url, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a new connection on each call, with a 10 s connect timeout and a 20 s read timeout;
     * setDoOutput makes HttpURLConnection send a POST.
     */
    private BaseResponse post(URL url, String type, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // A status of 400 or above makes getInputStream throw, so error statuses also end in
            // 900002 instead of a parsed body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The reply must be a JSON object; anything else throws in BaseResponse and yields
            // 900002 too.
            return new BaseResponse(answer.toString("UTF-8"));
        } catch (Exception e) {
            return new BaseResponse("900002", "网络异常", "false");
        }
    }
}
