/*
 * Resumes a parent execution after its called subprocess finishes. It loads the waiting execution
 * by id and resolves the subprocess behavior from either a BillTask's embedded call activity or a
 * CallActivity, unwrapping a parallel multi-instance wrapper. It copies the child's result
 * variables into the parent and its multi-instance root, then lets the behavior complete the
 * parent. An unknown execution id or a node of another kind leaves everything untouched and
 * returns null.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/*
          * 任务完成，完成子流程
 */
public class CompleteCallActivityCmd implements Command<Void>,Serializable{
	private static final long serialVersionUID = 1L;
	private Log logger = LogFactory.getLog(getClass().getName());

	private final static String ERRORFORMATSTR = "%s %s";
	private final static String ERRORMSG = "Error while completing super process of execution";

	private Long executionId;
	/**
	 * Variables handed back by the child process; must be non-null whenever a subprocess behavior
	 * is found, because its subProcessResult entry is read directly.
	 */
	private Map<String, Object> variablesForParent;

	/**
	 * 任务完成，完成子流程
	 */
	public CompleteCallActivityCmd(Long executionId, Map<String, Object> variablesForParent) {
		this.executionId = executionId;
		this.variablesForParent = variablesForParent;
	}


	@Override
	public Void execute(CommandContext commandContext) {
		ExecutionEntity superExecution = commandContext.getExecutionEntityManager().findById(executionId);
		SubProcessActivityBehavior subProcessActivityBehavior = null;
		if (superExecution != null) {
			FlowNode superExecutionElement = (FlowNode) superExecution.getCurrentFlowElement();
			if(superExecutionElement instanceof BillTask){
				subProcessActivityBehavior = ((SubProcessActivityBehavior)((BillTask) superExecutionElement).getBillTaskCallActivity().getBehavior());
			}else if (superExecutionElement instanceof CallActivity) {
			    subProcessActivityBehavior = (SubProcessActivityBehavior) superExecutionElement.getBehavior();
			}
			// Completion is delegated to the inner per-instance behavior rather than the parallel
			// wrapper, so the wrapper is replaced before the null check below.
			if(subProcessActivityBehavior instanceof ParallelMultiInstanceBehavior){
				subProcessActivityBehavior = (SubProcessActivityBehavior)((ParallelMultiInstanceBehavior) subProcessActivityBehavior).getInnerActivityBehavior();
			}
			try {
			    if(subProcessActivityBehavior != null){
                //将子流程返回的变量设置到父执行的本地作用域
                superExecution.setVariablesLocal(variablesForParent);
                //增加临时变量，存放子流程结果
                superExecution.setTransientVariable("subProcessResult",
                        variablesForParent.get("subProcessResult"));

                //多实例根执行同样设置本地变量
                ExecutionEntity miRootExecution = superExecution.getParent();
                // Copies the variables to the parent too when that parent is a non-scope
                // multi-instance root, so they are readable at the root as well as on this
                // instance.
                if(miRootExecution != null && !miRootExecution.isScope() && miRootExecution.isMultiInstanceRoot()){
                    miRootExecution.setVariablesLocal(variablesForParent);
                }
                // Variables are set before completed runs so the behavior sees the child's
                // results, including the transient subProcessResult.
                subProcessActivityBehavior.completed(superExecution);
            }
			} catch (RuntimeException e) {
				logger.error(String.format(ERRORFORMATSTR, ERRORMSG, superExecution), e);
				throw e;
			} catch (Exception e) {
				String errMsg = String.format(ERRORFORMATSTR, ERRORMSG, superExecution);
				logger.error(errMsg, e);
				throw new WFEngineException(errMsg, e);
			}
		}

		return null;
	}

}
