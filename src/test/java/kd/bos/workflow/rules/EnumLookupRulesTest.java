/*
 * Tests the static lookups of three enums. CompareTypeEnum is looked up by its number,
 * SkipReasonEnum and AutoAuditReasonEnum by code. The two reason enums are tested through their
 * plain and nullable name lookups and their operation-type builders, and AutoAuditReasonEnum also
 * through parsing back from a localized name. Names are compared as text through the helper, which
 * fails first if a lookup returns null.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.comparetype.CompareTypeEnum;
import kd.bos.workflow.engine.history.AutoAuditReasonEnum;
import kd.bos.workflow.engine.history.SkipReasonEnum;

/** Code lookups of the enums that conditions and history records are read back through. */
class EnumLookupRulesTest {

    @Test
    void compareTypeByNumberIsExactAndFirstWins() {
        // Numbers match exactly, whether symbolic like ">=" or word codes like "IN".
        assertSame(CompareTypeEnum.GTEQUAL, CompareTypeEnum.getCompareTypeByNumber(">="));
        assertSame(CompareTypeEnum.CBELONG, CompareTypeEnum.getCompareTypeByNumber("IN"));
        assertSame(CompareTypeEnum.MULTI_ANLT, CompareTypeEnum.getCompareTypeByNumber("ANLT"));
        // shared numbers give the first constant
        assertSame(CompareTypeEnum.BR, CompareTypeEnum.getCompareTypeByNumber("BXWF"));
        assertSame(CompareTypeEnum.NR, CompareTypeEnum.getCompareTypeByNumber("NBWF"));
        // case counts; unknown and null give null
        assertNull(CompareTypeEnum.getCompareTypeByNumber("lk"));
        assertNull(CompareTypeEnum.getCompareTypeByNumber("??"));
        assertNull(CompareTypeEnum.getCompareTypeByNumber(null));
    }

    @Test
    void skipReasonNames() {
        // Codes match exactly, and a code that differs only in case falls back to the same text as
        // null.
        assertEquals("动态跳过", text(SkipReasonEnum.getName("DynamicJump")));
        assertEquals("加签跳转", text(SkipReasonEnum.getName("AddSignBeforeJump")));
        assertEquals("跳过", text(SkipReasonEnum.getName("dynamicjump")));
        assertEquals("跳过", text(SkipReasonEnum.getName(null)));
        // The operation type is the code with "skip-" in front.
        assertEquals("skip-FROZEN", SkipReasonEnum.getOperationType("FROZEN"));
        // nullable: blank and unprefixed unknown give null, prefixed unknown the generic text
        assertNull(SkipReasonEnum.getNameNullable(" "));
        assertNull(SkipReasonEnum.getNameNullable("Nope"));
        // Even when the part after "skip-" is a known code, the prefixed value gives the generic
        // text, not that code's name.
        assertEquals("跳过", text(SkipReasonEnum.getNameNullable("skip-DynamicJump")));
        // An unprefixed known code gives its own specific name.
        assertEquals("冻结", text(SkipReasonEnum.getNameNullable("FROZEN")));
    }

    @Test
    void autoAuditReasonNames() {
        // The code is lowercase "repeater", so "Repeater" gets the fallback text.
        assertEquals("因“重复审批人控制”自动审批", text(AutoAuditReasonEnum.getName("repeater")));
        assertEquals("任务处理", text(AutoAuditReasonEnum.getName("Repeater")));
        assertEquals("任务处理", text(AutoAuditReasonEnum.getName(null)));
        // Audit operation types use the prefix "audit-", and a value with that prefix is read back
        // as the generic text.
        assertEquals("audit-expire", AutoAuditReasonEnum.getOperationType("expire"));
        assertNull(AutoAuditReasonEnum.getNameNullable(""));
        assertNull(AutoAuditReasonEnum.getNameNullable("other"));
        assertEquals("任务处理", text(AutoAuditReasonEnum.getNameNullable("audit-expire")));
        // parseByName matches the full localized name back to its constant, and unmatched text
        // gives UNKNOW, not null.
        assertSame(AutoAuditReasonEnum.EXPIRE, AutoAuditReasonEnum.parseByName(new LocaleString("因“任务时限控制”自动审批")));
        assertSame(AutoAuditReasonEnum.UNKNOW, AutoAuditReasonEnum.parseByName(new LocaleString("x")));
    }

    /**
     * Asserting non-null here makes a missing name fail clearly instead of with a
     * NullPointerException.
     */
    private static String text(LocaleString s) {
        assertNotNull(s);
        return s.toString();
    }
}
