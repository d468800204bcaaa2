/*
 * Mutable holder for one parse run: scene and collection type, renderer class, insertDB flag,
 * start time, root and current log items with an item stack, basic data sets keyed by type, named
 * variables, and the process, task and bill identifiers the log belongs to. Accessors do no
 * checks. The stack and both maps are created with the object and handed out as the same
 * references, so every caller shares and changes them directly.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.HashMap;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 一次解析（如参与人解析）的日志上下文：日志块、收集的基础数据与所属流程信息
 */
public class LogContext {

	private SceneType sceneType;
	private LogClassType logClassType;
	/**
	 * parseLog and insertDB are stored apart from logClassType, so setting logClassType alone
	 * leaves both unchanged.
	 */
	private Class<? extends IParseLog> parseLog;
	private boolean insertDB;
	private Date startParseTime;
	/**
	 * rootLogBlock and currentLogBlock are independent fields; nothing here keeps them in step
	 * with each other or with the stack.
	 */
	private ILogItem rootLogBlock;
	private ILogItem currentLogBlock;
	/**
	 * Typed as Object; addLogItemStack pushes only ILogItem values, but getLogItemStack exposes
	 * the stack, so readers must allow for other types pushed through it.
	 */
	private Stack<Object> logItemStack = new Stack<>();
	private Map<String, Set<Object>> basicData = new HashMap<>();
	private Map<String, Object> variables = new HashMap<>();
	private String activityId;
	private String activityName;
	private String billNo;
	private String businessKey;
	/**
	 * These ids are boxed and stay null until set; unboxing an unset one into a long throws
	 * NullPointerException.
	 */
	private Long processDefinitionId;
	private Long processInstanceId;
	private Long taskId;
	private String entityNum;
	private String name;
	private boolean subProcess;
	private String processType;

	public SceneType getSceneType() {
		return sceneType;
	}

	public void setSceneType(SceneType sceneType) {
		this.sceneType = sceneType;
	}

	public LogClassType getLogClassType() {
		return logClassType;
	}

	public void setLogClassType(LogClassType logClassType) {
		this.logClassType = logClassType;
	}

	public Class<? extends IParseLog> getParseLog() {
		return parseLog;
	}

	public void setParseLog(Class<? extends IParseLog> parseLog) {
		this.parseLog = parseLog;
	}

	public boolean isInsertDB() {
		return insertDB;
	}

	public void setInsertDB(boolean insertDB) {
		this.insertDB = insertDB;
	}

	public Date getStartParseTime() {
		return startParseTime;
	}

	public void setStartParseTime(Date startParseTime) {
		this.startParseTime = startParseTime;
	}

	public ILogItem getRootLogBlock() {
		return rootLogBlock;
	}

	public void setRootLogBlock(ILogItem rootLogBlock) {
		this.rootLogBlock = rootLogBlock;
	}

	public ILogItem getCurrentLogBlock() {
		return currentLogBlock;
	}

	public void setCurrentLogBlock(ILogItem currentLogBlock) {
		this.currentLogBlock = currentLogBlock;
	}

	public Stack<Object> getLogItemStack() {
		return logItemStack;
	}

	public Map<String, Set<Object>> getBasicData() {
		return basicData;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSubProcess() {
		return subProcess;
	}

	public void setSubProcess(boolean subProcess) {
		this.subProcess = subProcess;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public void addLogItemStack(ILogItem item) {
		logItemStack.push(item);
	}

	/**
	 * Returns null, not an empty set, when nothing has been stored for the type.
	 */
	public Set<Object> getBasicData(String type) {
		return basicData.get(type);
	}

	/**
	 * Replaces any set already stored under the type and keeps the caller's set object itself, so
	 * later changes to that set show through here.
	 */
	public void setBasicData(String type, Set<Object> data) {
		basicData.put(type, data);
	}

	/**
	 * Returns null both for a name never set and for a name set to null.
	 */
	public Object getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * A repeated name overwrites the earlier value.
	 */
	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

}
