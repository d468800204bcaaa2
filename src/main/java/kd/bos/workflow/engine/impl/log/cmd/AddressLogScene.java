/*
 * Holds the scene code used to select address parse logs; it cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.log.cmd;

/**
 * 寻址（单据匹配流程）日志的场景标识
 */
public final class AddressLogScene {

	public static final String ADDRESS = "address";

	private AddressLogScene() {
	}
}
