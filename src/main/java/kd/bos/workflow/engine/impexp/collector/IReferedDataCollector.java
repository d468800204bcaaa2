package kd.bos.workflow.engine.impexp.collector;

import kd.bos.workflow.engine.impexp.model.ReferenceData;

/**
 * 业务对象引用的数据收集器
 */
public interface IReferedDataCollector<T> {

	/**
	 * 收集业务对象关联的数据
	 * 
	 * @param data   关联的单据数据信息
	 * @param context 上下文信息,如节点信息、实体信息等
	 * @param target 业务对象
	 */
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, T target);

}
