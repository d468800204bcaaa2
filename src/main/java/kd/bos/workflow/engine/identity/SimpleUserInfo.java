/*
 * A mutable bean pairing a user id with a display name; it can be built empty and filled through
 * setters.
 */
package kd.bos.workflow.engine.identity;

/**
 * 只带编号与名称的用户
 */
public class SimpleUserInfo {

	private Long id;
	private String name;

	public SimpleUserInfo() {
	}

	public SimpleUserInfo(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
