/*
 * Matches the {api, body} shape that NetworkClient.request parses; body holds only id_name.
 */
package com.lorritor.module;

/**
 * 确认页修改姓名的请求
 */
public class ConfirmBean {
    /** 身份服务的接口名 */
    public String api = "confirm";
    public Body body = new Body();

    public static class Body {
        public String id_name;
    }
}
