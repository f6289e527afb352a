package com.lorritor.module;

/**
 * 图片上传的回答
 */
public class SendFileResponse {
    /** 服务端保存的文件名 */
    public String filename;
}
