/*
 * Computes the next version string: a blank or non-numeric input restarts at the first version,
 * otherwise the number is incremented and zero-padded.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import kd.bos.workflow.engine.WfUtils;

/**
 * 版本号：四位数字（0001、0002 ...），下一版本加一
 */
public class VersionUtils {

	public static final String FIRST_VERSION = "0001";
	private static final int VERSION_LENGTH = 4;

	private VersionUtils() {
	}

	public static String getNextVersion(String version) {
		if (WfUtils.isEmpty(version)) {
			return FIRST_VERSION;
		}
		String value = version.trim();
		try {
			int next = Integer.parseInt(value) + 1;
			// Pads to at least four digits, or to the input's length if that is longer: "0009"
			// gives "0010", and "00123" gives "00124".
			return String.format("%0" + Math.max(VERSION_LENGTH, value.length()) + "d", next);
		} catch (NumberFormatException e) {
			return FIRST_VERSION;
		}
	}
}
