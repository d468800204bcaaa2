/*
 * Rewrites a stored process template from a model JSON string. The template is loaded by id, and
 * the JSON's "properties" object supplies its name, description, business id, org unit and entry
 * bill. The business app is looked up from the entry bill number, so that lookup must follow
 * setEntityNumber. The full JSON is saved into the template's resource, both records are updated,
 * and translatable words are then extracted.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

/**
 * Command that returns nothing. It needs an existing template whose resource id points to a stored
 * resource.
 */
public class UpdateProcTemplateCmd implements Command<Void> {
	
	private Long templateId;
	private String modelJson;
	
	public UpdateProcTemplateCmd(Long templateId, String modelJson) {
		this.templateId = templateId;
		this.modelJson = modelJson;
	}
	
	@Override
    public Void execute(CommandContext commandContext) {
        // 获取资源配置
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        // 获取流程模版配置
        ProcTemplateEntityManager procTplManager = commandContext.getProcTemplateEntityManager();
        // 获取模版信息.
        ProcTemplateEntity template = procTplManager.findById(templateId);
        
        // The whole model JSON is parsed here, but only its "properties" object is read.
        JSONObject data = JSON.parseObject(modelJson);
        
        // 更新基本信息到模版中.
		JSONObject properties = data.getJSONObject("properties");
		// The name is replaced on every call, even when "name" is absent.
		template.setName(new LocaleString(properties.getString("name")));
		
		String description = properties.getString("documentation");
		// An absent "documentation" keeps the old description instead of clearing it.
		if (description != null) {
			template.setDescription(new LocaleString(description));
		}
		template.setIdentification(properties.getString("businessId"));
		template.setOrgId(properties.getLong("orgUnitId"));
		// 入口单据.
		template.setEntityNumber(properties.getString("entraBill"));
        // 所属业务应用标识.
		template.setBizApp(BizAppServiceHelp.getAppIdByFormNum(template.getEntityNumber()));
        
        // 获取数据（其实就是模型的json数据）
		Long resourceId = template.getResourceId();
        ResourceEntity resource = resourceManager.findById(resourceId);
        // The raw string is stored as given, so the resource keeps every part of the model, not
        // just the properties copied above.
        resource.setData(modelJson);
        
        resourceManager.update(resource);
        procTplManager.update(template);
        
        // 更新流程的时候抽取可翻译文字
		String name = String.valueOf(template.getName());
		// This runs after both updates, so it sees the new name; it passes the resource id, the
		// name text, the template id, an empty string and the template number.
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(), "", template.getNumber());
        
        return null;
    }


}
