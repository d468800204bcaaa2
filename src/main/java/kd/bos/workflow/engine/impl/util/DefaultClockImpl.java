/*
 * A Clock backed by system time; each call returns a new Date for the current moment.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Date;

import kd.bos.workflow.engine.runtime.Clock;

/**
 * 系统时钟
 */
public class DefaultClockImpl implements Clock {

	@Override
	public Date getCurrentTime() {
		return new Date();
	}
}
