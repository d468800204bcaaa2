/*
 * Rewrites the XML content of each import file so that references to base data carry the ids and
 * numbers they will have in the target database, then hands the files to a subclass to import.
 * execute runs the passes in a fixed order: ID replacement from idInconsistentBaseData, number
 * replacement from numberInconsistentBaseData, then audit-comment and event numbers in the main
 * resource's model JSON, the handleScheme hook and finally importData. Every pass parses each
 * ImportFileInfo's content with dom4j, edits the tree or its serialized sections, and stores
 * document.asXML() back, so the shared fileInfos list carries each pass's output into the next.
 * Ids are swapped as whole words in text, while numbers are written into the "number" fields of
 * JSON entries found by the old id. importProcBaseDatas lets subclasses insert referenced records
 * whose id and number are both absent from the database.
 */
package kd.bos.workflow.engine.impexp.cmd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManagerImpl;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * <pre>
 * 抽象的导入迁移数据命令
 * </pre>
 */
public abstract class AbstractImportMigratedDataCmd<T> implements Command<Void>{
	
	/*存放所有文件的部署信息 */
    protected List<ImportFileInfo> fileInfos;
    /*用于存放文件中已存在的流程基础资料信息,ID不一致*/
    protected IDInconsistentBaseData idInconsistentBaseData;
    /*用于存放文件中已存在的流程基础资料信息,编码不一致*/
    protected NumberInconsistentBaseData numberInconsistentBaseData;
    /*存放已存在流程的编码*/
    protected Set<String> existingProcNumbers;
	/*日志*/
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * 构造函数，构造参数
	 * @param fileInfos		文件信息
	 * @param idInconsistentBaseData	ID不一致的基础资料，如存在同样的编码 
	 * @param numberInconsistentBaseData编码不一致的基础资料，如存在同样的ID
	 * @param existingProcNumbers	已存在的流程编码
	 */
	protected AbstractImportMigratedDataCmd(List<ImportFileInfo> fileInfos,
			IDInconsistentBaseData idInconsistentBaseData,
			NumberInconsistentBaseData numberInconsistentBaseData,
			Set<String> existingProcNumbers) {
		super();
		// The list and its ImportFileInfo objects are kept as passed, not copied; every pass below
		// replaces their content in place, so the caller's objects end up holding the rewritten
		// XML.
		this.fileInfos = fileInfos;
		this.idInconsistentBaseData = idInconsistentBaseData;
		// isProcExist calls contains on this set without a null check, so a subclass that calls it
		// needs a non-null set here.
		this.existingProcNumbers = existingProcNumbers;
		this.numberInconsistentBaseData = numberInconsistentBaseData;
	}

	/**
	 * Each step reparses the content the previous step stored, so rewrites accumulate and
	 * importData sees the result of all of them; a failing ID, number or model pass throws
	 * IllegalStateException and the steps after it do not run.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		// 判空
		if (fileInfos == null || fileInfos.isEmpty()) {
			// With no files nothing runs at all: neither the rewrite passes nor handleScheme nor
			// importData.
			return null;
		}
		// 处理id不一致的基础资料
		replaceReferedBaseDataIds();
		// 处理编码不一致的基础资料
		replaceReferedBaseDataNumbers();
		// 处理流程节点上涉及编码的配置，如审批意见、事件等
		replaceProcBaseDataNumberOnModel();
		// 交由子类处理scheme
		handleScheme();
		// 导入数据
		importData(commandContext);
		return null;
	}

	/**
	 * 获取主资源的id，没有时返回0
	 * @param rootElement	根节点
	 * @return
	 */
	protected abstract long getMainResourceId(Element rootElement);

	/**
	 * 判断流程编码是否已存在
	 * @param procNumber	流程编码
	 * @return
	 */
	protected boolean isProcExist(String procNumber) {
		// Plain membership test against the numbers given at construction; nothing is queried
		// here.
		return existingProcNumbers.contains(procNumber);
	}
	
	/**
	 * Writes new numbers into the main resource's BPMN JSON for two places that refer to base data
	 * by id: each node's auditComments entries, matched on basedataid, and the node's event
	 * string, matched on eventId. Only number-inconsistent records feed the map, so no id is
	 * changed here.
	 */
	private void replaceProcBaseDataNumberOnModel() {
		List<BaseDataInfo> baseDatas = null;
		//获取基础资料
		if (numberInconsistentBaseData != null) {
			// The two category types are left out here; category references are changed only by
			// replaceProcessCategory during the ID pass.
			baseDatas = numberInconsistentBaseData.getBaseDatasRemoveSpecialType(Arrays.asList("wf_processcagetory","wf_proctemplatecategory"));
		}
		// Without number-inconsistent data there is nothing to map and the files are not reparsed.
		if (baseDatas == null) {
			return;
		}
		// Keys are the id's string form so they compare equal to strings read from JSON: an id of
		// 1001L is stored under "1001" and matched by a basedataid of "1001". A later record with
		// the same id string overwrites an earlier one.
		Map<Object,String> idNewNumberMap = new HashMap<>();
		for (BaseDataInfo baseData : baseDatas) {
			if (baseData == null) {
				continue;
			}
			if (baseData.getId() != null) {
				idNewNumberMap.put(baseData.getId().toString(), baseData.getNewNumber());
			}
		}
		// Any failure stops the loop and the import: it is logged and rethrown.
		try {
			for (ImportFileInfo fileInfo : fileInfos) {
				String content = fileInfo.getContent();
				Document document = parseXml(content);
				Element rootElement = document.getRootElement();
				//获取主实体id
				long mainResourceId = getMainResourceId(rootElement);
				// A root without a main resource is skipped, and later files are still processed by
				// this pass.
				if (mainResourceId == 0L) {
					continue;
				}
				//获取资源
				Element resourcesElement = rootElement.element("Resources");
				// Only the resource whose id text parses to mainResourceId is edited;
				// Long.parseLong throws on non-numeric id text, and the catch below turns that
				// into IllegalStateException.
				List<Element> resources = resourcesElement.elements("wf_resource");
				for (Element resource : resources) {
					//获取资源id
					Element resourceId = resource.element("id");
					//只处理主资源
					if (resourceId != null && mainResourceId == Long.parseLong(resourceId.getText())) {
						Element dataElement = resource.element("data");
						
						if (dataElement == null) {
							continue;
						}
						String text = dataElement.getText();
						
						if (WfUtils.isEmpty(text)) {
							continue;
						}
						JSONObject root = null;
						try {
							// A parse failure is only logged; root stays null and the resource is
							// skipped rather than failing the import.
							root = JSONObject.parseObject(text);
						} catch (Exception e) {
							log.error("json序列化异常",e);
						}
						if (root == null) {
							continue;
						}
						JSONArray childShapes = root.getJSONArray("childShapes");
						if (childShapes != null && childShapes.size() != 0) {
							for (Object childShape : childShapes) {
								if (childShape instanceof JSONObject) {
									JSONObject childJson = (JSONObject) childShape;
									JSONObject properties = childJson.getJSONObject("properties");
									if (properties == null) {
										continue;
									}
									
									JSONObject auditCommentModel = properties.getJSONObject("auditCommentModel");
									if (auditCommentModel != null) {
										JSONArray auditComments = auditCommentModel.getJSONArray("auditComments");
										if (auditComments != null && auditComments.size() > 0) {
											for (Object auditComment : auditComments) {
												if (auditComment instanceof JSONObject) {
													JSONObject auitCommentJson = (JSONObject)auditComment;
													// Entries without basedataid, or whose id has no new
													// number in the map, keep their stored number.
													String id = auitCommentJson.getString("basedataid");
													if (StringUtils.isEmpty(id)) {
														continue;
													}
													String newNumber = idNewNumberMap.get(id);
													if (StringUtils.isNotEmpty(newNumber)) {
														auitCommentJson.put("number", newNumber);
													}
												}
											}
										}
									}
									Object event = properties.get("event");
									Object eventId = properties.get("eventId");
									// event is overwritten only when eventId is held as a Long and
									// event as a String; with other types both stay unchanged. The
									// lookup uses the Long's decimal text, so eventId
									// 1234567890123 reads the key "1234567890123".
									if (eventId instanceof Long && (event instanceof String)) {
										String newEventNumber = idNewNumberMap.get(eventId.toString());
										if (StringUtils.isNotEmpty(newEventNumber)) {
											properties.put("event", newEventNumber);
										}
									}
								}
							}
						}
						// The JSON is written back even if no value changed, and the whole
						// document is serialized into the file each time the main resource is
						// found, so the file content reflects every edit made so far.
						dataElement.setText(root.toJSONString());
						fileInfo.setContent(document.asXML());
					}
				}
			}
		}catch (Exception e) {
			log.error("替换模型资源上的流程基础资料的编码异常",e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Applies the number-inconsistent mappings to three parts of each file in turn: bill subject
	 * condition rules for process base data, the main resource's BPMN JSON for base data, and
	 * processStartUp condition rules for base data. Each of the three steps accepts a null list
	 * and then does nothing.
	 */
	private void replaceReferedBaseDataNumbers() {
		List<BaseDataInfo> baseDatas = null;
		List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas = null;
		//获取基础资料和流程基础资料
		if (numberInconsistentBaseData != null) {
			baseDatas = numberInconsistentBaseData.getBaseDatasRemoveSpecialType(Arrays.asList("wf_processcagetory","wf_proctemplatecategory"));
			procBaseDataRefedDatas = numberInconsistentBaseData
					.getProcBaseDataRefedDatas();
		}
		// The files are left unparsed only when both lists are null; an empty list still causes
		// every file to be parsed and reserialized.
		if (baseDatas == null && procBaseDataRefedDatas == null) {
			return;
		}
		try {
			for (ImportFileInfo fileInfo : fileInfos) {
				String content = fileInfo.getContent();
				Document document = parseXml(content);
				Element rootElement = document.getRootElement();
				//替换流程基础资料编码
				replaceProcBaseDataRefedDataNumbers(rootElement, procBaseDataRefedDatas);
				//替换基础资料编码
				replaceBaseDataNumbers(rootElement, baseDatas);
				//替换条件规则上的基础资料编码
				replaceStartConditionBaseDataNumbers(rootElement, baseDatas);
				// Stored after all three steps, so a file whose rewrite throws keeps its previous
				// content while files before it are already updated.
				fileInfo.setContent(document.asXML());
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 执行导入，导入引用到的pojo类，每个子类具体实现
	 * @param commandContext
	 */
	protected abstract void importData(CommandContext commandContext);
	
	/**
	 * 替换流程基础资料的新编码
	 * @param rootElement	根节点
	 * @param procBaseDataRefedDatas	流程基础资料
	 */
	protected void replaceProcBaseDataRefedDataNumbers(Element rootElement, List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas) {
		// Rewrites the number of process base data referenced in bill subject condition rules, in
		// the desktop and mobile texts and in each locale's copies under multilanguagetext. The
		// map is keyed by id string like the base data maps; records without an id add nothing.
		if (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty()) {
			return;
		}
		
		Map<Object, String> idNewNumberMap = new HashMap<>();
		for (ProcBaseDataRefedDataInfo procBaseDataRefedData : procBaseDataRefedDatas) {
			if (procBaseDataRefedData.getId() != null) {
				idNewNumberMap.put(procBaseDataRefedData.getId().toString(), procBaseDataRefedData.getNewNumber());
			}
		}
		
		//获取单据主题的根节点
		Element billSubjectRoot = rootElement.element("BillSubject");
		if (billSubjectRoot == null) {
			return;
		}
		List<Element> billSubjectModels = billSubjectRoot.elements("wf_billsubjectmodel");
		if (billSubjectModels == null || billSubjectModels.size() == 0) {
			return;
		}
		for (Element billSubjectModel : billSubjectModels) {
			//处理单据主题上条件规则上的流程基础资料
			Element billSubject = billSubjectModel.element("billsubject");
			// A missing billsubject or billsubjectmob element comes through as null and
			// handleBillSubjectConditionRule returns at once.
			handleBillSubjectConditionRule(billSubject, idNewNumberMap);
			Element billSubjectMob = billSubjectModel.element("billsubjectmob");
			handleBillSubjectConditionRule(billSubjectMob, idNewNumberMap);
			//处理多语言中的条件规则
			//获取多语言的根节点
			Element multilanguagetext = billSubjectModel.element("multilanguagetext");
			if (multilanguagetext == null) {
				continue;
			}
			List<Element> locales = multilanguagetext.elements("locale");
			if (locales == null || locales.size() == 0) {
				continue;
			}
			for (Element locale : locales) {
				Element multilangBillsubject = locale.element("billsubject");
				handleBillSubjectConditionRule(multilangBillsubject, idNewNumberMap);
				Element multilangBillsubjectmob = locale.element("billsubjectmob");
				handleBillSubjectConditionRule(multilangBillsubjectmob, idNewNumberMap);
			}
		}
	}

	/**
	 * 对单据主题条件规则上的流程基础资料做编码替换
	 * @param element
	 * @param idNewNumberMap
	 */
	private void handleBillSubjectConditionRule(Element element, Map<Object, String> idNewNumberMap) {
		
		// Each array element's rule object has its base data numbers replaced through
		// handleResourceConditionRule and is then put back as JSON text, so after this call the
		// element's rule holds a string, not a nested object.
		if (element == null) {
			return;
		}
		String text = element.getText();
		if (StringUtils.isEmpty(text)) {
			return;
		}
		// The text must be a JSON array; parseArray throws on other text, and from
		// replaceReferedBaseDataNumbers that surfaces as IllegalStateException.
		JSONArray jsonArray = JSONArray.parseArray(text);
		if (jsonArray == null || jsonArray.size() == 0) {
			return;
		}
		for (Object obj : jsonArray) {
			if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				//获取条件规则
				JSONObject rule = jsonObject.getJSONObject("rule");
				if (rule != null) {
					handleResourceConditionRule(rule, idNewNumberMap);
					//将rule转成字符串
					jsonObject.put("rule", rule.toJSONString());
				}
			}
		}
		//将整个jsonarray转成字符串，并设置回element中
		text = jsonArray.toJSONString();
		// The element is rewritten even when no rule matched, so its text is always the fastjson
		// serialization of the parsed array.
		element.setText(text);
	}

	/**
	 * 替换基础资料编码
	 * @param rootElement
	 * @param baseDatas
	 */
	private void replaceBaseDataNumbers(Element rootElement,
			List<BaseDataInfo> baseDatas) {
		// Edits only the resource under Resources whose id equals getMainResourceId; when that
		// returns 0 the file's resources are left alone.
		if (baseDatas == null || baseDatas.isEmpty()) {
			return;
		}
		long mainResourceId = getMainResourceId(rootElement);
		if (mainResourceId == 0L) {
			return;
		}
		Element resourcesElement = rootElement.element("Resources");
		List<Element> resources = resourcesElement.elements("wf_resource");
		for (Element resource : resources) {
			Element resourceId = resource.element("id");
			if (resourceId != null && mainResourceId == Long.parseLong(resourceId.getText())) {
				Element dataElement = resource
						.element("data");
				if (dataElement == null) {
					continue;
				}
				String text = dataElement.getText();
				if (WfUtils.isEmpty(text)) {
					continue;
				}
				
				// The id-to-new-number map is rebuilt for each matching resource from the same
				// baseDatas list, keyed by id string.
				Map<Object,String> idNewNumberMap = new HashMap<>();
				for (BaseDataInfo baseData : baseDatas) {
					if (baseData.getId() != null) {
						idNewNumberMap.put(baseData.getId().toString(), baseData.getNewNumber());
					}
				}
				
				// replaceBaseDataNumberForBpmnJson returns the input unchanged when parsing fails,
				// so a bad resource keeps its data rather than stopping the import.
				dataElement.setText(replaceBaseDataNumberForBpmnJson(text,idNewNumberMap));
			}
		}
	}

	/**
	 * 替换bpmn json中包含的基础资料编码
	 * @param text
	 * @param idNewNumberMap
	 * @return
	 */
	protected String replaceBaseDataNumberForBpmnJson(String text, Map<Object,String> idNewNumberMap) {
		// Visits every place in a node's properties where a condition rule is stored:
		// conditionalRule, gateway subject rules, participant condrule, skipCondition, batch
		// approve and reject and auto-audit conditions, audit point rule and bizrule, outgoing and
		// incoming message rules, timer condition, circulate participant condrule and the
		// bill-close conditions, plus the root's startupcondrule. handleResourceConditionRule
		// edits each of them in place inside root.
		JSONObject root = null;
		try {
			root = JSONObject.parseObject(text);
			// parseObject yields null for input such as the literal null; the text is then
			// returned as given.
			if (root == null) {
				return text;
			}
			//获取节点
			JSONArray childShapes = root.getJSONArray("childShapes");
			if (childShapes != null && childShapes.size() != 0) {
				for (Object childShape : childShapes) {
					if (childShape instanceof JSONObject) {
						JSONObject childJson = (JSONObject) childShape;
						JSONObject properties = childJson.getJSONObject("properties");
						if (properties == null) {
							continue;
						}
						
						//处理条件规则中的流程基础资料
						JSONObject conditionalRule = properties.getJSONObject("conditionalRule");
						if (conditionalRule != null) {
							handleResourceConditionRule(conditionalRule, idNewNumberMap);
						}
						//替换互斥网关条件规则中的流程基础资料
						JSONArray subjects = properties.getJSONArray("subject");
						if (subjects != null && subjects.size() != 0) {
							for (Object subject : subjects) {
								if (subject instanceof JSONObject) {
									JSONObject rule = ((JSONObject) subject).getJSONObject("rule");
									if (rule != null) {
										handleResourceConditionRule(rule, idNewNumberMap);
									}
								}
							}
						}
						
						//审批人
						JSONObject participant = properties.getJSONObject("participant");
						if (participant != null) {
							JSONArray participants = participant.getJSONArray("participant");
							if (participants != null && participants.size() != 0) {
								for (Object participantObj : participants) {
									if (participantObj instanceof JSONObject) {
										//获取条件规则
										JSONObject condrule = ((JSONObject) participantObj).getJSONObject("condrule");
										if (condrule != null) {
											handleResourceConditionRule(condrule, idNewNumberMap);
										}
									}
								}
							}
						}
						
						//跳过节点
						JSONObject skipCondition = properties.getJSONObject("skipCondition");
						if (skipCondition != null) {
							handleResourceConditionRule(skipCondition, idNewNumberMap);
						}
						
						//审批按钮
						//处理批量审核按钮
						JSONObject batchApprove = properties.getJSONObject("batchApprove");
						if (batchApprove != null) {
							JSONObject batchApproveCond = batchApprove.getJSONObject("batchApproveCond");
							if (batchApproveCond != null) {
								handleResourceConditionRule(batchApproveCond, idNewNumberMap);
							}
						}
						
						//处理批量驳回按钮
						JSONObject batchReject = properties.getJSONObject("batchReject");
						if (batchReject != null) {
							JSONObject batchRejectCond = batchReject.getJSONObject("batchRejectCond");
							if (batchRejectCond != null) {
								handleResourceConditionRule(batchRejectCond, idNewNumberMap);
							}
						}
						//处理自动审核按钮
						JSONObject autoAudit = properties.getJSONObject("autoAudit");
						if (autoAudit != null) {
							JSONObject autoAuditCondition = autoAudit.getJSONObject("autoAuditCondition");
							if (autoAuditCondition != null) {
								handleResourceConditionRule(autoAuditCondition, idNewNumberMap);
							}
						}
						
						//审核点
						JSONObject auditPointModel = properties.getJSONObject("auditPointModel");
						if (auditPointModel != null) {
							JSONArray auditPoints = auditPointModel.getJSONArray("auditPoints");
							if (auditPoints != null && auditPoints.size() != 0) {
								for (Object auditPoint : auditPoints) {
									if (auditPoint instanceof JSONObject) {
										//普通审核点
										JSONObject rule = ((JSONObject) auditPoint).getJSONObject("rule");
										if (rule != null) {
											handleResourceConditionRule(rule, idNewNumberMap);
										}
										//条件审核点
										JSONObject bizrule = ((JSONObject) auditPoint).getJSONObject("bizrule");
										if (bizrule != null) {
											handleResourceConditionRule(bizrule, idNewNumberMap);
										}
									}
								}
							}
						}
						//消息发送与接收
						JSONArray outMsgs = properties.getJSONArray("outMsg");
						if (outMsgs != null && outMsgs.size() != 0) {
							for (Object outMsg : outMsgs) {
								if (outMsg instanceof JSONObject) {
									JSONObject rule = ((JSONObject) outMsg).getJSONObject("rule");
									if (rule != null) {
										handleResourceConditionRule(rule, idNewNumberMap);
									}
								}
							}
						}
						JSONArray inMsgs = properties.getJSONArray("inMsg");
						if (inMsgs != null && inMsgs.size() != 0) {
							for (Object inMsg : inMsgs) {
								if (inMsg instanceof JSONObject) {
									JSONObject rule = ((JSONObject) inMsg).getJSONObject("rule");
									if (rule != null) {
										handleResourceConditionRule(rule, idNewNumberMap);
									}
								}
							}
						}
						
						//定时器
						JSONObject timingModel = properties.getJSONObject("timingModel");
						if (timingModel != null) {
							JSONObject condition = timingModel.getJSONObject("condition");
							if (condition != null) {
								handleResourceConditionRule(condition, idNewNumberMap);
							}
						}
						
						//抄送配置
						JSONObject circulateModel = properties.getJSONObject("circulateModel");
						if (circulateModel != null) {
							JSONObject circulate = circulateModel.getJSONObject("circulate");
							if (circulate != null) {
								JSONArray circulateParticipants = circulate.getJSONArray("participant");
								if (circulateParticipants != null && circulateParticipants.size() != 0) {
									for (Object participantObj : circulateParticipants) {
										if (participantObj instanceof JSONObject) {
											JSONObject condrule = ((JSONObject) participantObj).getJSONObject("condrule");
											if (condrule != null) {
												handleResourceConditionRule(condrule, idNewNumberMap);
											}
										}
									}
								}
							}
						}
						
						//单据关闭
						JSONObject billCloseConfig = properties.getJSONObject("billCloseConfig");
						if (billCloseConfig != null) {
							JSONObject billCloseCondition = billCloseConfig.getJSONObject("billCloseCondition");
							if (billCloseCondition != null) {
								handleResourceConditionRule(billCloseCondition, idNewNumberMap);
							}
							JSONObject waitActions = billCloseConfig.getJSONObject("waitActions");
							if (waitActions != null) {
								JSONObject closeEvent = waitActions.getJSONObject("closeEvent");
								if (closeEvent != null) {
									JSONObject condition = closeEvent.getJSONObject("condition");
									if (condition != null) {
										handleResourceConditionRule(condition, idNewNumberMap);
									}
								}
							}
						}
					}
				}
			}
			// The process-level startup condition sits under the root's own properties, not in
			// childShapes, so it is handled after the node loop.
			JSONObject rootProperties = root.getJSONObject("properties");
			if (rootProperties != null) {
				JSONObject startupCondrule = rootProperties.getJSONObject("startupcondrule");
				if (startupCondrule != null) {
					handleResourceConditionRule(startupCondrule, idNewNumberMap);
				}
			}
			
			// All rule edits were made on objects inside root, so one serialization captures them;
			// text is reassigned only here, so any exception above leaves the caller with the
			// original string.
			text = root.toJSONString();
		} catch (Exception e) {
			log.error("json序列化异常",e);
		}
		return text;
	}
	
	/**
	 * 将条件规则json中存在的基础资料编码转换成新编码
	 * @param condrule		条件规则的json格式
	 * @param idNewNumberMap	基础资料id和新编码的映射
	 */
	private void handleResourceConditionRule(JSONObject condrule, Map<Object,String> idNewNumberMap) {
		// Only entryentity rows whose paramnumber starts with "model" and ends with "id" are
		// touched, and only when their value is a JSON array literal. For each array object the id
		// in its value field looks up the map and, on a hit, overwrites number:
		// [{"value":"1001","number":"A01"}] with 1001 mapped to B01 becomes
		// [{"value":"1001","number":"B01"}], stored back as a string. Scalar values are left
		// unchanged.
		if (condrule == null) {
			return;
		}
		//获取条件规则中的实体数据
		JSONArray entryentity = condrule.getJSONArray("entryentity");
		if (entryentity == null || entryentity.size() == 0) {
			return;
		}
		for (Object one : entryentity) {
			if (one instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) one;
				String paramnumber = jsonObject.getString("paramnumber");
				if (!(paramnumber != null && paramnumber.startsWith("model") && paramnumber.endsWith("id"))) {
					continue;
				} 
				//获取条件的现值
				String value = jsonObject.getString("value");
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				//判断value是否为数组形式
				if (value.startsWith("[") && value.endsWith("]")) {
					// parseArray throws on malformed text; from the BPMN path that is caught and
					// logged, from the bill subject path it propagates.
					JSONArray objects = JSONArray.parseArray(value);
					if (objects == null || objects.size() == 0) {
						continue;
					}
					//对json中存在的基础资料做转换
					for (Object object : objects) {
						if (object instanceof JSONObject) {
							JSONObject json = (JSONObject) object;
							String id = json.getString("value");
							if (StringUtils.isEmpty(id)) {
								continue;
							}
							String newNumber = idNewNumberMap.get(id);
							if (StringUtils.isNotEmpty(newNumber)) {
								json.put("number", newNumber);
							}
						}
					}
					//将返回后的结果设置到现值
					value = objects.toJSONString();
					jsonObject.put("value", value);
				}
			}
		}
	}
	
	/**
	 * 替换条件规则上基础资料上的编码
	 * @param rootElement
	 * @param baseDatas
	 */
	private void replaceStartConditionBaseDataNumbers(
			Element rootElement,List<BaseDataInfo> baseDatas) {
		//判空
		if (baseDatas == null || baseDatas.isEmpty()) {
			return;
		}
		//遍历基础资料，获取map，用来获取id和number的关系
		Map<Object,String> idNewNumberMap = new HashMap<>();
		// Only conditional rules of type processStartUp are rewritten below; rules of other types
		// keep their numbers. The map has the same id-string keys as in the other number passes.
		for (BaseDataInfo baseData : baseDatas) {
			if (baseData.getId() != null) {
				idNewNumberMap.put(baseData.getId().toString(), baseData.getNewNumber());
			}
		}
		//获取条件规则的根节点
		Element conditionalrulesElement = rootElement.element("Conditionalrules");
		if (conditionalrulesElement == null) {
			return;
		}
		List<Element> conditionalrules = conditionalrulesElement.elements("wf_conditionalrule");
		for (Element conditionalrule : conditionalrules) {
			Element type = conditionalrule.element("type");
			//只处理流程启动时类型的条件规则
			if (type != null && "processStartUp".equals(type.getText())) {
				replaceConditonRulesBaseDataNumber(conditionalrule,idNewNumberMap);
			}
		}
	}

	/**
	 * 对条件规则上存在的基础资料做编码替换
	 * @param conditionalrule	条件规则元素
	 * @param idNewNumberMap	基础资料映射关系
	 */
	protected void replaceConditonRulesBaseDataNumber(
			Element conditionalrule, Map<Object, String> idNewNumberMap) {
		// Works on the XML form of a condition rule, where each entryentity child carries
		// paramnumber and value elements. Unlike handleResourceConditionRule, paramnumber may also
		// be a brace form that isBaseDataParam unpacks, and an empty map returns at once.
		if (idNewNumberMap == null || idNewNumberMap.isEmpty()) {
			return;
		}
		//获取条件规则中的实体
		Element entryentityElement = conditionalrule.element("entryentity");
		if (entryentityElement == null) {
			return;
		}
		List<Element> entryentity = entryentityElement.elements("entryentity");
		//在实体上获取到了数据，处理数据
		for (Element element : entryentity) {
			String paramNumber = element.elementText("paramnumber");
			if (!isBaseDataParam(paramNumber)) {
				continue;
			} 
			Element entity = element.element("value");
			if (entity == null) {
				continue;
			}
			//获取条件的现值
			String text = entity.getText();
			if (StringUtils.isEmpty(text)) {
				continue;
			}
			//判断text是否为数组形式
			if (text.startsWith("[") && text.endsWith("]")) {
				// When reached from replaceStartConditionBaseDataNumbers, a malformed array throws
				// and the number pass rethrows it as IllegalStateException.
				JSONArray objects = JSONArray.parseArray(text);
				if (objects == null || objects.size() == 0) {
					continue;
				}
				//对json中存在的基础资料做转换
				for (Object object : objects) {
					if (object instanceof JSONObject) {
						JSONObject json = (JSONObject) object;
						String id = json.getString("value");
						if (StringUtils.isEmpty(id)) {
							continue;
						}
						String newNumber = idNewNumberMap.get(id);
						if (StringUtils.isNotEmpty(newNumber)) {
							json.put("number", newNumber);
						}
					}
				}
				//将返回后的结果设置到现值
				entity.setText(objects.toJSONString());
			}
		}
	}

	/**
	 * 判断条件规则上的参数编码是否引用到基础资料
	 * @param paramNumber
	 * @return
	 */
	private boolean isBaseDataParam(String paramNumber) {
		// Accepts a plain parameter such as "model.org.id", or a brace form like "{name=x,
		// value=model.org.id}": the body is split on commas and the first trimmed part that starts
		// with "value=" and has text after it supplies "model.org.id", which is then tested. A
		// brace form without such a part is tested whole and fails, since it starts with "{".
		if (StringUtils.isEmpty(paramNumber)) {
			return false;
		}
		
		if (paramNumber.startsWith("{") && paramNumber.endsWith("}")) {
			try {
				String[] split = paramNumber.substring(1, paramNumber.length() - 1).split(",");
				for (String s : split) {
					s = s.trim();
					if (s.startsWith("value=") && s.length() > 6) {
						paramNumber = s.substring(6);
						break;
					}
				}
			} catch (Exception e) {
				log.warn("条件参数解析失败，原因",e);
			}
		}
		
		return StringUtils.isNotEmpty(paramNumber) && paramNumber.startsWith("model") && paramNumber.endsWith("id");
	}

	/**
	 * 替换引用到的基础资料ID
	 */
	private void replaceReferedBaseDataIds() {
		// Applies the id-inconsistent mappings to each file in order: process base data sections,
		// the main resource data, start conditions, then process and template category parent ids.
		// The category types are removed from baseDatas, but replaceProcessCategory reads the
		// unfiltered list and picks those types itself.
		List<BaseDataInfo> baseDatas = null;
		List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas = null;
		//获取基础资料和流程基础资料
		if (idInconsistentBaseData != null) {
			baseDatas = idInconsistentBaseData.getBaseDatasRemoveSpecialType(Arrays.asList("wf_processcagetory","wf_proctemplatecategory"));
			procBaseDataRefedDatas = idInconsistentBaseData
					.getProcBaseDataRefedDatas();
		}
		if (baseDatas == null && procBaseDataRefedDatas == null) {
			return;
		}
		try {
			for (ImportFileInfo fileInfo : fileInfos) {
				String content = fileInfo.getContent();
				Document document = parseXml(content);
				Element rootElement = document.getRootElement();
				//替换引用到的流程基础资料Id
				replaceProcBaseDataRefedDataIds(rootElement, procBaseDataRefedDatas);
				//替换引用到的基础资料Id
				replaceBaseDataIds(rootElement, baseDatas);
				//替换条件规则上的基础资料Id
				replaceStartConditionBaseDataIds(rootElement, baseDatas);
				//替换流程分类上的id
				replaceProcessCategory(rootElement, "wf_processcagetory");
				//替换流程模板分类上的id
				replaceProcessCategory(rootElement, "wf_proctemplatecategory");
				fileInfo.setContent(document.asXML());
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swaps parent ids of the given category type by plain text replacement on the serialized
	 * Categories element: with id 10 and new id 20, <parentid>10</parentid> becomes
	 * <parentid>20</parentid>, while template categories use the parent_id tag. Only those exact
	 * tag strings change; the categories' own ids and other mentions of the id are untouched.
	 */
	private void replaceProcessCategory(Element rootElement, String entityNumber) {
		
		if (rootElement == null || rootElement.element("Categories") == null || idInconsistentBaseData == null || 
				idInconsistentBaseData.getBaseDatas() == null || entityNumber == null) {
			return;
		}
		try {
			Element categoryElement = rootElement.element("Categories");
			if (categoryElement == null) {
				return;
			}
			String categoryXML = categoryElement.asXML();
			if (StringUtils.isEmpty(categoryXML)) {
				return;
			}
			for (BaseDataInfo baseData : idInconsistentBaseData.getBaseDatas()) {
				if (!entityNumber.equals(baseData.getType())) {
					continue;
				}
				String parentIdStr = "<parentid>%s</parentid>";
				if ("wf_proctemplatecategory".equals(entityNumber)) {
					parentIdStr = "<parent_id>%s</parent_id>";
				}
				categoryXML = categoryXML.replace(String.format(parentIdStr, baseData.getId()), String.format(parentIdStr, baseData.getNewId()));
			}
			// The rebuilt Categories element is appended after the root's other children, even
			// when no record of this type matched.
			detachOldAndAddNewElement(rootElement, categoryElement, categoryXML);
		} catch (Exception e) {
			// Errors here are only logged, so the ID pass goes on with the file as it stands.
			log.warn("替换流程分类上的id异常",e);
		}
	}

	/**
	 * 替换条件规则上的基础资料id
	 * @param rootElement
	 * @param baseDatas
	 */
	private void replaceStartConditionBaseDataIds(Element rootElement,
			List<BaseDataInfo> baseDatas) {
		// Swaps ids as whole words in three text places: the startcondition of every
		// wf_processconfig, and the expression and each entry value of processStartUp conditional
		// rules. Records missing either id are skipped; replacements are applied one record after
		// another on the same text.
		if (baseDatas == null || baseDatas.isEmpty()) {
			return;
		}
		Element processConfigsElement = rootElement.element("ProcessConfigs");
		if (processConfigsElement == null) {
			return;
		}
		List<Element> processconfigs = processConfigsElement.elements("wf_processconfig");
		for (Element processConfig : processconfigs) {
			Element dataElement = processConfig.element("startcondition");
			if (dataElement == null) {
				continue;
			}
			String text = dataElement.getText();
			if (WfUtils.isEmpty(text)) {
				continue;
			}
			for (BaseDataInfo info : baseDatas) {
				Object id = info.getId();
				Object newId = info.getNewId();
				if (id == null || newId == null) {
					continue;
				}
				text = replaceId(text, id, newId);
			}
			dataElement.setText(text);
		}
		
		Element conditionalrulesElement = rootElement.element("Conditionalrules");
		if (conditionalrulesElement == null) {
			return;
		}
		List<Element> conditionalrules = conditionalrulesElement.elements("wf_conditionalrule");
		for (Element conditionalrule : conditionalrules) {
			Element type = conditionalrule.element("type");
			//只处理流程启动时类型的条件规则
			if (type != null && "processStartUp".equals(type.getText())) {
				//替换表达式中的基础资料Id
				Element expression = conditionalrule.element("expression");
				if (expression != null) {
					String text = expression.getText();
					if (WfUtils.isNotEmpty(text)) {
						for (BaseDataInfo info : baseDatas) {
							Object id = info.getId();
							Object newId = info.getNewId();
							if (id == null || newId == null) {
								continue;
							}
							text = replaceId(text, id, newId);
						}
					}
					// setText runs even when the text was empty or unchanged, writing back the
					// same value.
					expression.setText(text);
				}
				//替换条件规则实体中的基础资料Id
				Element entryentityElement = conditionalrule.element("entryentity");
				if (entryentityElement == null) {
					continue;
				}
				List<Element> entryentity = entryentityElement.elements("entryentity");
				//在实体上获取到了数据，处理数据
				for (Element element : entryentity) {
					//获取数据
					Element entity = element.element("value");
					if (entity == null) {
						continue;
					}
					String text = entity.getText();
					if (WfUtils.isNotEmpty(text)) {
						for (BaseDataInfo info : baseDatas) {
							Object id = info.getId();
							Object newId = info.getNewId();
							if (id == null || newId == null) {
								continue;
							}
							text = replaceId(text, id, newId);
						}
					}
					entity.setText(text);
				}
			}
		}
	}

	/**
	 * 通用方法替换流程基础资料上的基础资料Id
	 * @param rootElement
	 * @param procBaseDataRefedDatas
	 * @throws DocumentException
	 */
	protected void replaceProcBaseDataRefedDataIds(Element rootElement, List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas) throws DocumentException {
		// Serializes the Roles, KeyAuditor, OrgType and BillSubject sections to strings, swaps ids
		// in the section matching each record's type, then parses each string and puts it back.
		// Records of any other type leave every section as it was.
		if (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty()) {
			return;
		}
		String roleXml = null;
		String keyAuditorXml = null;
		String orgTypeXml = null;
		String billSubjectXml = null;
		//角色
		Element roles = rootElement.element("Roles");
		if (roles != null) {
			roleXml = roles.asXML();
		}
		//关键审核人
		Element keyAuditor = rootElement.element("KeyAuditor");
		if (keyAuditor != null) {
			keyAuditorXml = keyAuditor.asXML();
		}
		//业务组织类型
		Element orgType = rootElement.element("OrgType");
		if (orgType != null) {
			orgTypeXml = orgType.asXML();
		}
		//单据主题
		Element billSubject = rootElement.element("BillSubject");
		if (billSubject != null) {
			billSubjectXml = billSubject.asXML();
		}
		
		// Ids are replaced as whole words anywhere in the section XML, in tag names and text
		// alike, one record after another.
		for (ProcBaseDataRefedDataInfo dataInfo : procBaseDataRefedDatas) {
			Object id = dataInfo.getId();
			Object newId = dataInfo.getNewId();
			if(id == null || newId == null){
				continue;
			}
			String procBaseDataType = dataInfo.getBaseDataType();
			// A section absent from the file keeps a null string, because replaceId returns empty
			// input as is, and so it is not re-added below.
			switch (procBaseDataType) {
				case "wf_role":
					roleXml = replaceId(roleXml, id, newId);
					break;
				case "wf_keyauditor":
					keyAuditorXml = replaceId(keyAuditorXml, id, newId);
					break;
				case "wf_orgtype":
					orgTypeXml = replaceId(orgTypeXml, id, newId);
					break;
				case "wf_billsubjectmodel":
					billSubjectXml = replaceId(billSubjectXml, id, newId);
					break;
				default:
					break;
			}
		}
		
		// Every section present is detached and re-added, even with no matching record, so these
		// sections move to the end of the root's children in this order.
		if (roleXml != null) {
			detachOldAndAddNewElement(rootElement, roles, roleXml);
		}
		if (keyAuditorXml != null) {
			detachOldAndAddNewElement(rootElement, keyAuditor, keyAuditorXml);
		}
		if (orgTypeXml != null) {
			detachOldAndAddNewElement(rootElement, orgType, orgTypeXml);
		}
		if (billSubjectXml != null) {
			detachOldAndAddNewElement(rootElement, billSubject, billSubjectXml);
		}
			
	}

	/**
	 * 将旧的元素从文件中脱离，并将新的元素XML添加到文件中
	 * @param rootElement	部署信息根节点
	 * @param oldElement		旧元素
	 * @param newElementXml	新元素XMl
	 * @throws DocumentException 
	 */
	private void detachOldAndAddNewElement(Element rootElement,
			Element oldElement, String newElementXml) throws DocumentException {
		// The old element is detached before the new text is parsed; if parsing throws, the root
		// is left without that section and the exception goes to the caller. The parsed element is
		// appended as the last child of rootElement.
		oldElement.detach();
		Document doc = parseXml(newElementXml);
		rootElement.add(doc.getRootElement());
	}

	/**
	 * 解析XML文本，不加载外部实体和外部DTD
	 * @param text	XML文本
	 * @return
	 * @throws DocumentException
	 */
	private static Document parseXml(String text) throws DocumentException {
		// Turns off external general and parameter entities and external DTD loading on the SAX
		// reader before reading, so such references in import files are not resolved. A parser
		// that rejects one of these features makes this throw DocumentException instead of reading
		// with it on.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
	
	/**
	 * 替换基础资料的id
	 * @param rootElement
	 * @param baseDatas
	 */
	private void replaceBaseDataIds(Element rootElement,
			List<BaseDataInfo> baseDatas) {
		// Same main-resource lookup as replaceBaseDataNumbers, but swaps whole-word ids in the raw
		// data text instead of editing JSON fields.
		if (baseDatas == null || baseDatas.isEmpty()) {
			return;
		}
		long mainResourceId = getMainResourceId(rootElement);
		if (mainResourceId == 0L) {
			return;
		}
		Element resourcesElement = rootElement.element("Resources");
		List<Element> resources = resourcesElement.elements("wf_resource");
		for (Element resource : resources) {
			Element resourceId = resource.element("id");
			if (resourceId != null && mainResourceId == Long.parseLong(resourceId.getText())) {
				Element dataElement = resource
						.element("data");
				if (dataElement == null) {
					continue;
				}
				String text = dataElement.getText();
				if (WfUtils.isEmpty(text)) {
					continue;
				}
				for (BaseDataInfo info : baseDatas) {
					Object id = info.getId();
					Object newId = info.getNewId();
					if (id == null || newId == null) {
						continue;
					}
					text = replaceId(text, id, newId);
				}
				dataElement.setText(text);
			}
		}
	}
	
	/**
	 * 替换字符串text中的id
	 * @param text
	 * @param id
	 * @param newId
	 * @return
	 */
	protected String replaceId(String text,Object id, Object newId) {
		// Matches the id's string form between regex word boundaries and replaces every match.
		// With id 1001 and new id 2002, "a:1001,b:10010" becomes "a:2002,b:10010", since 10010 has
		// no boundary after 1001. Null or empty text is returned unchanged.
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		String idStr = String.format("\\b%s\\b", id);
		String newIdStr = String.valueOf(newId);
		return text.replaceAll(idStr, newIdStr);
	}
	
	/**
	 * 替换字符串text中的number，按单词边界匹配，做法同替换id方法
	 * @param text
	 * @param number
	 * @param newNumber
	 * @return
	 */
	private String replaceNumber(String text,String number, String newNumber) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		String idStr = String.format("\\b%s\\b", number);
		String newIdStr = String.valueOf(newNumber);
		return text.replaceAll(idStr, newIdStr);
	}
	
	/**
	 * 导入流程基础资料
	 * @param commandContext
	 * @param deployInfo
	 */
	protected void importProcBaseDatas(CommandContext commandContext,AbstractDeployInfo<T> deployInfo){
		
		// Inserts each referenced record list from deployInfo through the entity manager for its
		// type. Types whose records have child rows pass the key of that collection (roleentry,
		// entryentity or keyauditor); the rest use the overload that passes null. Each list is
		// handled on its own.
		EntityManager<?> manager = null;
		
		//角色
		List<DynamicObject> roles = deployInfo.getRoles();
		manager = commandContext.getRoleEntityManager();
		importBaseDatas(manager, roles, "roleentry");
		//业务组织类型
		List<DynamicObject> orgTypes = deployInfo.getOrgTypes();
		manager = commandContext.getOrgTypeEntityManager();
		importBaseDatas(manager, orgTypes,"entryentity");
		//单据主题
		List<DynamicObject> billSubjects = deployInfo.getBillSubjects();
		manager = commandContext.getBillSubjectModelEntityManager();
		importBaseDatas(manager, billSubjects);
		//移动端的单据摘要配置
		List<DynamicObject> mobileBillSummaryCfgs = deployInfo.getMobileBillSummaryCfgs();
		manager = commandContext.getMobileBillSummaryEntityManager();
		importBaseDatas(manager, mobileBillSummaryCfgs,"entryentity");
		//常用审批意见
		List<DynamicObject> commonAuditComments = deployInfo.getCommonAuditComments();
		manager = commandContext.getCommonAuditCommentEntityManager();
		importBaseDatas(manager, commonAuditComments);
		//常用审批意见分组
		List<DynamicObject> auditCommentGroups = deployInfo.getAuditCommentGroups();
		manager = commandContext.getCommonAuditCommentGroupEntityManager();
		importBaseDatas(manager, auditCommentGroups);
		//旧关键审核人
		List<DynamicObject> keyAuditors = deployInfo.getKeyAuditors();
		manager = commandContext.getKeyAuditorEntityManager();
		importBaseDatas(manager, keyAuditors,"keyauditor");
		//取值表达式扩展类
		List<DynamicObject> expressionExtensions = deployInfo.getExpressionExtensions();
		manager = commandContext.getExpressionExtEntityManager();
		importBaseDatas(manager, expressionExtensions);
		//操作人模型配置
		List<DynamicObject> participantModelConfigs = deployInfo.getParticipantModelConfigs();
		manager = commandContext.getParticipantModelCfgEntityManager();
		importBaseDatas(manager, participantModelConfigs);
		//关联单据类型
		List<DynamicObject> billRelationTypes = deployInfo.getBillRelationTypes();
		manager = commandContext.getBillRelationTypeManager();
		importBaseDatas(manager, billRelationTypes);
		//单据关联关系(区别于单据关联类型)
		List<DynamicObject> billRelationModels = deployInfo.getBillRelationModels();
		manager = commandContext.getBillRelationModelManager();
		importBaseDatas(manager, billRelationModels);
		//流程事件
		List<DynamicObject> processEvents = deployInfo.getProcessEvents();
		manager = commandContext.getProcessEventManager();
		importBaseDatas(manager, processEvents,"entryentity");
		//流程分类
		List<DynamicObject> modelCategory = deployInfo.getModelCategory();
		manager = commandContext.getProcessCategoryEntityManager();
		importBaseDatas(manager, modelCategory);
		//流程模板分类
		List<DynamicObject> tplCategory = deployInfo.getTplCategory();
		manager = commandContext.getProcTemplateCategoryEntityManager();
		importBaseDatas(manager, tplCategory);
	}
	
	/**
	 * 导入引用到的基础资料，只导入编码和ID在库中都不存在的数据
	 * @param manager
	 * @param dynObjs
	 */
	private void importBaseDatas(EntityManager manager,List<DynamicObject> dynObjs){
		importBaseDatas(manager, dynObjs, null);
	}
	
	/**
	 * 导入引用到的基础资料，只导入编码和ID在库中都不存在的数据
	 * @param manager
	 * @param dynObjs
	 * @param entryKey	实体的标识
	 */
	private void importBaseDatas(EntityManager manager, List<DynamicObject> dynObjs,String entryKey) {
		// Inserts only records whose number and id are both absent from the database. The entity
		// type, and from it the number field, multi-language flag and entry key handling, come
		// from the first record, so every record in the list is treated as that type. Example:
		// incoming A(id 1, R01) and B(id 2, R02) with a stored row of id 2 and number X inserts
		// only A.
		if (dynObjs == null || dynObjs.isEmpty()) {
			return;
		}
		String idConstants = "id";
		String numberField = null;
		String entityNumber = null;//实体标识
		boolean hasMultiProps = false;
		boolean isEntryHasMultiProps = false;
		String entryPrimaryKey = null;
		String multiLangProp = "multilanguagetext";
		IDataEntityType dataEntityType = dynObjs.get(0).getDataEntityType();
		entityNumber = dataEntityType.getName();
		
		//解析编码字段、多语言属性和分录主键
		if(dataEntityType instanceof MainEntityType){
			
			MainEntityType entityType = (MainEntityType)dataEntityType;
			if(entityType instanceof BasedataEntityType){
				numberField = ((BasedataEntityType)entityType).getNumberProperty();
			}
			
			//没有编码属性时取number字段
			if(WfUtils.isEmpty(numberField) && entityType.getProperty("number")!=null) {
				numberField = "number";
			}
			
			if(entityType.getProperty(multiLangProp) != null){
				hasMultiProps = true;
			}
			// When entryKey names an entry entity, that entity's primary key is cleared on each
			// row before insert; when it names a multi-basedata property instead, the pkid of its
			// rows is cleared.
			EntityType entryEntityType = entityType.getAllEntities().get(entryKey);
			//获取子实体类型
			if(entryEntityType != null){
				if(entryEntityType.getProperty(multiLangProp) != null){
					isEntryHasMultiProps = true;
				}
				//获取子实体的主键
				if(entryEntityType.getPrimaryKey() != null){
					entryPrimaryKey = entryEntityType.getPrimaryKey().getName();
				}
			}else{
				//获取多值基础资料的entryKey字段
				DynamicProperty prop = entityType.getProperty(entryKey);
				if(prop instanceof MulBasedataProp){
					entryPrimaryKey = "pkid";
				}
			}
				
		}
		if(WfUtils.isEmpty(numberField)){
			log.info(String.format("%s no number field.", entityNumber));
			return; 
		}
		
		
		Set<Object> ids = new HashSet<Object>(dynObjs.size());
		Map<String,DynamicObject> numberObjMap = new HashMap<>(dynObjs.size());
		for (DynamicObject dynObj : dynObjs) {
			ids.add(dynObj.get(idConstants));
			// Records are keyed by number, so when two records share a number only the later one
			// is kept and the others are not imported.
			numberObjMap.put(dynObj.getString(numberField),dynObj);
		}
		
		//编码或者ID存在就不导入
		QFilter[] filters = new QFilter[]{new QFilter(numberField, "in", numberObjMap.keySet()).or(new QFilter(idConstants, "in", ids))};
		DynamicObjectCollection collections = QueryServiceHelper.query(entityNumber, String.format("id,%s", numberField), filters);
		int size = collections.size();
		Set<String> dbNumbers = new HashSet<String>(size);
		Set<Object> dbIds = new HashSet<Object>(size);
		for (DynamicObject dynObj : collections) {
			Object id = dynObj.get(idConstants);
			String number  = dynObj.getString(numberField);
			dbNumbers.add(number);
			dbIds.add(id);
		}
		List<DynamicObject> datas = new ArrayList<>(dynObjs.size());
		for (Map.Entry<String, DynamicObject> entry : numberObjMap.entrySet()) {
			String number = entry.getKey();
			DynamicObject obj = entry.getValue();
			Object id = obj.get(idConstants);
			//编码和ID都不存在的才导入
			if (!(dbNumbers.contains(number) || dbIds.contains(id))) {
				datas.add(obj);
			}
		}
		//对wf_role的manager_id字段进行处理，如manager_id在人员表中存在则保留，否则改为当前用户
		if("wf_role".equals(entityNumber)){
			Set<Long> wfRoleManagerIds = new HashSet<Long>(16);
			for(int i=0;i<datas.size();i++){
				Object managerId = datas.get(i).get("manager_id");
				if(managerId instanceof Long){
					wfRoleManagerIds.add((Long)managerId);
				}
			}
			log.info("wfRoleManagerIds:"+wfRoleManagerIds.toString());
			QFilter[] wfRoleManagerFilter = new QFilter[]{new QFilter("id", "in", wfRoleManagerIds)};
			DynamicObjectCollection targetUsers = QueryServiceHelper.query("bos_user", "id", wfRoleManagerFilter);
			Set<String> targetManagreIds = new HashSet<String>(16);
			for(int i=0;i<targetUsers.size();i++){
				targetManagreIds.add(targetUsers.get(i).get("id").toString());
			}
			log.info("targetManagreIds:"+targetManagreIds.toString());
			for(int i=0;i<datas.size();i++){
				DynamicObject dynamicObject = datas.get(i);
				Object managerId = dynamicObject.get("manager_id");
				String managrIdStr = managerId == null ? "" : managerId.toString();
				if(!targetManagreIds.contains(managrIdStr)){
					dynamicObject.set("manager_id", RequestContext.get().getCurrUserId());
				}
			}
		}
		//插入库中不存在的数据
		for (DynamicObject data : datas) {
			
			//更改状态，设置为未持久化
			data.getDataEntityState().setDirty(true);
			
			// The record keeps its own id from the file; only its multi-language rows, and below
			// its entry rows and their language rows, have pkid or the entry primary key set to
			// null.
			if(hasMultiProps){
				handleMultiLangProp(data);
			}
			
			//清空实体主键
			if(WfUtils.isNotEmpty(entryPrimaryKey)){
				DynamicObjectCollection entryEntities = data.getDynamicObjectCollection(entryKey);
				handleEntryProp(entryEntities, entryPrimaryKey, isEntryHasMultiProps);
			}
			
			// Process categories go through insertForMigrated; every other entity, and a category
			// manager whose created entity is not a ProcessCategoryEntity, uses the plain insert.
			Entity entity = manager.create(data);
			//流程分类使用迁移专用的插入方法
			if(manager instanceof ProcessCategoryEntityManagerImpl && entity instanceof ProcessCategoryEntity){
				((ProcessCategoryEntityManagerImpl)manager).insertForMigrated((ProcessCategoryEntity)entity);
			}else{
				manager.insert(entity);
			}
		}
		
	}

	/**
	 * 处理实体，清空主键
	 * @param entryEntities		实体
	 * @param entryPrimaryKey	实体主键的RMKey
	 * @param isEntryHasMultiProps	实体是否含有多语言字段
	 */
	private void handleEntryProp(DynamicObjectCollection entryEntities,String entryPrimaryKey,boolean isEntryHasMultiProps) {
		// Sets the named primary key of every entry row to null and marks the row dirty; with
		// isEntryHasMultiProps, each row's multilanguagetext rows get the same treatment. A null
		// collection is skipped.
		if(entryEntities != null){
			for (DynamicObject entity : entryEntities) {
				entity.set(entryPrimaryKey, null);
				entity.getDataEntityState().setDirty(true);
				//清空多语言属性中的主键
				if(isEntryHasMultiProps){
					handleMultiLangProp(entity);
				}
			}
		}
	}
	
	/**
	 * 处理多语言属性，清空多语言属性中的主键
	 * @param data	实体
	 */
	private void handleMultiLangProp(DynamicObject data){
		// Nulls pkid and marks dirty on each row of the record's multilanguagetext collection; a
		// record without that collection is left as it is.
		DynamicObjectCollection collection = data.getDynamicObjectCollection("multilanguagetext");
		if(collection != null){
			for (DynamicObject obj : collection) {
				obj.set("pkid", null);
				obj.getDataEntityState().setDirty(true);
			}
		}
	}
	
	/**
	 * 处理scheme，默认不做处理，由子类实现
	 */
	protected void handleScheme(){
		//只有子类做处理
	}

}
