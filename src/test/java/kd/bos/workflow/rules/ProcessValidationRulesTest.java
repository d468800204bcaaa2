/*
 * Builds variants of MODEL by text replacement, parses each and runs the validator registered for
 * "process" on the main process. The tests then look for given messages among the returned error
 * texts. Each check looks for one message only, so a model may still have other errors.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.validation.ExecMainProcessValidator;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;

/** The process-level checks a model must pass before it is deployed. */
class ProcessValidationRulesTest extends HostTestSupport {

    /**
     * Uses MODEL from the model test as the base.
     */
    private static List<String> validate(String businessId, String extraShapes, boolean withEnd) {
        return validate(ProcessModelRulesTest.MODEL, businessId, extraShapes, withEnd);
    }

    /**
     * Adds number, entraBill and businessId next to process_id. extraShapes goes at the front of
     * childShapes, so each piece needs the trailing comma that shape and flow give.
     */
    private static List<String> validate(String base, String businessId, String extraShapes, boolean withEnd) {
        String json = base
                .replace("\"process_id\":\"p1\"", "\"process_id\":\"p1\",\"number\":\"p1\",\"entraBill\":\"demo_bill\",\"businessId\":\"" + businessId + "\"")
                .replace("\"childShapes\":[", "\"childShapes\":[" + extraShapes);
        if (!withEnd) {
            // Turning the only EndNoneEvent stencil into AutoTask leaves the model without an end
            // node.
            json = json.replace("\"EndNoneEvent\"", "\"AutoTask\"");
        }
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(json);
        HashMap<String, Object> keyMap = new HashMap<>();
        keyMap.put("bpmnModel", model);
        // The validator is fetched by type and cast, so a registration of another class under
        // "process" fails here.
        ExecMainProcessValidator validator = (ExecMainProcessValidator) ValidatorRegistCenter.getValidatorByType("process");
        List<ValidationData> datas = new ArrayList<>();
        // The validator reads the model from keyMap under bpmnModel; datas starts empty.
        List<ValidationError> errors = validator.validate(model.getMainProcess(), datas, keyMap);
        return errors.stream().map(ValidationError::getInfo).collect(Collectors.toList());
    }

    @Test
    void exactlyOneStartAndOneEnd() {
        List<String> ok = validate("Proc1", "", true);
        // These checks only show that the unchanged model does not raise the two messages for
        // exactly one start and exactly one end node.
        assertFalse(ok.contains("流程必须有且仅有一个开始节点"), ok.toString());
        assertFalse(ok.contains("流程必须有且仅有一个结束节点"), ok.toString());
        // A second start, s2, together with no end node must raise both messages.
        List<String> bad = validate("Proc1", ProcessModelRulesTest.shape("s2", "StartSignalEvent", ""), false);
        assertTrue(bad.contains("流程必须有且仅有一个开始节点"), bad.toString());
        assertTrue(bad.contains("流程必须有且仅有一个结束节点"), bad.toString());
    }

    @Test
    void aBoundaryBranchMustNotEnterTheMainProcessAtAJoin() {
        // the boundary branch x1 -> x2: x1 flows into the join a2, the later x2 to the end
        String boundary = ProcessModelRulesTest.shape("b1", "BoundaryCancelEvent", ",\"attachedToRefId\":\"a1\"", "fb1")
                + ProcessModelRulesTest.shape("x1", "AutoTask", "", "fx1", "fx2") + ProcessModelRulesTest.shape("x2", "AutoTask", "", "fx3")
                + ProcessModelRulesTest.flow("fb1", "x1") + ProcessModelRulesTest.flow("fx1", "a2")
                + ProcessModelRulesTest.flow("fx2", "x2") + ProcessModelRulesTest.flow("fx3", "e");
        // Marks a2 as a join node and sets the process type to AuditFlow; the boundary branch fb1
        // then enters a2 from x1.
        String withJoin = ProcessModelRulesTest.MODEL.replace("\"name\":\"a2\"", "\"name\":\"a2\",\"join\":true")
                .replace("\"name\":\"P\"", "\"name\":\"P\",\"processType\":\"AuditFlow\"");
        List<String> infos = validate(withJoin, "Proc1", boundary, true);
        assertTrue(infos.contains("边界事件不能从汇聚节点进入主流程"), infos.toString());
    }

    @Test
    void businessIdMustBeAPlainIdentifierWithoutKeywords() {
        String keyword = "“流程标识”不能包含“Task”、“Activity”、“SubProcess”、“Node”、“Element”、“Gateway”、“Flow”等流程关键字。";
        // The business id myTask contains the keyword Task, so the keyword message is expected,
        // while Proc1 is not flagged.
        assertTrue(validate("myTask", "", true).contains(keyword));
        assertFalse(validate("Proc1", "", true).contains(keyword));
        // 1x, made only of a digit and a letter, still gets the format message, so the check
        // covers more than the set of allowed characters.
        assertTrue(validate("1x", "", true).stream().anyMatch(i -> i.contains("流程标识请使用字母、数字、下划线的组合方式")));
    }
}
