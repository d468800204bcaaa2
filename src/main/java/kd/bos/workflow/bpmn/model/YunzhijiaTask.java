/*
 * Holds an audit task with countersign settings added to AuditTask: the sign type, the handling
 * mode, vote and pass percentages, back-to-back voting, the pass type and its fraction, the
 * early-finish flag, the display of through rules and their content, and a custom sign class.
 * clone fills a new instance through setValues, which copies the AuditTask state through the
 * superclass and then each field declared here. cleanPluginAndScriptInfo runs the parent cleanup
 * first and then blanks the custom class name.
 */
package kd.bos.workflow.bpmn.model;

public class YunzhijiaTask extends AuditTask {

	private static final long serialVersionUID = -1212613720235917299L;

	public final static String PARALLEL_AUDIT = "parallelAudit";// 并行会签
	public final static String SERIAL_AUDIT = "serialAudit";// 串行会签

	// 云之家
	public static final String PASS_BY_ONE = "passByOne";// 依次审批
	public static final String ONE_VOTE_VETO = "oneVoteVeto";// 一票否决
	public static final String ALL_VOTE = "allVote";// 全票通过
	public static final String VOTE_ON_PROPORTION = "voteOnProportion";// 票数占比（投票）
	public static final String VOTE_BY_PASS_PROPORTION = "voteByPassProportion";// 票数占比(放行)
	public static final String CUSTOM = "custom";// 自定义

	public static final String PASSTYPE_PERCENT = "passByPercent";// 百分比
	public static final String PASSTYPE_FRACTION = "passByFraction";// 分数

	public static final String PASSBYANYONE = "passByAnyOne";// 任意审批人同意后放行
	protected String customClassName;// 自定义签批类

	protected String signType;
	protected String businessModel;// 处理方式
	/**
	 * The setters enforce no range, and a new instance starts both percentages at 0.0.
	 */
	protected double votePercentage;// 投票百分比
	protected double passPercentage;// 放行百分比
	protected boolean backToBackVote;// 背靠背投票
	protected String passtype;// 百分比 分数
	/**
	 * The pass fraction is kept as text and is not parsed or checked here.
	 */
	protected String passfraction;// 通过人数分数
	protected boolean noNeedCountersign;// 任意审批人同意后会签结束

	/**
	 * A new instance shows the through rules and uses the "initialization" rule type. setValues
	 * overwrites both values from the source, so a clone reflects the source rather than these
	 * defaults.
	 */
	protected boolean showThroughRules = true;// 目前会空签是否可见
	protected String throughRulesType = "initialization"; // 规则内容类型
															// initialization
															// 默认内容
	protected String rulesContent;// 规则内容

	@Override
	public YunzhijiaTask clone() {
		YunzhijiaTask clone = new YunzhijiaTask();
		// The clone is filled through setValues so that the AuditTask fields copied by
		// super.setValues come along with this class's fields.
		clone.setValues(this);
		return clone;
	}

	public void setValues(YunzhijiaTask otherElement) {
		// The parent state is copied first. Every field copied below is a String or a primitive,
		// so plain assignment is enough to keep the copy independent.
		super.setValues(otherElement);

		this.setSignType(otherElement.getSignType());
		this.setBusinessModel(otherElement.getBusinessModel());
		this.setVotePercentage(otherElement.getVotePercentage());
		this.setPassPercentage(otherElement.getPassPercentage());
		this.setBackToBackVote(otherElement.getBackToBackVote());
		this.setPasstype(otherElement.getPasstype());
		this.setPassfraction(otherElement.getPassfraction());
		this.setNoNeedCountersign(otherElement.isNoNeedCountersign());
		this.setShowThroughRules(otherElement.isShowThroughRules());
		this.setThroughRulesType(otherElement.getThroughRulesType());
		this.setRulesContent(otherElement.getRulesContent());
		this.setCustomClassName(otherElement.getCustomClassName());
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getBusinessModel() {
		return businessModel;
	}

	public void setBusinessModel(String businessModel) {
		this.businessModel = businessModel;
	}

	public double getVotePercentage() {
		return votePercentage;
	}

	public void setVotePercentage(double votePercentage) {
		this.votePercentage = votePercentage;
	}

	public double getPassPercentage() {
		return passPercentage;
	}

	public void setPassPercentage(double passPercentage) {
		this.passPercentage = passPercentage;
	}

	public boolean getBackToBackVote() {
		return backToBackVote;
	}

	public void setBackToBackVote(boolean backToBackVote) {
		this.backToBackVote = backToBackVote;
	}

	public String getPasstype() {
		return passtype;
	}

	public void setPasstype(String passtype) {
		this.passtype = passtype;
	}

	public String getPassfraction() {
		return passfraction;
	}

	public void setPassfraction(String passfraction) {
		this.passfraction = passfraction;
	}

	public boolean isNoNeedCountersign() {
		return noNeedCountersign;
	}

	public void setNoNeedCountersign(boolean noNeedCountersign) {
		this.noNeedCountersign = noNeedCountersign;
	}

	public boolean isShowThroughRules() {
		return showThroughRules;
	}

	public void setShowThroughRules(boolean showThroughRules) {
		this.showThroughRules = showThroughRules;
	}

	public String getThroughRulesType() {
		return throughRulesType;
	}

	public void setThroughRulesType(String throughRulesType) {
		this.throughRulesType = throughRulesType;
	}

	public String getRulesContent() {
		return rulesContent;
	}

	public void setRulesContent(String rulesContent) {
		this.rulesContent = rulesContent;
	}

	public String getCustomClassName() {
		return customClassName;
	}

	public void setCustomClassName(String customClassName) {
		this.customClassName = customClassName;
	}

	@Override
	public void cleanPluginAndScriptInfo() {
		// The parent's plugin and script cleanup runs first. The custom class is then set to an
		// empty string, not null, so getCustomClassName returns "" afterward.
		super.cleanPluginAndScriptInfo();
		// 清除自定义签批类
		this.customClassName = "";
	}
}
