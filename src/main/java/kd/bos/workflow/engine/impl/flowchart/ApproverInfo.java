/*
 * Plain bean for an approver shown on a flowchart: id, image URL, display name and openId. It
 * offers a no-arg constructor with setters, and an all-fields constructor.
 */
package kd.bos.workflow.engine.impl.flowchart;

/**
 * 流程图上的审批人
 */
public class ApproverInfo {

	private Long id;
	private String imgUrl;
	private String name;
	private String openId;

	public ApproverInfo() {
	}

	public ApproverInfo(Long id, String imgUrl, String name, String openId) {
		this.id = id;
		this.imgUrl = imgUrl;
		this.name = name;
		this.openId = openId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

}
