package kd.bos.workflow.engine.impl.el;

/**
 * 带业务单据的对象（执行实例、业务模型变量域）：单据编码与主键
 */
public interface IBusinessModel {

	String getBusinessKey();

	String getEntityNumber();
}
