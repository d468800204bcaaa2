/*
 * Expands loop expressions in HTML notification templates into table rows built from an entry
 * collection of a form data object. parseLoopTableExpression parses the template with Jsoup and
 * handles each tbody in turn. For each one, calculateTable sorts the rows into the template row
 * holding the first loop:{(...)} expression, a header row before it, and other rows, while
 * calculateTd records the template cells and the entry name. calculateTrRes then inserts one row
 * per entry element, filling each cell through calculateTdRes, getMulTypeVal and
 * resolveCollectionProperty, which turn field values into localized, formatted text. A sequence
 * column is added to the header, data and other rows.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.el.ExtExpressionELResolver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

/**
 * Holds only static helpers and constants, so separate calls share nothing but the logger.
 */
public class ExpressionEntryLoopCalculatorUtil {

    private static Log logger = LogFactory.getLog(ExpressionEntryLoopCalculatorUtil.class);
    public static final String T_BD_FLEX_AUX_PROP_DATA = "t_bd_flexauxpropdata";
    public static final String STYLE = "style";
    public static final String TBODY = "tbody";
    public static final String TR = "tr";
    public static final String TD = "td";
    /**
     * Templates for String.format: the entry or field name goes in first, the entity name second.
     */
    public static final String ENTRY_NAME_ERR = "%1$s entryentity  is not in metadata %2$s";
    public static final String FIELD_NAME_ERR = "%1$s field is not in metadata %2$s";
    /**
     * Captures the text between loop:{( and the first following )} not preceded by a backslash,
     * without the delimiters; for "loop:{(x.items.qty)}" the match is "x.items.qty".
     */
    public static final String LOOP_REG = "(?<=(loop:(?<!\\\\))\\{\\()(.*?)(?=(?<!\\\\)\\)\\})";//匹配loop:{(...)}括号中的文本
    public static final String LOOP_PREF = "loop:{(";        //前缀
    public static final String LOOP_SUFF = ")}";        //后缀
    /**
     * Matches the whole expression, delimiters included, as long as its body has no closing brace;
     * used to blank out expressions when no entry rows can be produced.
     */
    public static final String LOOP_REG_COMPLETE = "loop:\\{\\([^}]*\\)\\}";        //匹配loop:{(......)}格式，适用于entry值取不到的情况
    public static final String SEQ_COL_STYLE = "width: 3%";
    public static final String COMMON_LANG = "commonlang";
    /**
     * Compared by exact class, so only these three number types go to number or currency
     * formatting and other numeric types fall through to toString.
     */
    public static final Set<Class<? extends Number>> FMT_TYPE_CLZ = ImmutableSet.of(Integer.class, Long.class, BigDecimal.class);

    /**
     * 处理流程，知会标题
     *
     * @param subjectDef 宏变量
     * @param dynObj     表单详情数据动态实体
     * @return 替换循环表达式后的内容
     */
    protected static String parseLoopTableExpression(String subjectDef, DynamicObject dynObj, String lang,boolean userFormat) {
        //空判定
        if (WfUtils.isEmpty(subjectDef)) return "";
        Document document;
        try {
            document = Jsoup.parse(subjectDef);
        } catch (Exception e) {
            // A template that cannot be parsed is returned unchanged rather than failing the
            // caller.
            logger.error("Jsoup.parse error, subjectDef:" + subjectDef + ", stack:" + WfUtils.getExceptionStacktrace(e));
            return subjectDef;
        }
        Elements table = document.select(TBODY);
        //循环同级notice循环表格
        if (WfUtils.isEmptyForCollection(table)) return subjectDef;
        // Always true here, so every expanded table gets a sequence column; it is passed to
        // calculateTable as its isNotSeq argument.
        boolean isSeq = Boolean.TRUE;
        // Caps the generated rows per table: an entry with 250 elements produces only rows 1 to
        // 100.
        int entryMax = 100;
        for (Element tb : table) {
            //计算trs转换为tableAttrText
            TableAttrText attrText = calculateTable(tb.select(TR), isSeq);
            //检查分录是否存在
            DynamicObjectCollection dynObjConcrete = checkEntryIsLegal(dynObj, attrText.getEntry());
            // A missing, non-collection or empty entry leaves the table with its loop expressions
            // removed instead of expanded, and no sequence column is added.
            if (Objects.isNull(dynObjConcrete) || dynObjConcrete.isEmpty()) {
                // 移除表格中的循环表达式
                replaceAllLoopExpressions(tb);
                continue;
            }
            //计算tr
            calculateTrRes(attrText, entryMax, dynObjConcrete, isSeq, lang,userFormat,dynObj.getDataEntityType().getName());
        }
        // Serializes the whole parsed document, including the html, head and body wrapper Jsoup
        // adds around a fragment.
        return document.toString();
    }


    /**
     * Works on the inner HTML string, so rows and cells keep their markup and only the expression
     * text is cut out; errors are logged and leave the element as it was.
     */
    private static void replaceAllLoopExpressions(Element element) {
        try {
            String htmlContent = element.html();
            Pattern pattern = Pattern.compile(LOOP_REG_COMPLETE);
            Matcher matcher = pattern.matcher(htmlContent);
            String result = matcher.replaceAll("");
            element.html(result);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Returns the first loop expression body found, or an empty string; callers use emptiness as
     * the test for whether text contains a loop.
     */
    public static String getEntryKeyword(String subjectDef) {
        Matcher matcher = Pattern.compile(LOOP_REG).matcher(subjectDef);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Resolves the language in priority order: the transient scope variable lang, then the lang
     * key of param when param is non-null, then the request context language; the values tried are
     * logged at debug level.
     */
    protected static String getLangFromCtx(VariableScope scope, Map<String, Object> param) {
        StringBuilder sb = new StringBuilder();
        String lang = (String) scope.getTransientVariable("lang");
        sb.append("scope lang value：").append(lang);
        if (Objects.isNull(lang) && Objects.nonNull(param)) {
            lang = (String) param.get("lang");
            sb.append(";param lang value：").append(lang);
        }
        if (Objects.isNull(lang)) {
            lang = RequestContext.get().getLang().toString();
            sb.append(";ctx default lang value：").append(lang);
        }
        logger.debug(sb.toString());
        return lang;
    }

    /**
     * Classifies rows in document order: the first row with a loop expression becomes the
     * template. The first row without one, while the holder's isNotSeq flag is still set, becomes
     * the header for the sequence title. When isNotSeq is true, every other row, including rows
     * after the template, is queued for a blank sequence cell.
     */
    private static TableAttrText calculateTable(Elements trs, boolean isNotSeq) {
        TableAttrText attrText = new TableAttrText(trs.size(), isNotSeq);
        Elements blankSeq = attrText.getBlankSeq();
        for (Element tr : trs) {
            // The entry name doubles as the marker that the template row has been found.
            boolean isFirst = WfUtils.isEmpty(attrText.getEntry());
            //第一个含循环关键字的表格行
            if (WfUtils.isNotEmpty(getEntryKeyword(tr.text())) && isFirst) {
                calculateTd(attrText, tr);
                //当前行准备被删除需要记录
                attrText.setTrToDel(tr);
            }
            //循环行之前的第一行作为表头，补序号列标题
            else if (attrText.isNotSeq() && isFirst) {
                attrText.setTrToPrepEnd(tr);
                // Clearing the flag makes sure only one header row receives the sequence title.
                attrText.setNotSeq(false);
            }
            //其它行补空白序号
            else if (isNotSeq) {
                blankSeq.add(tr);
            }
        }
        return attrText;
    }

    /**
     * Stores every cell of the template row, in order, with its text as the pattern for each
     * generated row; the entry name is the second dot-separated segment of the row's first loop
     * expression, e.g. items from "x.items.qty".
     */
    private static void calculateTd(TableAttrText attrText, Element tr) {
        List<Pair<String, Element>> keys = attrText.getKeys();
        for (Element td : tr.select(TD)) {
            //初始化entry属性
            if (WfUtils.isEmpty(attrText.getEntry())) {
                String[] split = StringUtils.split(getEntryKeyword(tr.text()), ".", 3);
                if (split.length > 1) {
                    attrText.setEntry(split[1]);
                }
            }
            keys.add(new Pair<>(td.text(), td));
        }
    }

    /**
     * Returns null, which the caller treats like an empty entry, when the name is empty, the
     * lookup throws (logged with the entity name) or the value is not a collection.
     */
    private static DynamicObjectCollection checkEntryIsLegal(DynamicObject dynObj, String entry) {
        //未能正确获取entry的值
        if (WfUtils.isEmpty(entry)) return null;
        Object dynObjC;
        try {
            dynObjC = dynObj.get(entry);
        } catch (Exception e) {
            logger.error(String.format(ENTRY_NAME_ERR, entry, dynObj.getDataEntityType().getName()));
            return null;
        }
        //不是分录则当前设定不替换
        if (!(dynObjC instanceof DynamicObjectCollection)) return null;
        return (DynamicObjectCollection) dynObjC;
    }

    /**
     * Mutates the tbody in place; new rows are chained after the template row before it is
     * removed, because the template is the anchor for the first insert.
     */
    private static void calculateTrRes(TableAttrText attrText, int entryMax, DynamicObjectCollection dynObjConcrete, boolean isSeq, String lang,boolean userFormat,String entityName) {
        //循环语句所在行，生成数据行后删除
        Element trToDel = attrText.getTrToDel();
        Element trToPrepEnd = attrText.getTrToPrepEnd();
        //补表头序号
        if (WfUtils.isNotNullObject(trToPrepEnd)) {
            ILocaleString localeString = getSeqText();
            logger.debug("序号：" + WfUtils.mapToString(localeString));
            // Falls back to the resource's own locale value when no text exists for the requested
            // language.
            String seqTitle = localeString.getOrDefault(lang, localeString.getLocaleValue());
            trToPrepEnd.prepend(buildSeqTD(seqTitle).toString());
        }
        // Reuses the variable as an insertion cursor; each new row goes after the previous one, so
        // entry order is kept.
        trToPrepEnd = trToDel;
        for (int i = 0; i < Math.min(entryMax, dynObjConcrete.size()); i++) {
            Element tempTr = new Element(TR);
            //序号列
            if (isSeq) tempTr.appendChild(buildSeqTD(String.valueOf(i + 1)));
            calculateTdRes(dynObjConcrete, attrText.getKeys(), lang,userFormat,entityName, i, tempTr);
            trToPrepEnd.after(tempTr);
            trToPrepEnd = tempTr;
        }
        //删除循环表达式所在行
        if (WfUtils.isNotNullObject(trToDel)) trToDel.remove();
        //为其它行补空白序号
        Elements blankSeq = attrText.getBlankSeq();
        if (WfUtils.isNotEmptyForCollection(blankSeq)) {
            // Blank cells keep these rows' columns in line with the added sequence column.
            blankSeq.forEach(tr -> tr.prepend(buildSeqTD("").toString()));
        }
    }

    /**
     * Every sequence cell carries the same width style; for empty text the cell is left without
     * text.
     */
    private static Element buildSeqTD(String text) {
        Element tempNumTd = new Element(TD);
        tempNumTd.attr(STYLE, SEQ_COL_STYLE);
        //空串和空格都作为虚拟序号
        if (WfUtils.isNotEmpty(text)) tempNumTd.text(text);
        return tempNumTd;
    }

    /**
     * Builds one row's cells from the template cells: in a cell whose text holds a loop
     * expression, that expression is replaced in the cell's serialized HTML by the value of the
     * field path from element i, and other cells are copied as they are. Only the first loop
     * expression in a cell's text is resolved, and String.replace swaps every identical occurrence
     * of it.
     */
    private static void calculateTdRes(DynamicObjectCollection dynObjConcrete, List<Pair<String, Element>> keys, String lang,boolean userFormat,String entityName, int i, Element tempTr) {
        for (Pair<String, Element> en : keys) {
            String entryKeyword = getEntryKeyword(en.getKey());
            if (WfUtils.isNotEmpty(entryKeyword)) {
                String[] split = StringUtils.split(entryKeyword, ".", 3);
                Object v = "";
                if (split.length > 2) {
                    // Takes everything after the second dot, so "x.items.material.name" yields
                    // "material.name", a path that may itself contain dots.
                    String substring = entryKeyword.substring(split[0].length() + split[1].length() + 2);
                    try {
                        DynamicObject dynamicObject = dynObjConcrete.get(i);
                        v = getMulTypeVal(dynamicObject, substring, lang,userFormat);
                        if (WfUtils.isNotNullObject(v)) v = v.toString();
                    } catch (Exception ormDE) {
                        logger.error(String.format(FIELD_NAME_ERR, substring, entityName));
                    }
                }
                // The field value is escaped before it goes into the cell's HTML, so it cannot add
                // markup. On a lookup error or a keyword without a field, the expression becomes an
                // empty string.
                String text = Entities.escape(v.toString(), new Document.OutputSettings());
                tempTr.append(en.getValue().toString().replace(LOOP_PREF + entryKeyword + LOOP_SUFF, text));
            } else {
                tempTr.append(en.getValue().toString());
            }
        }
    }

    /**
     * Reads the field from the entry element and turns it into display text; a null value or a
     * failed lookup yields an empty string. Type checks compare exact classes, so subclasses of
     * the listed types skip formatting and are shown by toString.
     */
    private static Object getMulTypeVal(DynamicObject dynObj, String key, String lang,boolean userFormat) {
        Object v = null;
        try {
            v = dynObj.get(key);
        } catch (Exception e) {
            logger.debug("getMulTypeVal dynObj.get error, key:" + key + ", error:" + e.getMessage());
        }
        //尝试通过集合属性解析多语言值
        if (WfUtils.isNullObject(v) && key.contains(".")) {
            v = resolveCollectionProperty(dynObj, key, lang);
        }
        if (WfUtils.isNullObject(v)) return "";
        if (Objects.equals(ILocaleString.class, v.getClass())) {
            v = getMulLangVal(v, lang, ILocaleString.class);
        } else if (Objects.equals(OrmLocaleValue.class, v.getClass())) {
            v = getMulLangVal(v, lang, OrmLocaleValue.class);
        } else if (FMT_TYPE_CLZ.contains(v.getClass())) {
            v = ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(dynObj, key, v,userFormat);
        } else if (Objects.equals(Date.class, v.getClass())) {
            v = ExpressionCalculatorUtil.formatSubDate(v);
        } else if (Objects.equals(Timestamp.class, v.getClass())) {
            //需要判断是日期还是时间日期，对于时间需要特殊处理成格式化值
            DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
            // Only a property whose class is exactly DateTimeProp is shown with time, while other
            // timestamp properties are formatted as dates; with no properties the raw Timestamp
            // text is used.
            if (properties != null && !properties.isEmpty()) {
                IDataEntityProperty property = properties.get(key);
                if (Objects.equals(property.getClass(), DateTimeProp.class)) {
                    v = formatSubTimeStamp(v);
                } else {
                    v = ExpressionCalculatorUtil.formatSubDate(v);
                }
            }
        } else if (Objects.equals(DynamicObject.class, v.getClass())) {
            //辅助属性取弹性域值
            IDataEntityType dataEntityType = ((DynamicObject) v).getDataEntityType();
            // Only auxiliary-property data objects, recognized by the flex aux table alias, are
            // converted; other referenced objects fall through to toString.
            if (WfUtils.isNotNullObject(dataEntityType) && Objects.equals(T_BD_FLEX_AUX_PROP_DATA, dataEntityType.getAlias()))
                v = ExpressionCalculatorUtil.getFlexFieldValue(v);
        }
        if (Objects.isNull(v)) return "";
        String str = v.toString();
        // 去掉[]部分
        if (str.length() > 1 && str.startsWith("[") && str.endsWith("]")) {
            str = str.substring(1, str.length() - 1);
        }
        // 去掉前导逗号
        if (str.startsWith(",")) {
            str = str.substring(1);
        }
        // 去掉后导逗号
        if (str.endsWith(",")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 解析集合属性，支持多选基础资料多层嵌套替换
     * 如: mulbasedatafield.name
     *
     * @param dynObj 分录行DynamicObject
     * @param key    替换变量key
     * @param lang   语言
     * @return 替换后的字符串值
     */
    private static Object resolveCollectionProperty(DynamicObject dynObj, String key, String lang) {
        // The caller only passes keys containing a dot, so the split at the first dot always finds
        // one: "mulbasedatafield.name" gives field mulbasedatafield and property name.
        int dotIndex = key.indexOf(".");
        String fieldName = key.substring(0, dotIndex);
        String propertyName = key.substring(dotIndex + 1);
        Object firstLevel;
        try {
            firstLevel = dynObj.get(fieldName);
        } catch (Exception e) {
            logger.debug("resolveCollectionProperty dynObj.get error, fieldName:" + fieldName + ", error:" + e.getMessage());
            return null;
        }
        // Anything other than a non-empty collection returns null, so the caller shows an empty
        // string.
        if (!(firstLevel instanceof DynamicObjectCollection)) return null;
        DynamicObjectCollection collection = (DynamicObjectCollection) firstLevel;
        if (collection.isEmpty()) return null;

        List<String> values = new ArrayList<>();
        for (DynamicObject obj : collection) {
            DynamicObject targetObj = obj;
            // For multi-select base data rows the property is read from the object in fbasedataid,
            // and rows without one are skipped.
            if (ExtExpressionELResolver.isMulBasedata(obj)) {
                //判断是否为多选基础资料，如果是需要获取对应属性值
                targetObj = obj.getDynamicObject("fbasedataid");
                if (targetObj == null) continue;
            }
            try {
                Object propVal = targetObj.get(propertyName);
                if (!WfUtils.isNotNullObject(propVal)) continue;
                // Unlike getMulTypeVal, instanceof is used here, so any ILocaleString
                // implementation is localized.
                if (propVal instanceof ILocaleString) {
                    propVal = getMulLangVal(propVal, lang, ILocaleString.class);
                } else if (propVal instanceof OrmLocaleValue) {
                    propVal = getMulLangVal(propVal, lang, OrmLocaleValue.class);
                }
                if (WfUtils.isNotNullObject(propVal) && WfUtils.isNotEmpty(propVal.toString())) {
                    values.add(propVal.toString());
                }
            } catch (Exception e) {
                // A failure on one element is logged and skipped so the other elements still
                // contribute.
                logger.debug("resolveCollectionProperty get property error, key:" + key + ", error:" + e.getMessage());
            }
        }
        if (values.isEmpty()) return null;
        // Values are joined with commas in collection order, e.g. names A and B give "A,B"; null
        // when none were found.
        return String.join(",", values);
    }

    /**
     * With commonlang the default item is used; otherwise the item for lang, falling back to the
     * whole value's toString when that language has no item.
     */
    private static Object getMulLangVal(Object v, String lang, Class<? extends ILocaleString> type) {
        ILocaleString cast = type.cast(v);
        if (COMMON_LANG.equalsIgnoreCase(lang))
            v = cast.getDefaultItem();
        else {
            String valueItem = cast.getItem(lang);
            v = WfUtils.isNullObject(valueItem) ? cast.toString() : valueItem;
        }
        return v;
    }

    /**
     * Localized title for the sequence column header, looked up from the bos-wf-engine resources.
     */
    private static ILocaleString getSeqText() {return ResManager.getLocaleString("序号","ExpressionEntryLoopCalculatorUtil_1","bos-wf-engine");}

    /**
     * Formats with the platform's date-time pattern, and character sequences pass through
     * unformatted; a null input is formatted as zero milliseconds, the epoch, because DateFormat
     * accepts a Number.
     */
    private static Object formatSubTimeStamp(Object tmp) {
        if (!(tmp instanceof CharSequence)) {
            SimpleDateFormat sdf = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
            if (WfUtils.isNullObject(tmp)) tmp = 0;
            tmp = sdf.format(tmp);
        }
        return tmp;
    }

}
