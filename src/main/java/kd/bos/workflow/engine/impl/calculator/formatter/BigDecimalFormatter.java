/*
 * Turns a decimal field value into text with a fixed number of decimal places, driven by a
 * FormatParam. For user formats, format() hands the value to currency formatting with two places.
 * Otherwise it resolves the field's property, takes the value from the param or the current row,
 * and picks a scale. The scale comes from the property type, or from a control object found by the
 * property's control name on the current row, then the header, then the parent row of a sub-entry.
 * If the row, field key or property is missing, or the value is not a BigDecimal, the value is
 * returned unchanged.
 */
package kd.bos.workflow.engine.impl.calculator.formatter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

/**
 * 数值格式化
 *
 */
public class BigDecimalFormatter{

    private static Log logger = LogFactory.getLog(BigDecimalFormatter.class);

    /**
     * Starts non-null so that format works after the no-arg constructor; the setter may still pass
     * null, which format checks first.
     */
    private FormatParam formatParam = new FormatParam();

    public BigDecimalFormatter() {
    }
    
    public BigDecimalFormatter(FormatParam formatParam) {
    	this.formatParam = formatParam;
    }
    
    public void setFormatParam(FormatParam formatParam) {
    	this.formatParam = formatParam;
    }

	public FormatParam getFormatParam() {
		return formatParam;
	}
    
    private String getFieldKey() {
    	return formatParam.getFieldKey();
    }
    
    private Object getValue() {
    	return formatParam.getValue();
    }
    
    private DynamicObject getCurObj() {
		return formatParam.getCurObj();
	}

	private DynamicObject getHeaderObj() {
		return formatParam.getHeaderObj();
	}

	private DynamicObject getParentObj() {
		return formatParam.getParentObj();
	}

	private DynamicProperty getProperty() {
		return formatParam.getProperty();
	}
	
	private boolean isUserFormat() {
		return formatParam.isUserFormat();
	}

	/**
	 * Scale is 2 unless the property is a PriceProp or AmountProp (taken from the main currency's
	 * "pp" or "ap" entry) or a DecimalProp (its own scale). The price and amount checks come
	 * before the DecimalProp check.
	 */
	private int getDefaultScale() {
		int scale = 2;
		DynamicProperty property = getProperty();
		if (property == null) {
			return scale;
		}
		if (property instanceof PriceProp) {
			scale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("pp");
		} else if (property instanceof AmountProp) {
			scale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("ap");
		} else if (property instanceof DecimalProp) {
			scale = ((DecimalProp)property).getScale();
		}
		return scale;
	}
	
	/**
	 * 按精度格式化数值
	 */
	public Object format() {
		if (getFormatParam() == null) {
			return null;
		}
		if (isUserFormat()) {
			// The user-format path skips the field lookup entirely and formats the value as
			// currency with scale 2.
			return ExpressionCalculatorUtil.numberOrCurrencyFormat(formatParam.getValue(), FormatTypes.Currency, null, 2);
		}
		DynamicObject curObj = getCurObj();
		String fieldKey = getFieldKey();
		if (curObj == null || WfUtils.isEmpty(fieldKey)) {
			return getValue();
		}
		DynamicProperty property = getProperty();
		// A property supplied in the param wins; otherwise it is looked up by field key on the
		// current row's type.
		if (property == null) {
			DynamicObjectType dynamicObjectType = curObj.getDynamicObjectType();
			property = dynamicObjectType.getProperty(fieldKey);
		}
		if (property == null) {
			return getValue();
		}
		Object value = getValue();
		if (value == null) {
			// The row is read only when no value was supplied. If the read fails, the error
			// message is logged and null is returned.
			try {
				value = curObj.get(fieldKey);
			} catch (Exception e) {
				logger.error(e.getMessage());
				return value;
			}
		}
		if (!(value instanceof BigDecimal)) {
			return value;
		}
		DynamicObject headerObj = getHeaderObj();
		DynamicObject parentObj = getParentObj();
		// At this point the property must be a DecimalProp, because the cast is unchecked.
		DecimalProp decimalProp = (DecimalProp) property;
		int scale = getDefaultScale();
		String controlPropName = decimalProp.getControlPropName();
		// With no control property, the default scale from getDefaultScale is used.
		if (StringUtils.isBlank(controlPropName)) {
			return formatNumByScale((BigDecimal) value, scale);
		}

		DynamicObject currencyObj = null;
		DynamicObjectType entityType = curObj.getDynamicObjectType();
		// Looks for the control property on the current row first; the header and then the parent
		// row are tried only while it is still not found.
		DynamicProperty controlProp = entityType.getProperty(controlPropName);
		if (controlProp != null) {
			currencyObj = curObj.getDynamicObject(controlPropName);
		}
		if (controlProp == null && headerObj != null) {
			MainEntityType mainEntityType = (MainEntityType) headerObj.getDynamicObjectType();
			controlProp = mainEntityType.getProperty(controlPropName);
			if (controlProp != null) {
				currencyObj = headerObj.getDynamicObject(controlPropName);
			}
		}
		// The parent row is searched only when the current row's type is a SubEntryType.
		if (controlProp == null && entityType instanceof SubEntryType && parentObj != null) {
			DynamicObjectType dataEntityType = parentObj.getDynamicObjectType();
			controlProp = dataEntityType.getProperty(controlPropName);
			if (controlProp != null) {
				currencyObj = parentObj.getDynamicObject(controlPropName);
			}
		}
		// If the control property exists but its object is null, the default scale is kept. A unit
		// object supplies its "precision"; any other control object is treated as a currency.
		if (controlProp != null && currencyObj != null) {
			if (controlProp instanceof UnitProp) {
				scale = currencyObj.getInt("precision");
			} else {
				DecimalControlInfo info = getDecimalControlInfo(decimalProp, currencyObj);
				scale = info.getScale();
			}
		}
		return formatNumByScale((BigDecimal) value, scale);
	}

	/**
	 * Builds a pattern such as "%.2f". String.format rounds a BigDecimal half-up, so 1.005 at
	 * scale 2 becomes "1.01"; the decimal separator follows the default locale.
	 */
	private static Object formatNumByScale(BigDecimal value, int scale) {
		StringBuilder sb = new StringBuilder();
		sb.append("%.").append(scale).append("f");
		return String.format(sb.toString(), value);
	}

	/**
	 * Reads code, sign and both precisions from the currency object; a blank code falls back to
	 * the main currency's "cs" entry.
	 */
	private DecimalControlInfo getDecimalControlInfo(DecimalProp decimalProp, DynamicObject currencyObj) {
		DecimalControlInfo info = new DecimalControlInfo();
		String code = currencyObj.getString("number");
		String symbol = currencyObj.getString("sign");
		int amountScale = currencyObj.getInt("amtprecision");
		int priceScale = currencyObj.getInt("priceprecision");

		if (StringUtils.isBlank(code)) {
			code = (String) FmtInfoUtils.getMainCurrencyFmt().get("cs");
		}
		info.setCode(code);
		info.setSymbol(symbol);
		if (StringUtils.isBlank(Integer.valueOf(amountScale))) {
			amountScale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("ap");
		}
		if (StringUtils.isBlank(Integer.valueOf(priceScale))) {
			priceScale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("pp");
		}
		// The scale follows the property type: price precision for prices, amount precision for
		// amounts, and otherwise the property's own scale.
		if (decimalProp instanceof PriceProp) {
			info.setScale(priceScale);
		} else if (decimalProp instanceof AmountProp) {
			info.setScale(amountScale);
		} else if (decimalProp instanceof DecimalProp) {
			info.setScale(decimalProp.getScale());
		}

		return info;
	}

	/**
	 * 金额格式控制信息
	 */
	private static class DecimalControlInfo {
		private String symbol;
		private String code;
		private int scale;

		public String getSymbol() {
			return symbol;
		}

		public void setSymbol(String symbol) {
			this.symbol = symbol;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}
	}
}
