/*
 * Checks that AbstractExtItfExecutor runs a listener plug-in call successfully at most once per
 * xid. As the state lookups show, the xid is the value followed by the caller type name.
 * CountingExecutor replaces the real plug-in call with a counter, a settable result and an
 * optional failure. It exposes both idempotent paths: one without and one with the live-run check.
 * After each call the stored IdempotentInfo state is read back: a failure is recorded as failed
 * and runs again on the next call, while a success is recorded as successed and its stored result
 * is returned without running again.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.engine.extitf.AbstractExtItfExecutor;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;

/** A notify plug-in call runs once per xid: a success is replayed, a failure is retried. */
class IdempotentExtItfRulesTest extends HostTestSupport {

    /** A plug-in executor that counts its calls. */
    static class CountingExecutor extends AbstractExtItfExecutor {
        /**
         * Counts every run of the plug-in body, failed runs included, so a test can prove that a
         * replay skipped the body.
         */
        int calls;
        Object result = "done";
        /**
         * When set, every run throws this exception instead of returning result.
         */
        RuntimeException failure;

        @Override
        protected Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
            calls++;
            if (failure != null) {
                throw failure;
            }
            return result;
        }

        Object withoutLock(String value) throws Exception {
            return idempotentExecute(ExtItfCallerType.LISTENER, value, Boolean.FALSE);
        }

        Object withLock(String value) throws Exception {
            return idempotentExecuteConcurrent(ExtItfCallerType.LISTENER, value, Boolean.FALSE);
        }
    }

    private static String state(String xid) {
        IdempotentInfo info = IdempotentHelper.findIdempotentInfoByXid(xid);
        return info == null ? null : info.getState();
    }

    @Test
    void pathWithoutLockReplaysSuccessAndRetriesFailure() throws Exception {
        CountingExecutor ex = new CountingExecutor();
        ex.failure = new IllegalStateException("boom");
        assertThrows(IllegalStateException.class, () -> ex.withoutLock("old.A"));
        // The xid is "old.A" followed by "LISTENER".
        assertEquals("failed", state("old.ALISTENER"));
        ex.failure = null;
        assertEquals("done", ex.withoutLock("old.A"));
        // Two runs: the failed one and the retry.
        assertEquals(2, ex.calls);
        assertEquals("successed", state("old.ALISTENER"));
        ex.result = "other";
        // The count stays at 2 and the first result comes back, even though result is now "other".
        assertEquals("done", ex.withoutLock("old.A"), "the stored result is handed back");
        assertEquals(2, ex.calls);
        ex.result = null;
        // A null success is stored as well: the second call returns null without running, so the
        // count goes from 2 to 3, not 4.
        assertNull(ex.withoutLock("old.B"));
        assertNull(ex.withoutLock("old.B"));
        assertEquals(3, ex.calls);
    }

    @Test
    void lockingPathReplaysSuccessRetriesFailureAndRefusesALiveRun() throws Exception {
        CountingExecutor ex = new CountingExecutor();
        ex.failure = new IllegalStateException("boom");
        assertThrows(IllegalStateException.class, () -> ex.withLock("new.A"));
        assertEquals("failed", state("new.ALISTENER"));
        ex.failure = null;
        assertEquals("done", ex.withLock("new.A"));
        assertEquals("successed", state("new.ALISTENER"));
        assertEquals("done", ex.withLock("new.A"));
        assertEquals(2, ex.calls);
        // a call still executing on this live node is not run a second time
        IdempotentHelper.initExecutingInfo("new.BLISTENER", "new.B", null, null, null, "");
        // The call is refused with an exception and the plug-in body never runs.
        assertThrows(RuntimeException.class, () -> ex.withLock("new.B"));
        assertEquals(2, ex.calls);
    }

    @Test
    void onlyNotifyCallsAreIdempotent() throws Exception {
        CountingExecutor ex = new CountingExecutor();
        // Listener caller types qualify with the end event, or for LISTENER_WITHDRAW with no
        // event; a participant call and the approverModifyBefore event do not qualify.
        assertTrue(probe(ExtItfCallerType.LISTENER, "end"));
        assertTrue(probe(ExtItfCallerType.LISTENER_WITHDRAW, null));
        assertFalse(probe(ExtItfCallerType.PARTICIPANT, "end"));
        assertFalse(probe(ExtItfCallerType.LISTENER, "approverModifyBefore"));
        // with idempotency off, execute runs the call every time
        ex.execute(ExtItfCallerType.LISTENER, "off.A");
        ex.execute(ExtItfCallerType.LISTENER, "off.A");
        assertEquals(2, ex.calls);
    }

    private static boolean probe(ExtItfCallerType type, String event) {
        // The anonymous subclass serves only to reach the protected supportIdempotent method.
        return new CountingExecutor() {
            boolean check() {
                return supportIdempotent(type, event);
            }
        }.check();
    }
}
