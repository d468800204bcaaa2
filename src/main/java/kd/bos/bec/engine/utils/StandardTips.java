package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts shown the same way on every list and form of the workflow and the event centre.
 */
public class StandardTips {

    private static final String PROJECT = "bos-wf-engine";

    private StandardTips() {
    }

    /** The separator between names in a listed text. */
    public static String getComma() {
        return ResManager.loadKDString("，", "StandardTips_0", PROJECT);
    }

    public static String notSelectRowTips() {
        return ResManager.loadKDString("请选择要执行的数据。", "StandardTips_1", PROJECT);
    }

    public static String selectMultiRowTips() {
        return ResManager.loadKDString("只能选择一行数据。", "StandardTips_2", PROJECT);
    }
}
