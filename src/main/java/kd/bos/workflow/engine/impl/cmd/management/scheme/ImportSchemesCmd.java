/*
 * Imports a batch of process schemes from their serialized content. For each parameter, execute
 * deserializes the content with one shared DcxmlSerializer and hands the result to
 * ImportSchemeCmd. It stores the returned process definition id on the parameter and collects
 * validation errors only for cover imports. Each imported entry may fire an after-import event,
 * and it registers a close listener that runs the lifecycle import listeners once the command
 * context closes. A single operation log with the import count is written at the end.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

public class ImportSchemesCmd
  implements Command<List<ValidationError>>
{
  private Log log = LogFactory.getLog(getClass());
  private List<ImportSchemeParameter> parameters;
  private String appId;
  /**
   * Passed through to each ImportSchemeCmd; it stays false when either of the first two
   * constructors is used.
   */
  private boolean isByMigration;
  
  public ImportSchemesCmd(List<ImportSchemeParameter> parameters)
  {
    this.parameters = parameters;
  }
  
  public ImportSchemesCmd(List<ImportSchemeParameter> parameters, String appId)
  {
    this.parameters = parameters;
    this.appId = appId;
  }
  
  public ImportSchemesCmd(List<ImportSchemeParameter> parameters, String appId, boolean isByMigration)
  {
    this.parameters = parameters;
    this.appId = appId;
    this.isByMigration = isByMigration;
  }
  
  public List<ValidationError> execute(CommandContext commandContext)
  {
    // A null or empty batch is rejected before any work, so no operation log is written for it.
    if ((this.parameters == null) || 
      (this.parameters.isEmpty())) {
      throw new WFIllegalArgumentException(ResManager.loadKDString("导入方案所需参数“parameters”为空。", "ImportSchemesCmd_1", "bos-wf-engine", new Object[0]));
    }
    StringBuilder sb = new StringBuilder();
    ExportScheme exportScheme = null;
    DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
    // The serializer is configured once and reused for every parameter in the loop.
    serializer.setColloctionIgnorePKValue(true);
    
    int count = 0;
    List<ValidationError> processValidateResults = new ArrayList();
    for (ImportSchemeParameter parameter : this.parameters)
    {
      // DONOTHING entries are only logged; they add nothing to the count and fire no event or
      // listener.
      if (ImportType.DONOTHING == parameter.getImportType())
      {
        this.log.debug(String.format("%s 方案文件不导入", new Object[] { parameter.getFilename() }));
      }
      else
      {
        boolean isCover = ImportType.COVER == parameter.getImportType();
        exportScheme = (ExportScheme)serializer.deserializeFromString(parameter.getSchemeContent(), null);
        
        Map<String, Object> validateInformation = new ImportSchemeCmd(exportScheme, parameter, this.isByMigration).execute(commandContext);
        
        // This stays null when ImportSchemeCmd returns a null or empty map, and that null is then
        // passed to the event and to the close listener.
        Long processDefinitionId = null;
        if ((validateInformation != null) && (!validateInformation.isEmpty()))
        {
          processDefinitionId = (Long)validateInformation.get("procDefId");
          parameter.setProcessDefinitionId(processDefinitionId);
          // Validation results arrive as a JSON string under "validateResults" and are parsed into
          // ValidationError objects only for COVER imports; other import types return an empty
          // list.
          if (isCover)
          {
            Object validateObject = validateInformation.get("validateResults");
            if (validateObject != null)
            {
              List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(
                validateObject.toString(), ValidationError.class);
              processValidateResults.addAll(validateResults);
            }
          }
        }
        sb.append(parameter.getName()).append('[').append(parameter.getNumber()).append("] ");
        // The count covers every entry that was not DONOTHING. For example, three parameters with
        // one DONOTHING log a count of 2.
        count++;
        if ((commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()))
        {
          Map<String, Object> params = new HashMap();
          params.put("processDefinitionId", processDefinitionId);
          new EventTriggerCmd("wf.AfterImportSchemeEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
        }
        // An effectively final copy is needed because the anonymous listener below captures it.
        final Long procDefId = processDefinitionId;
        // The listener runs when the command context closes, not during the loop. Its exceptions
        // are caught and logged, so a failing lifecycle listener does not propagate out of closed.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener")
        {
          public void closed(CommandContext commandContext)
          {
            try
            {
              NodeLifecycleUtil.executeLifecycleImportSchemesListener(procDefId);
            }
            catch (Exception e)
            {
              ImportSchemesCmd.this.log.error(WfUtils.getExceptionStacktrace(e));
            }
          }
        });
      }
    }
    // appId is null when the single-argument constructor was used.
    WfUtils.addOpLogByAppId(this.appId, "wf_processdefinition", "barimport", new MultiLangEnumBridge("导入流程及方案", "ImportSchemesCmd_2", "bos-wf-engine"), new MultiLangEnumBridge("共导入%s个流程(及方案)。", "ImportSchemesCmd_3", "bos-wf-engine"), new Object[] { Integer.valueOf(count) });
    
    return processValidateResults;
  }
}
