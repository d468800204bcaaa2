/*
 * Maps element names in an exported scheme file to entity types for the XML serializer, and keeps
 * the text of any property named context as CDATA. The root ExportScheme element binds to the ORM
 * type of that class, each other recognised name binds to the entity metadata of the same name,
 * and unrecognised names give null. Its table adds wf_processdynamicconfig, wf_processdefinition,
 * wf_processconfig, wf_deployment and wf_conditionalrule to the names DeployModelBinder knows.
 * Each binder keeps its own table, so a new entity must be added to each one that needs it.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

import org.dom4j.Element;

/**
 * 方案绑定
 */
public class ExportSchemeBinder extends DcBinder {

	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		// Must match the root element name used in scheme files.
		if ("ExportScheme".equals(elementName)) {
			return OrmUtils.getDataEntityType(ExportScheme.class);
		} else if ("wf_processdynamicconfig".equals(elementName)) {
			// The element name doubles as the entity name looked up in the metadata cache, so the
			// two strings must stay identical.
			return EntityMetadataCache.getDataEntityType("wf_processdynamicconfig");
			
		} else if ("wf_processdefinition".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_processdefinition");
			
		} else if ("wf_model".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_model");
			
		} else if ("wf_processconfig".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_processconfig");
			
		} else if ("wf_processcagetory".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_processcagetory");
		} else if ("wf_deployment".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_deployment");
			
		} else if ("wf_participantmodelconfig".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_participantmodelconfig");
			
		} else if ("wf_conditionalrule".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_conditionalrule");
			
		} else if ("wf_resource".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_resource");
			
		} else if ("wf_role".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType("wf_role");
			
		} else if ("wf_billsubjectmodel".equals(elementName)) {
			
			return EntityMetadataCache.getDataEntityType("wf_billsubjectmodel");
			
		} else if ("wf_orgtype".equals(elementName)) {
			
			return EntityMetadataCache.getDataEntityType("wf_orgtype");
			
		}
		else if("bos_mobileformconfig".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("bos_mobileformconfig");
		}else if("wf_mbillsummary_cfg".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("wf_mbillsummary_cfg");
	      // 两种元素名都绑定到 wf_commonauditcommenttree
		}else if("wf_commonauditcommenttree".equals(elementName) || "wf_commonauditcomment".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("wf_commonauditcommenttree");
			
		}else if("wf_auditcommentgroup".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("wf_auditcommentgroup");
			
		}else if("wf_expressionext".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("wf_expressionext");
			
		}else if("wf_keyauditor".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("wf_keyauditor");
			
		}else if("bpm_billrelationtype".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("bpm_billrelationtype");
			
		}else if("bpm_billrelationmodel".equals(elementName)){
			return EntityMetadataCache.getDataEntityType("bpm_billrelationmodel");
			
		}else if("wf_processevent".equals(elementName)){
			  return EntityMetadataCache.getDataEntityType("wf_processevent");
		}
		// Unknown names are returned to the caller as null rather than raising an error here.
		return null;
	}

	@Override
	public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
		// Any entity's property named context is handled here. Its value must be a String or the
		// cast fails, and it is written inside CDATA so markup characters stay unescaped.
		if ("context".equals(property.getName())) {
			String value = (String) property.getValue(entity);
			Element propElemnt = serObj.addElement(property.getName());
			propElemnt.addCDATA(value);
			// Reports the property as handled so the base writer is not used for it.
			return true;
		}
		return super.writeSimpleProperty(serObj, property, entity);
	}

	@Override
	public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
		if ("context".equals(property.getName())) {
			// Reads the element's full text, CDATA content included, mirroring the write above.
			property.setValue(entity, propElement.getStringValue());
			return true;
		}
		return super.readSimpleProperty(property, propElement, entity);
	}
}
