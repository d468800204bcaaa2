/*
 * Carries the inputs for one BigDecimalFormatter.format call. It holds the field key, the raw
 * value, the current, header and parent rows used to find the field and its control property, an
 * optional property that is already resolved, and the user-format flag. It is a plain mutable
 * holder with no validation, so any field may be null.
 */
package kd.bos.workflow.engine.impl.calculator.formatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 格式化参数
 */
public class FormatParam {
	/**
	 * 字段标识
	 */
	private String fieldKey;
	/**
	 * 原始值
	 */
    private Object value;
    /**
     * 当前行
     */
    private DynamicObject curObj;
    /**
     * 单据头
     */
    private DynamicObject headerObj;
    /**
     * 父行
     */
    private DynamicObject parentObj;
    /**
     * 字段
     */
    private DynamicProperty property;
    
    /**
     * 是否用户自定义格式化
     */
    private boolean userFormat;

    public FormatParam() {
    }
    
    /**
     * Sets only the value and the flag, which is all that format reads when userFormat is true.
     * With userFormat false and no current row or field key, format returns the value unchanged.
     */
    public FormatParam(Object value, boolean userFormat) {
    	this.value = value;
    	this.userFormat = userFormat;
    }

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public DynamicObject getCurObj() {
		return curObj;
	}

	public void setCurObj(DynamicObject curObj) {
		this.curObj = curObj;
	}

	public DynamicObject getHeaderObj() {
		return headerObj;
	}

	public void setHeaderObj(DynamicObject headerObj) {
		this.headerObj = headerObj;
	}

	public DynamicObject getParentObj() {
		return parentObj;
	}

	public void setParentObj(DynamicObject parentObj) {
		this.parentObj = parentObj;
	}

	public DynamicProperty getProperty() {
		return property;
	}

	public void setProperty(DynamicProperty property) {
		this.property = property;
	}
	
	public boolean isUserFormat() {
		return userFormat;
	}
	
	public void setUserFormat(boolean userFormat) {
		this.userFormat = userFormat;
	}
    
    
}
