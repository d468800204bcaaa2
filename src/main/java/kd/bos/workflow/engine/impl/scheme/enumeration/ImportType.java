/*
 * Carried in ImportSchemeParameter.importType to choose how an import handles a name clash.
 */
package kd.bos.workflow.engine.impl.scheme.enumeration;

/**
 * 导入方案时与已有方案重名的处理：新建、覆盖、不处理
 */
public enum ImportType {
	CREATE, COVER, DONOTHING
}
