/*
 * Fluent holder for shadow settings; each setter returns this so calls chain.
 */
package com.lorritor.widget.shadow;

/**
 * 阴影的颜色、偏移、半径和所在的边（LEFT 0x1，TOP 0x10，RIGHT 0x100，BOTTOM 0x1000 相或）
 */
public class ShadowProperty {
    /**
     * Bit flags one hex digit apart, combined with |; for example, LEFT | BOTTOM = 0x1001.
     */
    public static final int LEFT = 0x1, TOP = 0x10, RIGHT = 0x100, BOTTOM = 0x1000;

    int shadowColor;
    int shadowDy;
    int shadowRadius;
    /**
     * Holds the OR of the side flags above.
     */
    int shadowSide;

    public ShadowProperty setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        return this;
    }

    public ShadowProperty setShadowDy(int shadowDy) {
        this.shadowDy = shadowDy;
        return this;
    }

    public ShadowProperty setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        return this;
    }

    public ShadowProperty setShadowSide(int shadowSide) {
        this.shadowSide = shadowSide;
        return this;
    }
}
