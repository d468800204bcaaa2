/*
 * No-op default hook; CallActivity overrides it to strip plugin settings.
 */
package kd.bos.workflow.bpmn.model;

public interface IPluginSupport {

    /**
     * 处理插件脚本等清除到所有信息
     */
    default void cleanPluginAndScriptInfo() {
    };

}
