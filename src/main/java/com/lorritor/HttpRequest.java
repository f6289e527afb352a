/*
 * Pairs a parsed URL with a body string for NetworkClient.send; a malformed URL string fails here,
 * in the constructor.
 */
package com.lorritor;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 一个 JSON 的 POST 请求
 */
public class HttpRequest {
    final URL url;
    final String body;

    public HttpRequest(String url, String body) throws MalformedURLException {
        this.url = new URL(url);
        this.body = body;
    }
}
