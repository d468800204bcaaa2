package kd.bos.workflow.validation.validator.collector;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.ValidationError;

/**
 * 从流程模型的配置数据中，收集字段和操作校验相关的信息
 * 该接口的子类以统一的方式实现它。
 * 两个校验方法：
 *  1、collectField
 *  2、collectOperation
 * 子类的具体实现可在其中调用ValidatorUtil的工具方法，例如：
 * 字段信息
 * validateBillFieldFromExpressionContent validateBillFieldFromPluginParam
 * 操作信息
 * validateBillOperation
 * @param <T> 被校验的数据
 */
public interface AbstractBillInfoCollector<T> {

    /**
     * 配置的流程要素类型校验
     * @param keyMap 其中放置objType等，作为校验出现错误后创建错误信息的参考
     * @param params 调用方传入的参数
     */
    void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params);

    /**
     * 字段信息收集
     * @param errors ValidationError集合
     * @param keyMap 其中可放置info、objName、objType等，作为校验出现错误后创建错误信息的参考
     * @param attrValue 待校验的数据
     * @param entityNumber 实体编码
     * @param entityId 实体id
     */
    void collectField(List<ValidationError> errors, Map<String, Object> keyMap, T attrValue, String entityNumber, String entityId, Map<String, Object> params);

    /**
     * 操作信息收集
     * @param errors ValidationError集合
     * @param keyMap 其中可放置info、objName、objType等，作为校验出现错误后创建错误信息的参考
     * @param attrValue 待校验的数据
     * @param entityNumber 实体编码
     * @param entityId 实体id
     */
    void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, T attrValue, String entityNumber, String entityId, Map<String, Object> params);

}
