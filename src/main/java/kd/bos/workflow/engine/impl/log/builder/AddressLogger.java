/*
 * Records, for diagnosis, how a workflow start chose its process. A logger is stored on the
 * CommandContext under the attribute "AddressLogger" by either init and fetched by get. The
 * chained log methods then fill one AddressProcedure with the bill's main org, parent orgs,
 * candidate processes, the entered process and that process's scheme path. Each method catches any
 * Throwable and only logs it as a warning, so recording cannot abort the command. Candidates
 * should be logged before logEnteredProcess, which looks them up by process definition id, and the
 * scheme methods need the entered process set first.
 */
package kd.bos.workflow.engine.impl.log.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.SchemePathItem;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

public class AddressLogger {

    /**
     * 最大限制只记录100个流程发布
     */
    public final static int MAX_SIZE = 100;

    /**
     * The single record every log method writes into; it starts empty and is replaced by
     * setAddressProcedure or the five-argument init.
     */
    private AddressProcedure addressProcedure = new AddressProcedure();

    public final static Log kdlog = LogFactory.getLog(AddressLogger.class.getName());

    /**
     * Instances come only from init or get, or from the fallbacks inside the catch blocks.
     */
    private AddressLogger() {
    }

    /**
     * With a null commandContext, addAttribute throws, and the catch returns a logger that is not
     * registered, so later get calls will not find it.
     */
    public static AddressLogger init(CommandContext commandContext) {
        try {
            AddressLogger logger = new AddressLogger();
            commandContext.addAttribute("AddressLogger", logger);
            return logger;
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    public AddressLogger setAddressProcedure(AddressProcedure addressProcedure) {
        this.addressProcedure = addressProcedure;
        return this;
    }

    /**
     * A null context, a missing attribute or a failed cast each yield a fresh, unregistered
     * logger, so anything written through it is invisible to later get calls.
     */
    public static AddressLogger get(CommandContext commandContext) {
        try {
            if (commandContext == null) {
                return new AddressLogger();
            }
            AddressLogger addressLogger = (AddressLogger) commandContext.getAttribute("AddressLogger");
            if (addressLogger != null) {
                return addressLogger;
            }
            return new AddressLogger();
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    public AddressProcedure getAddressProcedure() {
        return addressProcedure;
    }

    /**
     * Like the one-argument init, but the procedure is seeded with the business key, operation,
     * bill and entity number before the logger is registered.
     */
    public static AddressLogger init(CommandContext commandContext, String businessKey, String operation,
        DynamicObject bill, String entityNumber) {
        try {
            AddressLogger logger = new AddressLogger();
            logger.setAddressProcedure(new AddressProcedure(businessKey, operation, bill, entityNumber));
            commandContext.addAttribute("AddressLogger", logger);
            return logger;
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    /**
     * 从已记录的备选流程中找出进入的流程
     *
     * @param processDefinitionId 流程发布id
     */
    public AddressLogger logEnteredProcess(Long processDefinitionId) {
        try {
            List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
            // A null or zero id counts as no process, and nothing is recorded.
            if (alternativeProcesses == null || alternativeProcesses.isEmpty() || processDefinitionId == null
                || processDefinitionId == 0L) {
                return this;
            }
            AlternativeProcess matched = alternativeProcesses.stream()
                .filter(item -> processDefinitionId.equals(item.getProcessDefinitionId())).findFirst()
                .orElseGet(AlternativeProcess::new);
            Long matchedId = matched.getProcessDefinitionId();
            // A real match always carries the non-zero argument id, so it passes this check. For
            // example, with candidates 5 and 7 and id 7, candidate 7 becomes the entered process;
            // with id 9 there is no match and the previous entered process is not replaced by a
            // match.
            if (matchedId != null && matchedId != 0L) {
                addressProcedure.setEnteredProcess(matched);
            }
            return this;
        } catch (Throwable e) {
            kdlog.warn(e);
            return this;
        }
    }

    /**
     * Unlike the Long overload, a miss still records something. With candidates 5 and 7 and start
     * info id 9, the entered process is built from the start info itself. A non-null argument
     * therefore always overwrites the entered process unless an exception occurs.
     */
    public AddressLogger logEnteredProcess(ProcessDefinitionStartInfo processDefinition) {
        try {
            if (processDefinition == null) {
                return this;
            }
            Long pdId = processDefinition.getId();
            List<AlternativeProcess> list = addressProcedure.getAlternativeProcesses();
            AlternativeProcess matched = null;
            if (list != null && pdId != null) {
                matched = list.stream().filter(item -> pdId.equals(item.getProcessDefinitionId())).findFirst().orElse(null);
            }
            addressProcedure.setEnteredProcess(matched != null ? matched : AlternativeProcess.build(processDefinition));
        } catch (Throwable e) {
            kdlog.warn(e);
        }

        return this;
    }

    /**
     * Same matching rule as the start-info overload, but it returns void, so it cannot be chained.
     */
    public void logEnteredProcess(ProcessDefinitionEntity processDefinition) {
        try {
            if (processDefinition == null) {
                return;
            }
            Long pdId = processDefinition.getId();
            List<AlternativeProcess> list = addressProcedure.getAlternativeProcesses();
            AlternativeProcess matched = null;
            if (list != null && pdId != null) {
                matched = list.stream().filter(item -> pdId.equals(item.getProcessDefinitionId())).findFirst().orElse(null);
            }
            addressProcedure.setEnteredProcess(matched != null ? matched : AlternativeProcess.build(processDefinition));
        } catch (Throwable e) {
            kdlog.warn(e);
        }
    }

    /**
     * 记录进入子流程的寻址信息
     */
    public AddressLogger logSubProcessAddress(ProcessDefinitionEntity childProcess, Map<String, Object> vars) {
        try {
            // The child process is recorded directly, with no candidate lookup, and replaces any
            // earlier entered process. The variables are attached as its parent-process data.
            AlternativeProcess build = AlternativeProcess.build(childProcess);
            build.setParentProcess(vars);
            addressProcedure.setEnteredProcess(build);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logEnteredProcessSchemeList(List<SchemePathItem> schemePathItemList){
        try{
            // When no entered process is set, the list lands on a throwaway object that is not
            // attached to the procedure, so it is lost. On failure, the returned logger is
            // detached from the context.
            AlternativeProcess enteredProcess = Optional.ofNullable(addressProcedure.getEnteredProcess()).orElseGet(AlternativeProcess::new);
            enteredProcess.setSchemePathItemList(schemePathItemList);
            return this;
        }catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    public AddressLogger logEnteredProcessTargetScheme(SchemePathItem schemeItem){
        try{
            // Same rule as the scheme list: without an entered process, the target scheme is
            // written to an object that is then discarded.
            AlternativeProcess enteredProcess = Optional.ofNullable(addressProcedure.getEnteredProcess()).orElseGet(AlternativeProcess::new);
            enteredProcess.setTargetScheme(schemeItem);
            return this;
        }catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    public AddressLogger logAddressByOrgStatus(boolean isAddressByOrg) {
        try {
            addressProcedure.setAddressByOrgStatus(isAddressByOrg);

        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logBillMainOrgId(Long orgId) {
        try {
            addressProcedure.setOrgId(orgId);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logParentOrgIds(List<Long> orgIds) {
        try {
            // The list is copied, so later changes by the caller do not alter the record. A null
            // list throws inside the copy, and the record keeps its previous value.
            addressProcedure.setParentOrgIds(new ArrayList<>(orgIds));
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    /**
     * 记录备选流程
     *
     * @param processDefinition 流程发布信息
     * @param result            匹配结果
     * @param bvs               相关业务变量
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinition, Boolean result,
        BusinessModelVariableScope bvs) {
        try {
            // Delegates with a null orgId, so only the condition result and variables are filled
            // in.
            return logAlternativeProcesses(processDefinition, null, result, bvs);
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    /**
     * 记录备选流程
     *
     * @param processDefinition 流程发布信息
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinition) {
        try {
            // The start condition is recorded as false and no variables are attached.
            return logAlternativeProcesses(processDefinition, false, null);
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    /**
     * 记录备选流程
     *
     * @param processDefinition 流程发布信息
     * @param orgId             根据组织寻址到的组织id
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinition, Long orgId) {
        try {
            // Records only the org the candidate was addressed by, leaving the condition result
            // and variables null.
            return logAlternativeProcesses(processDefinition, orgId, null, null);
        } catch (Throwable e) {
            kdlog.warn(e);
            return new AddressLogger();
        }
    }

    /**
     * 记录备选流程
     *
     * @param processDefinition 流程发布信息
     * @param orgId             根据组织寻址到的组织id
     * @param result            匹配结果
     * @param bvs               相关业务变量
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinition, Long orgId, Boolean result,
        BusinessModelVariableScope bvs) {
        try {
            // The list is created lazily and stored back on the procedure, so later calls and
            // logEnteredProcess see the same list.
            List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
            if (alternativeProcesses == null) {
                alternativeProcesses = new ArrayList<>(0);
                addressProcedure.setAlternativeProcesses(alternativeProcesses);
            }
            // With 100 entries already present, the 101st call returns without adding, so the list
            // never exceeds MAX_SIZE.
            if (alternativeProcesses.size() >= MAX_SIZE) {
                return this;
            }
            AlternativeProcess item = AlternativeProcess.build(processDefinition);
            item.setOrgId(orgId);
            item.setStartConditionStatus(result);
            item.setParsedCondition(bvs);
            alternativeProcesses.add(item);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    /**
     * Scheme-based variant: it stores the scheme address key as the process key and leaves the
     * condition result and variables unset.
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinition, Long orgId,
                                                 String schemeAddressKey) {
        try {
            List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
            if (alternativeProcesses == null) {
                alternativeProcesses = new ArrayList<>(0);
                addressProcedure.setAlternativeProcesses(alternativeProcesses);
            }
            // Shares the MAX_SIZE cap and the same list with the other candidate method, so
            // entries from both count toward the limit.
            if (alternativeProcesses.size() >= MAX_SIZE) {
                return this;
            }
            AlternativeProcess item = AlternativeProcess.build(processDefinition);
            item.setProcessKey(schemeAddressKey);
            item.setOrgId(orgId);
            alternativeProcesses.add(item);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logFindTheOnlyProcessStatus(boolean findTheOnlyProcessStatus) {
        try {
            addressProcedure.setFindTheOnlyProcessStatus(findTheOnlyProcessStatus);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logFilteredProcessCount(int size) {
        try {
            // Stores the count as given; it is not derived from the candidate list held here.
            addressProcedure.setFilteredProcessCount(size);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
        return this;
    }

    /**
     * Returns void, so it ends a chain; the flag is only set here, and the record stays writable
     * afterwards.
     */
    public void unwanted() {
        try {
            //标识,不需要输出
            addressProcedure.setUnwanted(true);
        } catch (Throwable e) {
            kdlog.warn(e);
        }
    }
}
