/*
 * Mutable width and height pair for a preview size.
 */
package com.lorritor.util;

/**
 * 预览尺寸
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
