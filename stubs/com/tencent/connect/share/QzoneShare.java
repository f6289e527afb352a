package com.tencent.connect.share;

/**
 * 替身（stand-in）：QQ互联开放SDK分享到QQ空间的参数名，此处拿不到真SDK。
 */
public class QzoneShare {
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
}
