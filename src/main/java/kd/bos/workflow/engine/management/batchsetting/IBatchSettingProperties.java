package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * 批量设置属性: which nodes of a process a batch setting applies to, and the properties it sets on
 * each kind of node.
 */
public interface IBatchSettingProperties {

    <T> boolean isMatched(T node, ProcessInfoEntity info);

    List<BatchSettingProperty> getBatchSettingProperties(String type);
}
