/*
 * Supplies the current time the engine uses, as a Date.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Date;

/**
 * 引擎时钟
 */
public interface Clock {

	Date getCurrentTime();
}
