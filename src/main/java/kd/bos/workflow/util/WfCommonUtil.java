package kd.bos.workflow.util;

public class WfCommonUtil {
}
