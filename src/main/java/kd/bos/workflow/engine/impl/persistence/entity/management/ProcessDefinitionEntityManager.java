package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * 流程定义实体管理器
 * 
 */
public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    /**
     * 根据key查询最新版本的流程定义实体
     *
     * @param processDefinitionKey
     *            流程定义key
     */
    ProcessDefinitionEntity findLatestProcessDefinitionByKey(String processDefinitionKey);

    /**
     * 查找最新版本的、启用状态的流程定义实体
     * 
     * @param processDefinitionKey
     *            流程key
     * @return 流程定义实体
     */
    ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String processDefinitionKey);

    /**
     * 根据启动单据标识查找其他启用状态的流程
     *
     * @param entraBillId
     *            启动单据标识
     */
    List<String> findOtherProcessEnableByEntrabillid(String entraBillId);

    // 根据流程发起单据字段查询流程启动多个时使用，针对主动任务放开限制
    List<String> findOtherProcessEnableByEntrabillid(String entraBillId, boolean limit);

    // 根据流程发起单据字段和流程业务组织查询流程启动多个使用
    List<String> findOtherProcessEnableByEntrabillidAndOrg(String entraBillId, String orgId);

    /**
     * 根据流程定义的模型标识，查询最新版本的流程定义实体
     * 
     * @param modelId
     *            流程定义模型标识
     * @return 流程定义实体
     */
    ProcessDefinitionEntity findLatestProcessDefinitionByModelId(Long modelId);

    /**
     * 根据部署记录ID查找最新版本的流程
     * 
     * @param deploymentId
     *            部署ID
     * @return 流程定义实体
     */
    ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(Long deploymentId);

    /**
     * 查询
     *
     * @param modelId
     *            流程模型标识
     * @param modelVersion
     *            流程版本
     * @return 流程定义实体
     */
    ProcessDefinitionEntity findProcDefByModelIdAndVersion(Long modelId, String modelVersion);

    /**
     * 查询
     *
     * @param key
     *            流程ID
     * @param deploymentId
     *            部署ID
     * @return 流程定义实体
     */
    ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId, String key);

    /**
     * 通过key和版本号查找流程定义
     * 
     * @param key
     *            key
     * @param version
     *            版本号
     * @return kd.bos.workflow.engine.repository.ProcessDefinition
     */
    ProcessDefinition findProcessDefinitionByKeyAndVersion(String key, String version);

    /**
     * 通过部署记录ID删除流程定义
     * 
     * @param deploymentId
     *            部署ID
     */
    void deleteProcessDefinitionsByDeploymentId(Long deploymentId);

    /**
     * 查询指定实体的最新版本流程定义
     * 
     * @param type
     *            流程类型
     * @param entityType
     *            流程定义实体类型
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String type);

    /**
     * 获取困难任务的数量
     * 
     * @param filters
     * @return java.lang.Long
     */
    Long getDifficultFilterCount(QFilter[] filters);

    /**
     * 在权限第一次过滤时，查询出的流程定义集合
     * 
     * @param entityType
     *            实体类型
     * @param keyWordFilter
     *            过滤关键字
     * @param orgId
     *            用户业务组织
     */
    List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String keyWordFilter, String entityType,
        Long orgId);

    /**
     * Returns one page of participate-list rows. offsize and maxResult give the window, and
     * keyword narrows the rows on top of the property filters.
     */
    DynamicObjectCollection getProcessInParticipateListData(int offsize, int maxResult, List<QFilter> queryPropertyFilters,
            String keyword);

    /**
     * Takes no keyword, unlike the list query. When the list call passes a keyword, this count
     * covers the rows matched by the property filters alone and can be larger than the
     * keyword-filtered total.
     */
    Integer getProcessInParticipateListDataCount(List<QFilter> queryPropertyFilters);

    /**
     * Argument order is entityType first, then keyWordFilter. That is the reverse of
     * findLatestEnabledProcessDefinitions. Both are Strings, so swapped arguments still compile.
     */
    List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityType,
        String keyWordFilter);

    /**
     * 查询某实体的最新版本流程数量
     * 
     * @param billurl
     */
    Long getProcdefCountByEntityNumber(String billurl);

    /**
     * 获取某实体的挂接某操作的启用流程定义ID
     * 
     * @param entityType
     * @param operationNumber
     */
    List<Long> getMountOperationProcdefIds(String entityType, String operationNumber);

    /**
     * 获取所有的启用流程数量
     */
    Long getEnableProcessCount();

    /**
     * 按流程类型获取启用流程数量
     */
    Long getEnableProcessCountByType(String type);

    /**
     * 查询指定流程定义快照信息
     * 
     * @param procDefId
     *            流程定义id
     */
    ProcessDefinitionStartInfo findStartInfoByDefinitionId(Long procDefId);

}
