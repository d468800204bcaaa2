/*
 * Declares how a call activity works out the values that its child-process instances are started
 * for, and the expression strings that reach those methods. Each #{callActivityCalc.x} expression
 * calls method x on the object registered under the identifier that CALLACTIVITYCALC holds.
 * CALLACTIVITYVARIABLE and DIMENSIONVALUE name the process variables that carry one instance's
 * business key or dimension value. The nrOf names are the instance counter variables.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.Collection;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 子流程节点计算-接口
 */
public interface CallActivityCalculator {

    /**
     * 流程变量 批量数据的唯一标识
     */
    String CALLACTIVITYVARIABLE = "businessKey";

    /**
     * 获取批量数据发起子流程的id
     */
    String GETBUSINESSKEYSCONSTANT = "#{callActivityCalc.getBusinessKeys}";

    /**
     * 子流程的启动实例数（发起时设定）
     */
    String GETCALLACTIVITYCOUNT = "#{callActivityCalc.getbusinessKeysCount}";

    /**
     * 子流程计算器的标识
     */
    Object CALLACTIVITYCALC = createCallActivityCalc();

    /**
     * 子流程实例流程完成条件
     */
    String COMPLETION = "#{callActivityCalc.hasCompleted}";
   

    /**
     * 流程变量 维度取值的唯一标识
     */
    String DIMENSIONVALUE = "dimensionValue";
    
    /**
     * 获取批量数据发起的子流程维度值
     */
    String GETDIMENSIONVALUES = "#{callActivityCalc.getDimensionValues}";

    /**
     * 子流程的启动实例数（发起时设定）
     */
    String GETDIMENSIONVALUECOUNT = "#{callActivityCalc.getDimensionValueCount}";
    
    /**
     * 子流程实例个数
     */
    String NUMBER_OF_INSTANCES = "nrOfInstances";

    /**
     * 活动的子流程实例个数
     */
    String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

    /**
     * 已完成的子流程实例个数
     */
    String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    /**
     * 创建当前对象的唯一标识
     */
    static Object createCallActivityCalc(){
        // CALLACTIVITYCALC is set once from this value when the interface is initialised. It must
        // stay equal to the prefix used in every #{callActivityCalc...} expression above, so
        // changing one means changing the others.
        return "callActivityCalc";
    }

    /**
     * 获取发起时的实例数
     */
    int getbusinessKeysCount(DelegateExecution execution);

    /**
     * 获取当前子流程实例是否流到完成条件
     */
    boolean hasCompleted(DelegateExecution execution);

    /**
     * 获取当前子流程发起时的id（单据id）
     */
     Collection<String> getBusinessKeys(DelegateExecution execution);
    
    /**
     * 获取发起时的实例数
     */
    int getDimensionValueCount(DelegateExecution execution);
    
    /**
     * 获取当前子流程发起时的维度值集合
     */
     Collection<Object> getDimensionValues(DelegateExecution execution);
}
