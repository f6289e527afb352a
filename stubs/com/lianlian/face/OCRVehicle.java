package com.lianlian.face;

/**
 * 替身（stand-in）：连连的行驶证识别引擎（原为本地库，这里拿不到）。
 * 与身份证的替身 {@link OCR} 相同：正页右侧有成片的深色区（印章与照片区），副页没有；这一区域交给监听的第三个参数。
 */
public class OCRVehicle extends OCR {
}
