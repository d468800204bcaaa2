/*
 * One gathered piece of concurrent data: its id, the raw payload string, creator, creation time
 * and extra parameters. The handlers shown read only the id and the payload: the event job handler
 * parses the payload as a job id, the quantity summary handler as a JSON array.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.HashMap;
import java.util.Date;
import java.util.Map;

/**
 * 待合并处理的并发数据
 */
public class ConcurrentData {

	private Long id;
	private String data;
	private Long creator;
	private Date createrDate;
	/**
	 * Starts as an empty map, so getParam returns null only after setParam is given null.
	 */
	private Map<String, Object> param = new HashMap<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Long getCreator() {
		return creator;
	}

	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Date getCreaterDate() {
		return createrDate;
	}

	public void setCreaterDate(Date createrDate) {
		this.createrDate = createrDate;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

}
