/*
 * Serializable entry recording that one message or task changed a user's counts, with the summary
 * it affected and when. The four-argument constructor sets everything but params, which starts as
 * an empty map, and getParams recreates that map if setParams stored null. toString joins type, id
 * and summary into one short label.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 引起数量变化的单条数据（消息或任务）及其增减方向，用于异步操作的补偿
 */
public class IdModifyRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 记录的数据类型
     */
    public enum IdTypeEnum {
        MESSAGE, TASK
    }

    private IdTypeEnum idType;
    private Long id;
    /**
     * Summary the change belongs to; toString prints it between parentheses.
     */
    private QuantitySummary qs;
    private Date modifyDate;
    private Map<String, String> params = new HashMap<>();

    public IdModifyRecord() {
    }

    public IdModifyRecord(IdTypeEnum idType, Long id, QuantitySummary qs, Date modifyDate) {
        this.idType = idType;
        this.id = id;
        this.qs = qs;
        this.modifyDate = modifyDate;
    }

    public IdTypeEnum getIdType() {
        return idType;
    }

    public void setIdType(IdTypeEnum idType) {
        this.idType = idType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public QuantitySummary getQs() {
        return qs;
    }

    public void setQs(QuantitySummary qs) {
        this.qs = qs;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Map<String, String> getParams() {
        // Guards against setParams(null) so callers can put entries without a null check.
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // For example a task with id 42 prints as TASK:42(x), where x is the summary's own string
        // form; a null summary prints as null.
        return String.format("%s:%s(%s)", idType, id, qs);
    }
}
