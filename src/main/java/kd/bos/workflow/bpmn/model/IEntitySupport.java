package kd.bos.workflow.bpmn.model;

/**
 * The defaults let an element ignore entity data. Getters return an empty string, never null, and
 * the setters and replaceBillName do nothing unless they are overridden.
 */
public interface IEntitySupport {
    /**
     * 获取业务对象的number
     * 
     * @return
     */
    default String getEntityNumber() {
        return "";
    }

    /**
     * 设置业务对象的number
     * 
     * @param billName
     */
    default void setEntityNumber(String billName) {};

    /**
     * 业务对象的名称
     * 
     * @return
     */
    default String getEntityName() {
        return "";
    };

    /**
     * 设置业务对象的名称
     * 
     * @param entityName
     */
    default void setEntityName(String entityName) {};

    /**
     * 获取业务对象的id
     * 
     * @return
     */
    default String getEntityId() {
        return "";
    }

    /**
     * 设置业务标识的id
     * 
     * @param entityId
     */
    default void setEntityId(String entityId) {};

    /**
     * 替换业务标识
     */
    default void replaceBillName() {};
}
