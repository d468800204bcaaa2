/*
 * Hands out Lang.values() as the supported languages; a private constructor blocks instances.
 */
package kd.bos.workflow.util;

import kd.bos.lang.Lang;

/**
 * 多语言工具
 */
public class WfComMultiLangUtil {

    private WfComMultiLangUtil() {
    }

    /**
     * 平台支持的语言
     */
    public static Lang[] getSupportLangs() {
        return Lang.values();
    }
}
