/*
 * Log levels use their enum name (I, W or E) as the level string, and each stage maps to a fixed
 * snake_case string such as ocr_front.
 */
package com.lorritor.ulog;

/**
 * 日志的级别与阶段
 */
public class LogEnum {

    public enum LogLevel {
        I, W, E;

        public String getLevel() {
            return name();
        }
    }

    public enum LogStage {
        OCR_F("ocr_front"), OCR_B("ocr_back"), OCR_C("ocr_confirm"), LIVE("live"), MANUAL("manual"), AGREEMENT("agreement"), ON_RESULT("on_result");

        private final String value;

        LogStage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
