/*
 * Checks the static helpers of WfUtils one rule at a time, with fixed inputs and no shared state.
 * The rules cover vote counting and the pass-or-over decision, turning ids into null, splitting
 * and joining lists, and batching IN-clause lists. They also cover cutting text to a length,
 * checking business ids, formatting durations, parsing URL parameters, membership tests, JSON
 * shape tests and value conversions.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.WfUtils;

/** Rules of the pure helpers in WfUtils that the vote, query and id paths rest on. */
class WfUtilsRulesTest {

    @Test
    void voteByPercentFractionAndAnyOne() {
        // blank type means passByPercent; the bound is inclusive
        assertTrue(WfUtils.isPassForVote(null, 50, null, 1, 2));
        // 3 of 5 is exactly 60% and passes a 60 target, while 2 of 5 is 40% and fails.
        assertTrue(WfUtils.isPassForVote("passByPercent", 60, null, 3, 5));
        assertFalse(WfUtils.isPassForVote("passByPercent", 60, null, 2, 5));
        // passByFraction is "at least" by cross-multiplication
        assertTrue(WfUtils.isPassForVote("passByFraction", 0, "2/3", 2, 3));
        assertFalse(WfUtils.isPassForVote("passByFraction", 0, "2/3", 1, 3));
        // 3 of 4 is 0.75, above 2/3, so it passes.
        assertTrue(WfUtils.isPassByFraction(3, 4, "2/3"));
        // passByAnyOne needs one vote; an unknown type never passes
        assertTrue(WfUtils.isPassForVote("passByAnyOne", 100, null, 1, 10));
        assertFalse(WfUtils.isPassForVote("passByAnyOne", 0, null, 0, 10));
        // Even 10 votes of 10 fail under a type the helper does not know.
        assertFalse(WfUtils.isPassForVote("other", 0, null, 10, 10));
        // total 0: no vote is NaN and fails
        assertFalse(WfUtils.isPassForVote("", 0, null, 0, 0));
    }

    @Test
    void passProportionDecidesPassAndOver() {
        // 3 passes of 5 already reach 60%, so the vote is decided even though 2 voters are still
        // open.
        assertVote(true, true, WfUtils.isPassByPassProportion("passByPercent", 60, null, 3, 3, 5));
        // 2 of 5 with 3 done: the 2 open ones could still reach 80%
        assertVote(false, false, WfUtils.isPassByPassProportion("passByPercent", 60, null, 2, 3, 5));
        // 1 of 5 with 4 done: at best 40%, over as failed
        assertVote(false, true, WfUtils.isPassByPassProportion(null, 60, null, 1, 4, 5));
        // all done below target
        assertVote(false, true, WfUtils.isPassByPassProportion("passByPercent", 60, null, 2, 5, 5));
        // fraction target 2/3 of 6 = 4
        assertVote(true, true, WfUtils.isPassByPassProportion("passByFraction", 0, "2/3", 4, 4, 6));
        // 3 passes with 2 voters still open could still reach 4, so the vote is neither passed nor
        // over.
        assertVote(false, false, WfUtils.isPassByPassProportion("passByFraction", 0, "2/3", 3, 4, 6));
    }

    /**
     * A missing key reads as null and fails against a primitive boolean, so the map must always
     * carry both keys.
     */
    private static void assertVote(boolean pass, boolean over, Map<String, Boolean> r) {
        assertEquals(pass, r.get("ispass"), "ispass");
        assertEquals(over, r.get("isover"), "isover");
    }

    @Test
    void normalizeIdTurnsZeroIntoNull() {
        // Zero and null both come back as null, so callers can treat 0 as "no id".
        assertNull(WfUtils.normalizeId(0L));
        assertNull(WfUtils.normalizeId((Long) null));
        assertEquals(5L, WfUtils.normalizeId(Long.valueOf(5)));
        // The String overload follows the same rule: "0" and "" give null, and "7" gives 7.
        assertNull(WfUtils.normalizeId("0"));
        assertNull(WfUtils.normalizeId(""));
        assertEquals(7L, WfUtils.normalizeId("7"));
        assertNull(WfUtils.normalizeId((Object) Integer.valueOf(0)));
    }

    @Test
    void splittingAndJoiningLists() {
        // The empty piece between the doubled commas is dropped rather than becoming a null or a
        // 0.
        assertEquals(Arrays.asList(1L, 2L), WfUtils.stringToCollection("1,,2", ","));
        // A trailing separator adds no empty element.
        assertEquals(Arrays.asList("a", "b"), WfUtils.stringToStringCollection("a,b,", ","));
        assertEquals("1,2", WfUtils.listToString(Arrays.asList(1, 2), ","));
        assertEquals("", WfUtils.listToString(null, ","));
        assertEquals("'a','b'", WfUtils.listToStringWithQuotes(Arrays.asList("a", "b"), ","));
        assertArrayEquals(new Long[] {3L, 4L}, WfUtils.stringListToLongArray(Arrays.asList("3", "4")));
        // A null list gives an empty array, not null.
        assertEquals(0, WfUtils.stringListToLongArray(null).length);
        // The prefix is glued to the first element and the rest are joined with the separator; a
        // null array gives "", not the prefix.
        assertEquals("p1,2", WfUtils.strAppend("p", ",", new String[] {"1", "2"}));
        assertEquals("", WfUtils.strAppend("p", ",", null));
    }

    @Test
    void inQueryParamsAreSplitIntoBatches() {
        List<Object> ids = Arrays.asList(1, 2, 3, 4, 5);
        // 5 ids in batches of 2 give 3 groups, with the last holding one id; the unquoted form
        // puts spaces around each item.
        assertEquals(Arrays.asList("( 1 , 2 )", "( 3 , 4 )", "( 5 )"), WfUtils.formatInQueryParam(ids, 2, false));
        assertEquals(Arrays.asList("('1','2','3','4')"), WfUtils.formatInQueryParam(ids.subList(0, 4), 4, true));
        assertTrue(WfUtils.formatInQueryParam(Collections.emptyList(), 3, true).isEmpty());
        // Each mark is preceded by a space, and a count of 0 gives an empty string.
        assertEquals(" ?, ?, ?", WfUtils.getQuestionMarkList(3));
        assertEquals("", WfUtils.getQuestionMarkList(0));
    }

    @Test
    void textIsCutToMax() {
        assertEquals("abc", WfUtils.subStringForMax("abcdef", 3));
        assertEquals("ab", WfUtils.subStringForMax("ab", 3));
        assertNull(WfUtils.subStringForMax(null, 3));
        // Whole pieces are kept while their joined length fits: "a,bb" is 4 of 5, and adding
        // ",ccc" would make 8.
        assertEquals("a,bb", WfUtils.subStringForMaxBySplit("a,bb,ccc", 5, ","));
        // Empty pieces from leading and trailing separators are dropped, and "a,bb" fits a max of
        // 4 exactly.
        assertEquals("a,bb", WfUtils.subStringForMaxBySplit(",a,bb,", 4, ","));
        // A first piece longer than the max gives an empty result, not part of the piece.
        assertEquals("", WfUtils.subStringForMaxBySplit("abcdef,a", 3, ","));
        // The pieces x, y and zz show that "|" is taken literally, not as a regex alternation.
        assertEquals("x|y", WfUtils.subStringForMaxBySplit("x|y|zz", 4, "|"));
    }

    @Test
    void businessIdRules() {
        assertEquals("", WfUtils.validateBusinessId("Proc_01"));
        // each fault has its own message: characters, length, a process keyword
        String chars = WfUtils.validateBusinessId("1abc");
        // A letter followed by 80 more gives 81 characters.
        String length = WfUtils.validateBusinessId("a" + "b".repeat(80));
        String keyword = WfUtils.validateBusinessId("myTask");
        assertFalse(chars.isEmpty() || length.isEmpty() || keyword.isEmpty());
        // The three faults must produce three different messages.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(chars, length, keyword)).size());
    }

    @Test
    void durationsAreFormatted() {
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, so one each of days, hours,
        // minutes and seconds.
        assertEquals("1天1小时1分1秒", WfUtils.formatTime(90061000L));
        // Units that come to zero are left out of the text.
        assertEquals("2小时", WfUtils.formatTime(7200000L));
        // 1,000,000 ms is 0.2777… h, which comes out as 0.28 at two decimals; null gives 0.0.
        assertEquals(0.28, WfUtils.timeMillisConvertToDoubleHour(1000000L));
        assertEquals(0.0, WfUtils.timeMillisConvertToDoubleHour(null));
    }

    @Test
    void urlParamsAreParsed() {
        // The part before '?' is skipped. "b=" is stored with a null value, "c" with no '=' is not
        // stored, and "d=k=v" keeps only "k".
        Map<String, Object> p = WfUtils.parseUrlParams("http://h/x?a=1&b=&c&d=k=v");
        assertEquals("1", p.get("a"));
        assertTrue(p.containsKey("b"));
        assertNull(p.get("b"));
        assertFalse(p.containsKey("c"));
        assertEquals("k", p.get("d"));
        // A string without '?' is read as the query itself.
        assertEquals("2", WfUtils.parseUrlParams("y=2").get("y"));
    }

    @Test
    void membershipAndNodeTypes() {
        // Null elements are skipped and the match ignores case.
        assertTrue(WfUtils.inArray(new String[] {null, "Ab"}, "aB"));
        assertFalse(WfUtils.inArray(null, "a"));
        // Node type names match regardless of case.
        assertTrue(WfUtils.isAuditTypeNode("usertask"));
        assertTrue(WfUtils.isAuditTypeNode("YunzhijiaTask"));
        assertFalse(WfUtils.isAuditTypeNode("ServiceTask"));
        assertTrue(WfUtils.compareToArr(new Object[] {1, "a"}, new Object[] {1, "a"}));
        // Arrays holding nulls count as different even when both hold null in the same place.
        assertFalse(WfUtils.compareToArr(new Object[] {null}, new Object[] {null}));
        assertFalse(WfUtils.compareToArr(new Object[] {1}, new Object[] {1, 2}));
        assertTrue(WfUtils.contains(new Object[] {"a", "b"}, "b"));
        // A blank string is never found, even when the array holds the same blank.
        assertFalse(WfUtils.contains(new Object[] {" "}, " "));
    }

    @Test
    void jsonShapeChecks() {
        // Only the braces are checked: "{x}" passes though it is not valid JSON.
        assertTrue(WfUtils.isJSONFormat("{x}"));
        assertFalse(WfUtils.isJSONFormat("[1]"));
        // These two parse the text, so the unclosed "{x" fails.
        assertTrue(WfUtils.isJSONObject("{\"a\":1}"));
        assertFalse(WfUtils.isJSONObject("{x"));
        assertTrue(WfUtils.isJSONArray("[1]"));
        assertFalse(WfUtils.isJSONArray(" "));
    }

    @Test
    void valueConversions() {
        // Integers and numeric strings become longs, and the text "z" and the plain object are
        // dropped.
        assertEquals(Arrays.asList(1L, 2L), WfUtils.getLongsFromObjs(Arrays.asList(1, "2", "z", new Object())));
        assertEquals("null", WfUtils.mapToString(null));
        assertEquals("{}", WfUtils.mapToString(Collections.emptyMap()));
        assertEquals("{a=1}", WfUtils.mapToString(Collections.singletonMap("a", 1)));
        // The field and direction are lower-cased and joined with a space; an empty field gives
        // "".
        assertEquals("fid desc", WfUtils.getOrderBy("FID", "DESC"));
        assertEquals("", WfUtils.getOrderBy("", "asc"));
    }
}
