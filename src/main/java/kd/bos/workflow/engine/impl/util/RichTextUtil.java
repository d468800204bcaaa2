/*
 * Strips HTML-like tags from text while keeping the text between opening and closing tags.
 * getTagStartAndEndPos uses two regexes to find paired, self-closing, br/hr/img and comment tags
 * as inclusive [start, end] spans. cleanTags removes the outermost spans with cleanOneTag, then
 * rescans the shortened text until no span is left.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

import org.jsoup.Jsoup;

public class RichTextUtil {
    /**
     * 获取html所有标签位置
     * @param text String
     * @return List<List<Integer>>
     */
    public static List<List<Integer>> getTagStartAndEndPos(String text){
        List<List<Integer>> tagStartAndEndPos = new ArrayList<>();
        if(StringUtils.isEmpty(text)){
            return tagStartAndEndPos;
        }
        try {
            // 成对标签；自闭合标签、br/hr/img 及注释
            Pattern pairTag =
                    Pattern.compile("<([^>]+?)\\s*([^>]*)>([\\s\\S]*?)</\\1>", Pattern.CASE_INSENSITIVE);
            Pattern singleTag= Pattern.compile(
                    "<([a-zA-Z0-9]*)\\s*([^>]*)/>|<(br|hr|img\\s+([^>]*))>|<!--(.*?)-->", Pattern.CASE_INSENSITIVE);
            Matcher pairMatcher = pairTag.matcher(text);
            Matcher singleMatcher = singleTag.matcher(text);
            findHtmlTagsPosByRegex(pairMatcher, tagStartAndEndPos);
            findHtmlTagsPosByRegex(singleMatcher, tagStartAndEndPos);
            // Merges both regex results into one order by start, so an outer tag comes before any
            // tag that starts inside it.
            tagStartAndEndPos.sort((o1, o2) -> o1.get(0) -  o2.get(0));
        }catch (Exception e) {
            // Any failure yields an empty list, which cleanTags treats as "nothing left to clean".
            return new ArrayList<>();
        }
        return tagStartAndEndPos;
    }

    /**
     * 标签清除
     * @param text String
     * @return String
     */
    public static String cleanTags(String text) {
        try{
            if(StringUtils.isEmpty(text)){
                return text;
            }
            if(!text.contains("<") || !text.contains(">")){
                return text;
            }
            if(text.contains("<!DOCTYPE html>")){
                // A full HTML document is reduced to its text by Jsoup before the regex passes
                // run.
                text = Jsoup.parse(text).text();
            }
            StringBuilder sb = new StringBuilder(text);
            List<List<Integer>> tagStartAndEndPos = getTagStartAndEndPos(text);
            int offset = 0;
            while (tagStartAndEndPos.size() > 0) {
                int preStart = -1;
                int preEnd = -1;
                for (List<Integer> tagStartAndEndPo : tagStartAndEndPos) {
                    if (preStart != -1 && preEnd != -1) {
                        // Skips a span that starts inside the last span removed, because its
                        // stored positions no longer match sb; the next rescan picks it up.
                        if (preStart < tagStartAndEndPo.get(0) && preEnd > tagStartAndEndPo.get(0)) {
                            continue;
                        }
                    }
                    int originLength = sb.length();
                    sb = cleanOneTag(sb, tagStartAndEndPo.get(0) - offset, tagStartAndEndPo.get(1) - offset);
                    int curLength = sb.length();
                    // offset is the total number of characters removed so far in this pass, which
                    // maps original positions into sb. For "<b>x</b><i>y</i>", removing [0,7] cuts
                    // 7 characters, so [8,15] becomes [1,8] in "x<i>y</i>".
                    offset = originLength - curLength  + offset;
                    preStart = tagStartAndEndPo.get(0);
                    preEnd = tagStartAndEndPo.get(1);
                }
                // Positions are recomputed from the shortened text, so the offset starts again
                // from zero.
                offset = 0;
                tagStartAndEndPos = getTagStartAndEndPos(sb.toString());
            }
            return sb.toString();
        }catch (Exception e) {
            return text;
        }
    }

    /**
     * 清除一个标签
     * @param sb StringBuilder
     * @param start int
     * @param end int
     * @return StringBuilder
     */
    public static StringBuilder cleanOneTag(StringBuilder sb, int start, int end) {
        int quickStart = start;
        int quickEnd = end;
        while(quickStart < end && sb.charAt(quickStart) != '>'){
            quickStart ++;
        }
        StringBuilder res = new StringBuilder();
        // No '>' before end means the span is a single tag such as "<br/>", so all of it is
        // removed.
        if(quickStart == end){
            res.append(sb.substring(0, start));
            res.append(sb.substring(end + 1));
            return res;
        }

        while(quickEnd > quickStart && sb.charAt(quickEnd) != '<'){
            quickEnd --;
        }
        res.append(sb.substring(0, start));
        // For "<b>hi</b>" with start 0 and end 8, quickStart is 2 and quickEnd is 5, which keeps
        // "hi". Math.max gives an empty middle when no '<' follows quickStart.
        res.append(sb.substring(quickStart + 1, Math.max(quickStart + 1, quickEnd)));
        res.append(sb.substring(end + 1));
        return res;
    }

    /**
     * 标签匹配
     * @param matcher Matcher
     * @param tagStartAndEndPos List<List<Integer>>
     */
    private static void findHtmlTagsPosByRegex(Matcher matcher, List<List<Integer>> tagStartAndEndPos) {
        while (matcher.find()) {
            List<Integer> posList = new ArrayList<>(2);
            posList.add(matcher.start());
            // Stores an inclusive end index, which is what cleanOneTag expects.
            posList.add(matcher.end() - 1);
            tagStartAndEndPos.add(posList);
        }
    }
}
