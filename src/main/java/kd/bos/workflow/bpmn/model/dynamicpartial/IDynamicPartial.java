package kd.bos.workflow.bpmn.model.dynamicpartial;

/**
 * A model part that may be set per dynamic configuration scheme; the partial type names the part.
 */
public interface IDynamicPartial {

    String getPartialType();
}
