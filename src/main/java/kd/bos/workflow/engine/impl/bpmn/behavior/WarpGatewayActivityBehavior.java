/*
 * Wraps gateway behaviour with join handling chosen by the flow node's inSet. For a join node set
 * to "enterwhenallarrive" with a join flag, each arrival takes a distributed lock per process
 * instance and join flag, records the first execution to arrive, and increments an arrival count
 * kept through ForkJoinUtils. Once ForkJoinUtils.meetJoinCondition holds, flow continues from that
 * first execution, either by a gateway leave or through the wrapped activityBehavior. For
 * "enterwhenfirstone" the arriving execution continues at once and the other branches are marked
 * ended. Any other node simply leaves or delegates.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

public class WarpGatewayActivityBehavior extends GatewayActivityBehavior {
	private static final long serialVersionUID = 912824828994721222L;
	
	protected static Log logger = LogFactory.getLog(WarpGatewayActivityBehavior.class);
	/**
	 * The wrapped behaviour; when null, execute falls back to the gateway's own leave.
	 */
	private ActivityBehavior activityBehavior;
	private FlowNode flowNode;
	
	public WarpGatewayActivityBehavior(){}
	
	/**
	 * The node supplies the id, join flag, join setting and inSet that execute reads.
	 */
	public WarpGatewayActivityBehavior(FlowNode flowNode) {
		this.flowNode = flowNode;
	}
	public ActivityBehavior getActivityBehavior() {
		return activityBehavior;
	}
	public void setActivityBehavior(ActivityBehavior activityBehavior) {
		this.activityBehavior=activityBehavior;
	}

	@Override
	public void execute(DelegateExecution execution) {
		/*
		 * 汇聚节点：全部到达后才继续时，统计已到达的分支数，满足汇聚条件后由第一个到达的执行实例继续；
		 * 第一个到达即继续时，直接离开并结束其他分支。
		 */
		String joinFlag=ForkJoinUtils.getJoinFlag(execution, flowNode.getId());
		// The counting join path runs only when join is true, inSet is "enterwhenallarrive" and a
		// join flag exists for this execution.
		if(flowNode.getJoin()!=null && flowNode.getJoin()
				&& "enterwhenallarrive".equals(flowNode.getInSet())
						&& WfUtils.isNotEmpty(joinFlag)
		){
			ExecutionEntity proinst=((ExecutionEntity)execution).getProcessInstance();
			// The key is scoped to process instance and join flag, so arrivals at the same join
			// are serialised while other joins stay independent.
			final String lockKey=String.format("wf/gateway/%s/%s", proinst.getId(), joinFlag);
			final DLock lock=DLock.create(lockKey,String.format("joinNodeLock[%s,%s]", proinst.getId(), joinFlag)).fastMode();
			// Waits at most 5000 ms for the lock.
			boolean locked = lock.tryLock(5000L);
			if( locked ){
				//命令上下文关闭时释放锁
					Context.getCommandContext().addCloseListener(new CommandContextCloseListener(){
					@Override
					public void closing(CommandContext commandContext) {
					}
					@Override
					public void afterSessionsFlush(CommandContext commandContext) {
					}
					@Override
					public void closed(CommandContext commandContext) {
						lock.close();
					}
					@Override
					public void closeFailure(CommandContext commandContext) {
						lock.close();
					}
				});
			}else {
				//获取锁超时，释放后以无锁模式继续执行
				lock.close();
			    logger.warn("获取汇聚节点分布式锁超时，降级为无锁模式执行, processInstanceId="+proinst.getId());
			}
			// Starts at 1 so that the very first arrival, with no stored count, records 1.
			int noOfArrived=1;

			// This must run before the lastUserDealNode check below, which reads the first-enter
			// execution id it stores.
			calculateAndCacheFirstEnterExecId(execution, proinst, joinFlag);
			
			// An arrival coming from process start or strong control marks both itself and the
			// first execution with "start". The continuing execution turns this back into
			// "startProcessInstance" once the join is met.
			if(execution.getVariableLocal("lastUserDealNode")!=null && ("startProcessInstance".equals(execution.getVariableLocal("lastUserDealNode"))
					|| "startStrongControl".equals(execution.getVariableLocal("lastUserDealNode")))){
				Long firstEnterExecutionId = ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
				execution.setVariableLocal("lastUserDealNode","start");
				if(!execution.getId().equals(firstEnterExecutionId)){
					ExecutionEntity firstExe=Context.getCommandContext().getExecutionEntityManager().findById(firstEnterExecutionId);
					firstExe.setVariableLocal("lastUserDealNode","start");
				}
			}
			
			// Each arrival adds one to the stored count; for example, a stored 2 becomes 3.
			Object tmp=ForkJoinUtils.getNoOfArrived(joinFlag,proinst);
			if(tmp!=null){
				noOfArrived=((Integer) tmp)+1;
			}
			ForkJoinUtils.setNoOfArrived(joinFlag,proinst,noOfArrived);
			tmp=ForkJoinUtils.getNoOfShouldSurvive(joinFlag,proinst);
			// A missing survive count is treated as 0.
			int noOfShouldSurvive=0;
			if(tmp!=null){
				noOfShouldSurvive=(Integer) tmp;
			}
			if(ForkJoinUtils.meetJoinCondition(flowNode,noOfShouldSurvive,noOfArrived,
					(ExecutionEntity)execution))
				
			{
				//找出第一个到达的执行实例，以此继续
				ExecutionEntity runExe=Context.getCommandContext().getExecutionEntityManager().findById(ForkJoinUtils.getFirstEnterJoinExecution(joinFlag,proinst));
				
				if(runExe.getVariableLocal("lastUserDealNode")!=null &&  ("start").equals(runExe.getVariableLocal("lastUserDealNode"))){
					runExe.setVariableLocal("lastUserDealNode", "startProcessInstance");
				}
				// After delegating, the arriving execution takes the current task id of runExe, so
				// callers see the task created on the continuing execution.
				if(activityBehavior==null){
					super.leave(runExe);
				}else{
					activityBehavior.execute(runExe);
					if(execution instanceof ExecutionEntity){
						((ExecutionEntity)execution).setCurrentTaskId(runExe.getCurrentTaskId());
					}
				}
			}else{
				// Unmet join: nothing leaves, and the transient variable marks this arrival as
				// waiting.
				execution.setTransientVariable("joinNoteEnterState","notIn");
				logger.warn("不能满足聚合条件，记录变量joinNoteEnterState为notIn");
			}
		}else 
			if("enterwhenfirstone".equals(flowNode.getInSet())){
			if(activityBehavior==null){
				super.leave(execution);
			}else{
				activityBehavior.execute(execution);
			}
			// After leaving, the history is searched by target id twice to reach the predecessor
			// activity, and branches are ended from there. If either lookup is empty, it returns
			// without ending anything.
			HistoricActivityInstanceEntityManager hiActMgr=Context.getCommandContext().getHistoricActivityInstanceEntityManager();
			List<HistoricActivityInstanceEntity> targets=hiActMgr.findByTargetId(execution.getProcessInstanceId(), execution.getCurrentActInstId());
			if(targets==null || targets.isEmpty()){
				return;
			}
			//查找目标节点的前置节点，结束其他分支
			List<HistoricActivityInstanceEntity> preNodes=hiActMgr.findByTargetId(execution.getProcessInstanceId(), targets.get(0).getId());
			if(preNodes==null || preNodes.isEmpty()){
				return;
			}
			ForkNodeRejectListener.markOtherBranchsEnd(Context.getCommandContext(), (ExecutionEntity)execution,
					execution.getProcessInstanceId(), preNodes.get(0).getActivityId(), "", "", "inset");
		}else{
			// Nodes without a join setting pass straight through.
			if( activityBehavior==null){
				super.leave(execution);
			}else{
				activityBehavior.execute(execution);
			}
		}
	}

	/** 记录第一个进入汇聚节点的执行实例，并为尚无执行实例的人工节点历史实例设置该执行实例 */
	private void calculateAndCacheFirstEnterExecId(DelegateExecution execution, ExecutionEntity proinst, String joinFlag) {
		HiUserActInstEntityManager userInstMgr=Context.getCommandContext().getHiUserActInstEntityManager();
		Long firstEnterExecutionId = null;
		// The first arrival stores its own id. Later arrivals are set inactive so only the first
		// execution carries the flow onward.
		if(ForkJoinUtils.getFirstEnterJoinExecution(joinFlag,proinst)==null){
			ForkJoinUtils.setFirstEnterJoinExecution(joinFlag, proinst, execution.getId());
			firstEnterExecutionId = execution.getId();
		}else{
			firstEnterExecutionId = ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
			execution.setActive(false);
		}
		
		// Only for AuditFlow and NoCodeFlow, user-activity history rows that lack an execution id
		// are bound to the first-enter execution.
		if(ProcessType.AuditFlow.name().equals(proinst.getProcessType()) 
				|| ProcessType.NoCodeFlow.name().equals(proinst.getProcessType())) {
			List<HiUserActInstEntity> userInsts=userInstMgr.findByActivityAndProinstId(execution.getCurrentActInstId(), execution.getProcessInstanceId());
			for(HiUserActInstEntity i:userInsts) {
				if (WfUtils.isEmpty(i.getCurrentExecutionId())) {
					i.setCurrentExecutionId(firstEnterExecutionId);
					userInstMgr.update(i);
				}
			}
		}
	}
	
	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		// Signals go to the wrapped behaviour only when it is a FlowNodeActivityBehavior, and
		// otherwise to the gateway's own trigger.
		if(activityBehavior instanceof FlowNodeActivityBehavior){
			((FlowNodeActivityBehavior)activityBehavior).trigger(execution, signalName, signalData);
		}else{
			super.trigger(execution, signalName, signalData);
		}
	}
	
}
