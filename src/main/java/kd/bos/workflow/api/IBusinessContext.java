/*
 * Names one bill by its business key and entity number, for plug-in decisions.
 */
package kd.bos.workflow.api;

/**
 * 业务上下文：插件判断能否撤回等时使用的单据信息
 */
public interface IBusinessContext {

    String getBusinessKey();

    String getEntityNumber();
}
