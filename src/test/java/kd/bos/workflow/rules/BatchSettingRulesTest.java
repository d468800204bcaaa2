/*
 * Unit tests that pin the behaviour of BatchSettingUtil's static checks with literal inputs. They
 * cover whether decision options are standard, whether expressions, conditions and participant
 * references use only placeholders with common prefixes, which property maps count as conditions,
 * and how a property value is read from a cell by its group. They also cover how id lists,
 * stencil-type strings and setter scheme names are converted. The tests share only the fixed
 * prefix list and need no order of calls.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

/** The rules that decide which node properties a batch setting may touch. */
class BatchSettingRulesTest {

    /**
     * Prefixes treated as common by the expression and condition checks; an expression whose
     * placeholders all start with one of these counts as common.
     */
    private static final List<String> COMMON = Arrays.asList("proc.", "bill.");

    @Test
    void standardDecisionOptions() {
        // Matching is case-sensitive, so "consent" fails where "Consent" passes, and null gives
        // false instead of throwing.
        assertTrue(BatchSettingUtil.isStandardDecisionOption("Consent"));
        assertTrue(BatchSettingUtil.isStandardDecisionOption("Reject"));
        assertFalse(BatchSettingUtil.isStandardDecisionOption("consent"));
        assertFalse(BatchSettingUtil.isStandardDecisionOption(null));
    }

    @Test
    void expressionsWithUncommonPlaceholders() {
        // Spaces inside the braces do not matter, so "{ proc.amount }" still counts as common and
        // the whole expression gives false.
        assertFalse(BatchSettingUtil.isExpressionHasNotCommonExpression("{ proc.amount } > {bill.x_y}", COMMON));
        // One uncommon placeholder, entry.b, is enough to give true even though proc.a is common.
        assertTrue(BatchSettingUtil.isExpressionHasNotCommonExpression("{proc.a} + {entry.b}", COMMON));
        // Text without braces has no placeholders, so plain comparisons and the empty string both
        // give false.
        assertFalse(BatchSettingUtil.isExpressionHasNotCommonExpression("1 > 0", COMMON));
        assertFalse(BatchSettingUtil.isExpressionHasNotCommonExpression("", COMMON));
        // With an empty prefix list every placeholder is uncommon.
        assertTrue(BatchSettingUtil.isExpressionHasNotCommonExpression("{proc.a}", Collections.emptyList()));
    }

    @Test
    void conditionsWithUncommonParams() {
        Map<String, Object> cond = new HashMap<>();
        // Null and empty condition maps both give false.
        assertFalse(BatchSettingUtil.isConditionHasNotCommonExpression(null, COMMON));
        assertFalse(BatchSettingUtil.isConditionHasNotCommonExpression(cond, COMMON));
        cond.put("entryentity", Arrays.asList(Collections.singletonMap("paramnumber", "proc.a")));
        assertFalse(BatchSettingUtil.isConditionHasNotCommonExpression(cond, COMMON));
        // The second row has no paramnumber key, and that row alone turns the result true, so a
        // row without paramnumber counts as uncommon.
        cond.put("entryentity", Arrays.asList(Collections.singletonMap("paramnumber", "proc.a"), Collections.singletonMap("x", "y")));
        assertTrue(BatchSettingUtil.isConditionHasNotCommonExpression(cond, COMMON));
    }

    @Test
    void participantReferences() {
        // Under type "relation", PROC_initiator, lastAssignee and values starting with ENTI_ or
        // ENTRY_ are accepted, while another PROC_ value is reported as uncommon.
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", "PROC_initiator"));
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", "lastAssignee"));
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", "ENTI_creator"));
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", "ENTRY_x"));
        assertTrue(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", "PROC_other"));
        // A type other than "relation" gives false even for the value that "relation" rejects.
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("person", "PROC_other"));
        assertFalse(BatchSettingUtil.isParticipantReferNotCommonExpression("relation", ""));
    }

    @Test
    void conditionPropertiesAndPaths() {
        // The argument must be a map whose "type" entry is the string sequenceFlow or autoAudit; a
        // non-string type or a plain string argument gives false.
        assertTrue(BatchSettingUtil.isConditionProperty(Collections.singletonMap("type", "sequenceFlow")));
        assertTrue(BatchSettingUtil.isConditionProperty(Collections.singletonMap("type", "autoAudit")));
        assertFalse(BatchSettingUtil.isConditionProperty(Collections.singletonMap("type", "other")));
        assertFalse(BatchSettingUtil.isConditionProperty(Collections.singletonMap("type", 1)));
        assertFalse(BatchSettingUtil.isConditionProperty("sequenceFlow"));
        // The key "p" sits both at the top level and inside group "grp", so the two lookups show
        // which level was read.
        Map<String, Object> cell = new HashMap<>();
        cell.put("grp", Collections.singletonMap("p", "inner"));
        cell.put("p", "top");
        BatchSettingProperty prop = new BatchSettingProperty();
        prop.setGroup("grp");
        prop.setProperty("p");
        assertEquals("inner", BatchSettingUtil.getPropertyValue(cell, prop));
        // With an empty group the property is read from the cell itself.
        prop.setGroup("");
        assertEquals("top", BatchSettingUtil.getPropertyValue(cell, prop));
    }

    @Test
    void listsAndSchemes() {
        // The ids are joined with commas inside parentheses, and an empty list still gives "()".
        assertEquals("(1,2,3)", BatchSettingUtil.getInCondition(Arrays.asList(1L, 2L, 3L)));
        assertEquals("()", BatchSettingUtil.getInCondition(Collections.emptyList()));
        // The string is split on commas with no trimming and no dropping of empties, so "a, b,,a"
        // gives a, " b" and "", and the repeated a collapses in the set.
        assertEquals(new HashSet<>(Arrays.asList("a", " b", "")), BatchSettingUtil.getStencilTypesFormString("a, b,,a"));
        assertTrue(BatchSettingUtil.getStencilTypesFormString(null).isEmpty());
        // "default" and "custom" give different setters, and the lookup is case-sensitive, so
        // "Default" gives null.
        assertNotNull(BatchSettingUtil.getPropertiesBatchSetter("default"));
        assertNotNull(BatchSettingUtil.getPropertiesBatchSetter("custom"));
        assertNotSame(BatchSettingUtil.getPropertiesBatchSetter("default"), BatchSettingUtil.getPropertiesBatchSetter("custom"));
        assertNull(BatchSettingUtil.getPropertiesBatchSetter("Default"));
    }
}
