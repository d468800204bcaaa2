/*
 * Workflow task that runs an RPA process. It holds the bound entity's id, name and number, the
 * process id, code, version and name, the robot id and alias, and the list of process parameters.
 * clone() creates a new task and fills it through the private setValues. That method copies the
 * parent task values and every string field, then clones each parameter into a list sized to the
 * source.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class RPATask extends Task implements IEntitySupport{

	private String entityId;
	private String entityName;
	private String entityNumber;
	private String rpaProcId;
	private String rpaProcCode;
	private String rpaProcVer;
	private String rpaProcName;
	private String rpaRobotId;
	private String rpaRobotAlias;
	/**
	 * Parameters for the process; stays null on a clone when the source has none.
	 */
	private List<RPAProcParam> rpaProcParams;
	
	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@Override
	public String getEntityName() {
		return entityName;
	}

	@Override
	public void setEntityName(String entityName) {
		this.entityName = entityName;
		
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	
	public String getRpaProcId() {
		return rpaProcId;
	}

	public void setRpaProcId(String rpaProcId) {
		this.rpaProcId = rpaProcId;
	}
	
	public String getRpaProcCode() {
		return rpaProcCode;
	}

	public void setRpaProcCode(String rpaProcCode) {
		this.rpaProcCode = rpaProcCode;
	}

	public String getRpaProcVer() {
		return rpaProcVer;
	}

	public void setRpaProcVer(String rpaProcVer) {
		this.rpaProcVer = rpaProcVer;
	}

	public String getRpaProcName() {
		return rpaProcName;
	}

	public void setRpaProcName(String rpaProcName) {
		this.rpaProcName = rpaProcName;
	}

	public String getRpaRobotId() {
		return rpaRobotId;
	}

	public void setRpaRobotId(String rpaRobotId) {
		this.rpaRobotId = rpaRobotId;
	}

	public String getRpaRobotAlias() {
		return rpaRobotAlias;
	}

	public void setRpaRobotAlias(String rpaRobotAlias) {
		this.rpaRobotAlias = rpaRobotAlias;
	}

	public List<RPAProcParam> getRpaProcParams() {
		return rpaProcParams;
	}

	public void setRpaProcParams(List<RPAProcParam> rpaProcParams) {
		this.rpaProcParams = rpaProcParams;
	}

	@Override
	public RPATask clone() {
		RPATask clone = new RPATask();
		clone.setValues(this);
		return clone;
	}
	
	/**
	 * The order matters because of the early return below: every string field must be set before
	 * the parameter check.
	 */
	private void setValues(RPATask other) {
		super.setValues(other);
		setEntityId(other.getEntityId());
		setEntityName(other.getEntityName());
		setEntityNumber(other.getEntityNumber());
		setRpaProcId(other.getRpaProcId());
		setRpaProcCode(other.getRpaProcCode());
		setRpaProcName(other.getRpaProcName());
		setRpaProcVer(other.getRpaProcVer());
		setRpaRobotId(other.getRpaRobotId());
		setRpaRobotAlias(other.getRpaRobotAlias());
		List<RPAProcParam> params = other.getRpaProcParams();
		// With null or no parameters, the method returns without setting a list, so the clone
		// keeps its default of null rather than an empty list.
		if (params == null || params.isEmpty())
			return;
		// For example, three source parameters give a list with room for three, filled with three
		// clones.
		List<RPAProcParam> processParams = new ArrayList<>(params.size());
		for (RPAProcParam param : params) {
			processParams.add(param.clone());
		}
		setRpaProcParams(processParams);
	}

}
