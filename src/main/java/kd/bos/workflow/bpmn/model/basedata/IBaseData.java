package kd.bos.workflow.bpmn.model.basedata;

/**
 * A model part that refers to base data. The type names which kind of base data it holds, so
 * import and export can collect and map the referenced ids.
 */
public interface IBaseData {

    String getBaseDataType();
}
