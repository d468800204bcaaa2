/*
 * Escapes stray angle brackets in approval message text while leaving recognised HTML tags intact,
 * and offers a separate tag-stripping pass. The two list adapters walk approval records and
 * rewrite each non-empty message in place through adaptHtml. adaptHtml asks RichTextUtil for tag
 * intervals and checks each '<' or '>' against them with posNotInTagPos. findHtmlTagsPosByRegex
 * builds intervals in the same inclusive [start, end] form that posNotInTagPos reads.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

/**
 * 审批意见html处理拦截器
 *
 */
public class ApprovalRecordHtmlAdapter {
    /**
     * Rewrites each item's message in place and returns the same list it was given, so callers may
     * ignore the return value. Null or empty messages are left untouched.
     */
    public static List<IApprovalRecordGroup> approvalRecordHtmlAdapter(List<IApprovalRecordGroup> approvalRecordGroups){
        for(IApprovalRecordGroup approvalRecordGroup : approvalRecordGroups){
            List<IApprovalRecordItem> childrens = approvalRecordGroup.getChildren();
            for(IApprovalRecordItem children : childrens){
                if(StringUtils.isNotEmpty(children.getMessage())) {
                    children.setMessage(adaptHtml(children.getMessage()));
                }
            }
        }
        return approvalRecordGroups;
    }

    /**
     * Does the same in-place rewrite for flat history records; the returned list is the argument
     * itself.
     */
    public static List<ApprovalHistoryRecord> approvalHistoryRecordsHtmlAdapter(List<ApprovalHistoryRecord> recordList){
        for (ApprovalHistoryRecord approvalHistoryRecord : recordList){
            if(StringUtils.isNotEmpty(approvalHistoryRecord.getMessage())){
                approvalHistoryRecord.setMessage(adaptHtml(approvalHistoryRecord.getMessage()));
            }
        }
        return recordList;
    }

    /**
     * Escapes '<' and '>' that fall outside tag intervals and keeps those inside them. With no
     * tags found, "a<b" becomes "a&lt;b". Every other character passes through unchanged, '&'
     * included. Null or blank input, or any exception, returns the input unchanged.
     */
    public static String adaptHtml(String str){
        if(StringUtils.isBlank(str)) {
            return str;
        }
        try {
            // Each interval is read as a two-element pair, index 0 the start and index 1 the
            // inclusive end.
            List<List<Integer>> tagStartAndEndPos = RichTextUtil.getTagStartAndEndPos(str);
            StringBuilder adaptedStr = new StringBuilder();
            char[] chars = str.toCharArray();
            for(int i = 0; i < chars.length; i++){
                if(chars[i] == '<' || chars[i] == '>'){
                    // 标签内的尖括号保留，标签外的转义
                    if(posNotInTagPos(i, tagStartAndEndPos)){
                        adaptedStr.append(chars[i]);
                    }else{
                        adaptedStr.append(chars[i] == '<' ? "&lt;" : "&gt;");
                    }
                }else{
                    adaptedStr.append(chars[i]);
                }
            }
            return adaptedStr.toString();
        }catch (Exception e){
            return str;
        }
    }

    /**
     * Delegates straight to RichTextUtil.cleanTags, without adaptHtml's blank check or exception
     * fallback.
     */
    public static String filterHtml(String str){
        return RichTextUtil.cleanTags(str);
    }

    /**
     * 根据正则表达式查找html标签坐标
     * @param matcher   正则表达式匹配器
     * @param tagStartAndEndPos 标签坐标
     */
    public static void findHtmlTagsPosByRegex(Matcher matcher, List<List<Integer>> tagStartAndEndPos){
        // Appends to the caller's list without clearing it, so intervals accumulate across calls.
        // Storing end() - 1 makes the end inclusive: a match of "<b>" at index 0 has end() 3 and
        // is stored as [0, 2].
        while (matcher.find()){
            List<Integer> posList = new ArrayList<>(2);
            posList.add(matcher.start());
            posList.add(matcher.end() - 1);
            tagStartAndEndPos.add(posList);
        }
    }

    /**
     * 判断当前坐标是否处于标签坐标区间
     * @param curPos 当前字符坐标
     * @param tagStartAndEndPos 标签坐标list
     */
    private static boolean posNotInTagPos(int curPos, List<List<Integer>> tagStartAndEndPos){
        // Returns true when curPos lies inside any interval, with both bounds included, which is
        // the case where adaptHtml keeps the bracket. With an empty list it returns false, so
        // every bracket is escaped. The scan is linear, so each bracket costs one pass over all
        // intervals.
        for(List<Integer> posInterval : tagStartAndEndPos){
            int start = posInterval.get(0);
            int end = posInterval.get(1);
            if(curPos >= start && curPos <= end){
                return true;
            }
        }
        return false;
    }

}
