package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

/**
 * 关系图表单插件可实现的卡片选中扩展。各方法默认不做处理，插件按需覆盖。
 */
public interface IBillRelationGraphPluginHandler {

    /**
     * 选中单据卡片，param 含卡片数据（entityNumber、businessKey 等）
     */
    default void selectCard(Map<String, Object> param) {
        // 默认：选中不做额外处理
    }

    /**
     * 取消选中单据卡片
     */
    default void deselectCard(Map<String, Object> param) {
        // 默认：取消选中不做额外处理
    }

    /**
     * 选中堆叠卡片，param 的 billIds 为堆叠的单据主键
     */
    default void selectStackedCard(Map<String, Object> param) {
        // 默认：选中不做额外处理
    }

    /**
     * 取消选中堆叠卡片
     */
    default void deselectStackedCard(Map<String, Object> param) {
        // 默认：取消选中不做额外处理
    }
}
