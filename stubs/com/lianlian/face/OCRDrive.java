package com.lianlian.face;

/**
 * 替身（stand-in）：连连的驾驶证识别引擎（原为本地库，这里拿不到）。
 * 与身份证的替身 {@link OCR} 相同：正页右侧有照片，副页没有；照片交给监听的第三个参数。
 */
public class OCRDrive extends OCR {
}
