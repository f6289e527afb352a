package com.lianlian.face;

/**
 * 替身（stand-in）：连连活体引擎的日志（原为本地库）。替身不缓存日志，没有要清的。
 */
public class LLog {
    public static void clearLogCache() {
    }
}
