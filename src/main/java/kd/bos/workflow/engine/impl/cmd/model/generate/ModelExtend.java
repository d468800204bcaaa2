/*
 * Carries a generated model's key, process number and JSON text as one serializable value. The
 * constructor sets the fields and getters read them back, with no setters and no validation, so
 * any of the three may be null.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.io.Serializable;

/**
 * 生成的流程模型：模型主键、流程编码与模型JSON。
 */
public class ModelExtend implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String number;
    private String modelJson;

    public ModelExtend(Long modelId, String number, String modelJson) {
        this.modelId = modelId;
        this.number = number;
        this.modelJson = modelJson;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public String getModelJson() {
        return modelJson;
    }
}
