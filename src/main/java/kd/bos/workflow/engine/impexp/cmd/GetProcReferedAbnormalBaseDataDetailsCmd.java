/*
 * Builds an .xlsx report of the abnormal base data that workflow processes refer to, stores it in
 * the temp file cache and returns its URL, or null when there is no input or the export fails. The
 * execute method writes two sheets, one for base data a process refers to directly and one for
 * data reached through the process's own base data. Each sheet has a tips row, then a header row,
 * then data rows. The rows come from getAbnormalBaseDataDetails, which turns each input record
 * into flat detail rows. To find property names it looks up node types in domain models, using
 * per-command caches and falling back to the extended models read in the constructor.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseData;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseDataDetail;
import kd.bos.workflow.engine.impexp.model.BaseDataErrorType;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 根据异常基础资料获取导出excel
 */
public class GetProcReferedAbnormalBaseDataDetailsCmd implements Command<String> {
	
	/**
	 * Input records; when null or empty, execute returns null without building a workbook, but
	 * getAbnormalBaseDataDetails iterates it directly and needs it non-null.
	 */
	private List<AbnormalBaseData> abnormalBaseDatas;
	
	/**
	 * Consulted by getEntityName before falling back to entity metadata.
	 */
	private Map<String, String> entityNumberNameMap = new HashMap<>();
	
	/**
	 * Domain models by model type id, filled lazily by getDomainModel so each model is fetched
	 * once per command.
	 */
	private Map<String, DomainModelType> domainModelMap = new HashMap<>();
	
	/**
	 * Node models keyed by node type only, so the first element type found for a node type is
	 * reused for later lookups under any model type.
	 */
	private Map<String, NodeModel> elementTypeMap = new HashMap<>();
	
	/**
	 * Ids of extended workflow models, searched in getNodeModel when the process's own model lacks
	 * a node type; as a HashSet its iteration order is unspecified.
	 */
	private Set<String> extendModelIds = new HashSet<>();
	
	private Log log = LogFactory.getLog(this.getClass());

	public GetProcReferedAbnormalBaseDataDetailsCmd(List<AbnormalBaseData> abnormalBaseDatas){
		this.abnormalBaseDatas = abnormalBaseDatas;
		// The extended ids must be loaded before any lookup, so the constructor fills them.
		initExtendModelIds();
	}
	
	/**
	 * Splits the extended model string on semicolons, e.g. "a;b" gives {"a","b"}; a null string
	 * leaves the set empty and disables the fallback.
	 */
	private void initExtendModelIds() {
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
		if (extModel != null) {
			this.extendModelIds.addAll(Arrays.asList(extModel.split(";")));
		}
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		// Stays null on empty input and on any failure before the cache save succeeds.
		String cacheUrl = null;
		if(abnormalBaseDatas == null || abnormalBaseDatas.isEmpty()) {
			return cacheUrl;
		}
		// The workbook is closed by try-with-resources even when writing fails.
		try(XSSFWorkbook workbook = new XSSFWorkbook()) {
			XSSFFont titleFont = workbook.createFont();
			XSSFCellStyle titleCellStyle = workbook.createCellStyle();
			titleFont.setBold(true);
			titleCellStyle.setFont(titleFont);
			
			XSSFCellStyle errorCellStyle = workbook.createCellStyle();
			XSSFFont errorFont = workbook.createFont();
			errorFont.setColor(IndexedColors.RED.getIndex());
			errorCellStyle.setFont(errorFont);
			
			// Sheet names are localized and created in this order, so the direct-reference sheet
			// is first and the indirect one second.
			String procRefedSheetName = ResManager.loadKDString("直接引用", "GetProcReferedAbnormalBaseDataDetailsCmd_1", "bos-wf-engine", new Object[] {});
			String procBaseDataRefedSheetName = ResManager.loadKDString("间接引用", "GetProcReferedAbnormalBaseDataDetailsCmd_2", "bos-wf-engine", new Object[] {});
			log.debug(String.format("procRefedSheetName:%1$s,procBaseDataRefedSheetName:%2$s",procRefedSheetName,procBaseDataRefedSheetName));
			XSSFSheet procRefedSheet = workbook.createSheet(procRefedSheetName);
			XSSFSheet procBaseDataRefedSheet = workbook.createSheet(procBaseDataRefedSheetName);

			// Row 0 of each sheet holds a bold tips line, row 1 the headers, and data starts at
			// row 2.
			XSSFRow tipsRow = procRefedSheet.createRow(0);
			XSSFCell tipsRowCell = tipsRow.createCell(0);
			tipsRowCell.setCellStyle(titleCellStyle);
			tipsRowCell.setCellValue(ResManager.loadKDString("Tips:流程直接引用的基础资料，比如连接线的条件引用的部门、物料等基础资料。", 
					"GetProcReferedAbnormalBaseDataDetailsCmd_13","bos-wf-engine", new Object[] {}));

			tipsRow = procBaseDataRefedSheet.createRow(0);
			tipsRowCell = tipsRow.createCell(0);
			tipsRowCell.setCellStyle(titleCellStyle);
			tipsRowCell.setCellValue(ResManager.loadKDString("Tips:流程间接引用的基础资料，比如工作流角色引用的组织、人员基础资料。", 
					"GetProcReferedAbnormalBaseDataDetailsCmd_14","bos-wf-engine", new Object[] {}));
			
			XSSFRow titleRow = procRefedSheet.createRow(1);
			
			String columnProcNumber = ResManager.loadKDString("流程编码", "GetProcReferedAbnormalBaseDataDetailsCmd_3", "bos-wf-engine", new Object[] {});
			String columnProcName = ResManager.loadKDString("流程名称", "GetProcReferedAbnormalBaseDataDetailsCmd_4", "bos-wf-engine", new Object[] {});
			String columnEntityName = ResManager.loadKDString("单据", "GetProcReferedAbnormalBaseDataDetailsCmd_5", "bos-wf-engine", new Object[] {});
			String columnPropertyName = ResManager.loadKDString("属性名称", "GetProcReferedAbnormalBaseDataDetailsCmd_6", "bos-wf-engine", new Object[] {});
			String columnPropLocation = ResManager.loadKDString("属性位置", "GetProcReferedAbnormalBaseDataDetailsCmd_7", "bos-wf-engine", new Object[] {});
			String columnReason = ResManager.loadKDString("匹配异常说明", "GetProcReferedAbnormalBaseDataDetailsCmd_8", "bos-wf-engine", new Object[] {});

			String columnBaseDataType = ResManager.loadKDString("类型", "GetProcReferedAbnormalBaseDataDetailsCmd_9", "bos-wf-engine", new Object[] {});
			String columnBaseDataNumber = ResManager.loadKDString("编码", "GetProcReferedAbnormalBaseDataDetailsCmd_10", "bos-wf-engine", new Object[] {});
			String columnBaseDataName = ResManager.loadKDString("名称", "GetProcReferedAbnormalBaseDataDetailsCmd_11", "bos-wf-engine", new Object[] {});
			
			String[] columns = new String[] {columnProcNumber,columnProcName,columnEntityName,columnPropertyName,columnPropLocation,columnReason};
			//注意宽度值的单位是一个字符宽度的1/256
			int[] widths = new int[] {6000,5000,4000,4000,10000,20000};
			// Widths are parallel to columns, e.g. 6000/256 is about 23 characters and 20000/256
			// about 78 for the reason column.
			int columnSize = columns.length;
			for(int i= 0;i< columnSize;i++) {
				XSSFCell cell = titleRow.createCell(i);
				cell.setCellValue(columns[i]);
				cell.setCellStyle(titleCellStyle);
				procRefedSheet.setColumnWidth(i, widths[i]);
			}
			
			titleRow = procBaseDataRefedSheet.createRow(1);
			// The indirect sheet has five columns: process number, base data type, number, name
			// and reason.
			columns = new String[] {columnProcNumber,columnBaseDataType,columnBaseDataNumber,columnBaseDataName,columnReason};
			widths = new int[] {6000,3000,4000,3000,20000};
			columnSize = columns.length;
			for(int i= 0;i< columnSize;i++) {
				XSSFCell cell = titleRow.createCell(i);
				cell.setCellValue(columns[i]);
				cell.setCellStyle(titleCellStyle);
				procBaseDataRefedSheet.setColumnWidth(i, widths[i]);
			}

			// Each sheet has its own row counter, so rows stay contiguous on both sheets however
			// the details interleave.
			int procRefedIndex = 2;
			int procBaseDataRefedIndex = 2;
			XSSFRow row = null;
			XSSFCell cell = null;
			List<AbnormalBaseDataDetail> details = this.getAbnormalBaseDataDetails();
			for(int i=0;i<details.size();i++) {
				AbnormalBaseDataDetail detail = details.get(i);
				// The detail's isProcRefered flag picks the sheet; rows where it is true go to the
				// direct sheet.
				if(detail.isProcRefered()){
					row = procRefedSheet.createRow(procRefedIndex);
					cell = row.createCell(0);
					cell.setCellValue(detail.getProcNumber());
					
					cell = row.createCell(1);
					cell.setCellValue(detail.getProcName());

					cell = row.createCell(2);
					cell.setCellValue(detail.getEntityName());

					cell = row.createCell(3);
					cell.setCellValue(detail.getPropName());
					
					cell = row.createCell(4);
					cell.setCellValue(detail.getPropLocation());
					
					cell = row.createCell(5);
					cell.setCellValue(detail.getReason());
					
					// Only the reason cell, column 5 here, turns red, and only for these four
					// error types; other types stay plain.
					if(BaseDataErrorType.METADATAERROR.getValue() == detail.getErrorType() 
							|| BaseDataErrorType.BASEDATANOTEXIST.getValue() == detail.getErrorType()
							|| BaseDataErrorType.PROCBASEDATAREFERED_BASEDATANOTEXIST.getValue() == detail.getErrorType()
							|| BaseDataErrorType.MUTISAMENUMBER.getValue() == detail.getErrorType()) {
						cell.setCellStyle(errorCellStyle);
					}
					procRefedIndex ++;
				}else {
					row = procBaseDataRefedSheet.createRow(procBaseDataRefedIndex);
					cell = row.createCell(0);
					cell.setCellValue(detail.getProcNumber());
					
					cell = row.createCell(1);
					cell.setCellValue(detail.getProcBaseDataTypeName());

					cell = row.createCell(2);
					cell.setCellValue(detail.getProcBaseDataNumber());

					cell = row.createCell(3);
					cell.setCellValue(detail.getProcBaseDataName());
					
					cell = row.createCell(4);
					cell.setCellValue(detail.getReason());
					
					// Same red highlighting as the direct sheet, applied to the reason cell, which
					// is column 4 here.
					if(BaseDataErrorType.METADATAERROR.getValue() == detail.getErrorType() 
							|| BaseDataErrorType.BASEDATANOTEXIST.getValue() == detail.getErrorType()
							|| BaseDataErrorType.PROCBASEDATAREFERED_BASEDATANOTEXIST.getValue() == detail.getErrorType()
							|| BaseDataErrorType.MUTISAMENUMBER.getValue() == detail.getErrorType()) {
						cell.setCellStyle(errorCellStyle);
					}
					procBaseDataRefedIndex++;
				}
			}
			final String fileName = ResManager.loadKDString("明细", "GetProcReferedAbnormalBaseDataDetailsCmd_12", "bos-wf-engine", new Object[] {});
			// The workbook is serialized into memory first because the cache takes an input
			// stream.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			try(InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())){
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				// The file name is the localized detail label plus ".xlsx"; 120 is passed through
				// to the cache unchanged.
				cacheUrl = cache.saveAsFullUrl(String.format("%s.xlsx", fileName), inputStream, 120);
			}
		} catch (Exception e) {
			// Any exception is only logged, and the method then returns cacheUrl, which is null
			// unless the save had already completed.
			log.error(WfUtils.getExceptionStacktrace(e));	
		}
		return cacheUrl;
	}
	
	/**
	 * For each record, this first adds one detail per direct BaseDataInfo whose property resolves,
	 * then one per indirect ProcBaseDataRefedDataInfo, keeping input order; both lists must be
	 * non-null.
	 */
	public List<AbnormalBaseDataDetail> getAbnormalBaseDataDetails(){
		String procName,procNumber,procType,entityNumber,entityName;
		String nodeName,propNumber,propName,nodeNumber, baseDataNumber,baseDataType;
		String nodeType,baseDataTypeName,modelType,propLocation;
		String procBaseDataName,procBaseDataNumber,procBaseDataTypeName;
		List<BaseDataInfo> baseDataInfos = null;
		BaseDataInfo baseDataInfo = null;
		Property property = null;
		int errorType;
		AbnormalBaseDataDetail detail = null;
		List<ProcBaseDataRefedDataInfo> procBaseDatasRefedDatas = null;
		List<AbnormalBaseDataDetail> details = new ArrayList<>(this.abnormalBaseDatas.size());
		for(AbnormalBaseData baseData: this.abnormalBaseDatas) {
			procName = baseData.getProcName();
			procNumber = baseData.getProcNumber();
			procType = baseData.getProcType();
			entityNumber = baseData.getEntityNumber();
			// The entity name is resolved once per record and shared by all of its direct details.
			entityName = this.getEntityName(entityNumber);
			// The process type picks the domain model that node types are looked up in.
			modelType = GraphCodecUtils.getModelTypeByProcessType(procType);
			baseDataInfos = baseData.getBaseDatas();
			for(int i = 0,size=baseDataInfos.size();i< size;i++) {
				baseDataInfo = baseDataInfos.get(i);
				nodeName = baseDataInfo.getNodeName();
				propNumber = baseDataInfo.getProperty();
				nodeType = baseDataInfo.getNodeType();
				// A null property means the node type or property was not found, and the entry is
				// dropped below unless it is configScheme.
				property = this.getProperty(modelType, nodeType, propNumber);
				//configScheme属性找不到元数据时，特殊处理
	         	if(property == null && "configScheme".equals(propNumber)) {
	         		// 子方案适用条件
	         		property = new Property();
	         		property.setName(ResManager.getLocaleString("子方案适用条件", "GetProcReferedAbnormalBaseDataDetailsCmd_15","bos-wf-engine"));
	         	}
				// Unresolved properties are skipped silently, so such entries appear in neither
				// sheet.
				if(property == null) {
					continue;
				}
				propName = String.valueOf(property.getName());
				if(StringUtils.isEmpty(nodeName)) {
					//没有名称，使用编码，如果编码也为空的话，使用id
					nodeNumber = baseDataInfo.getNodeNumber();
					// For example, with an empty name and empty number the node id is shown; a
					// number like "N1" is used when present.
					nodeName = StringUtils.isNotEmpty(nodeNumber) ? nodeNumber : baseDataInfo.getNodeId();
				}else if(!"Diagram".equals(baseDataInfo.getNodeType())){
					StringBuilder nameBuilder = new StringBuilder();
					nameBuilder.append(nodeName).append("(").append(baseDataInfo.getNodeNumber()).append(")");
					nodeName = nameBuilder.toString();
				}
				
				// Yields e.g. "Approve(N1)->Basic->Condition" when the property has a group,
				// otherwise "Approve(N1)->Condition".
				propLocation = this.getPropLocation(nodeName,property);
				baseDataNumber = baseDataInfo.getNumber();
				baseDataType = baseDataInfo.getType();
				errorType = baseDataInfo.getErrorType();
				baseDataTypeName = "";
				// With a metadata error the type cannot be resolved, so the literal "ERROR"
				// replaces the metadata lookup in getEntityName.
				if(BaseDataErrorType.METADATAERROR.getValue() == errorType) {
					baseDataTypeName = "ERROR";
				}else {
					baseDataTypeName = this.getEntityName(baseDataType);
				}
				
				// The eight-argument constructor builds a direct-reference detail carrying
				// process, entity and property location.
				detail = new AbnormalBaseDataDetail(procName, procNumber,entityName, propName, propLocation,
						baseDataNumber, baseDataTypeName, errorType);
				detail.setBaseDataType(baseDataType);
				details.add(detail);
			}
			
			procBaseDatasRefedDatas = baseData.getProcBaseDataRefedDatas();
			// Indirect references have no node or property, so they skip property resolution and
			// use the six-argument constructor.
			for(int i=0,size = procBaseDatasRefedDatas.size();i< size;i++) {
				ProcBaseDataRefedDataInfo procBaseDataRefedData = procBaseDatasRefedDatas.get(i);
				procBaseDataTypeName = procBaseDataRefedData.getBaseDataTypeName();
				procBaseDataName = procBaseDataRefedData.getBaseDataName();
				procBaseDataNumber = procBaseDataRefedData.getBaseDataNumber();
				baseDataNumber = procBaseDataRefedData.getNumber();
				baseDataType = procBaseDataRefedData.getType();
				errorType = procBaseDataRefedData.getErrorType();
				baseDataTypeName = "";
				if(BaseDataErrorType.METADATAERROR.getValue() == errorType) {
					baseDataTypeName = "ERROR";
				}else {
					baseDataTypeName = this.getEntityName(baseDataType);
				}
				
				detail = new AbnormalBaseDataDetail(procBaseDataTypeName, procBaseDataName,procBaseDataNumber,baseDataNumber,
						baseDataTypeName,errorType);
				detail.setBaseDataType(baseDataType);
				// The process number comes from the referenced item itself, not from the enclosing
				// record.
				detail.setProcNumber(procBaseDataRefedData.getProcNumber());
				details.add(detail);
			}
			
		}
		return details;
	}
	
	/**
	 * Returns a value from entityNumberNameMap when it has one; otherwise reads the display name
	 * from EntityMetadataCache without storing it back in the map.
	 */
	private String getEntityName(String entityNumber) {
		String entityName = this.entityNumberNameMap.get(entityNumber);
		if(entityName == null) {
			MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityNumber);
			return String.valueOf(mainEntity.getDisplayName());
		}
		return entityName;
	}
	
	/**
	 * Looks up the cached model and fetches it from GraphCodecUtils on a miss; a null result is
	 * stored but, failing the null check, is fetched again next time.
	 */
	private DomainModelType getDomainModel(String modelType) {
		DomainModelType domainModel = this.domainModelMap.get(modelType);
		if(domainModel == null) {
			domainModel = GraphCodecUtils.getDomainType(modelType);
			this.domainModelMap.put(modelType, domainModel);
		}
		return domainModel;
	}
	
	/**
	 * Searches the process's model first, then each extended model, caching the first match by
	 * node type; returns null if none defines it, and that miss is not cached.
	 */
	private NodeModel getNodeModel(String modelType,String nodeType) {
		NodeModel nodeModel = this.elementTypeMap.get(nodeType);
		if(nodeModel != null) {
			return nodeModel;
		}
		DomainModelType domainModel = this.getDomainModel(modelType);
		ElementType elementType = domainModel.getElementType(nodeType);
		if(elementType == null) {
			for(String extModelId:this.extendModelIds) {
				domainModel = this.getDomainModel(extModelId);
				elementType = domainModel.getElementType(nodeType); 
				if(elementType != null) {
					nodeModel = new NodeModel(elementType);
					this.elementTypeMap.put(nodeType, nodeModel);
					break;
				}
			}
		}else {
			nodeModel = new NodeModel(elementType);
			this.elementTypeMap.put(nodeType, nodeModel);
		}
		
		return nodeModel;
	}
	
	/**
	 * Returns null when the node type is unknown or the node has no property with that name.
	 */
	private Property getProperty(String modelType, String nodeType,String propNumber) {
		NodeModel nodeModel = this.getNodeModel(modelType, nodeType);
		if(nodeModel == null) {
			return null;
		}
		return nodeModel.getProperty(propNumber); 
	}
	
	/**
	 * Prefers the editor's bizGroupName over the property's group, and joins node, group and
	 * property name with "->", leaving out the group when neither is set.
	 */
	private String getPropLocation(String nodeName,Property property) {
		String groupName = null;
		Map<String, Object> editor = null;
		editor = property.getEditor();
		if(editor != null) {
			// The editor value is cast, so a non-String bizGroupName would throw here.
			groupName = (String) editor.get("bizGroupName");
		}
		if(groupName == null && property.getGroup() != null) {
			groupName = String.valueOf(property.getGroup());
		}
		String propName = String.valueOf(property.getName());
		if(groupName != null) {
			return String.format("%s->%s->%s", nodeName,groupName,propName);
		}else {
			return String.format("%s->%s", nodeName,propName);
		}
	}
	/**
	 * Indexes an element type's properties by property name for constant-time lookup; when two
	 * properties share a name, the later one wins.
	 */
	private static class NodeModel{
		
		private Map<String,Property> propMap = null;
		
		protected NodeModel(ElementType elementType) {
			this.initPropertyMap(elementType.getProperties());
		}
		
		private void initPropertyMap(List<Property> properties) {
			String propNumber;
			Property property;
			this.propMap = new HashMap<>(properties.size());
			for(int i=0,size = properties.size(); i< size;i++) {
				property = properties.get(i);
				propNumber = property.getPropertyName();
				this.propMap.put(propNumber, property);
			}
		}
		
		/**
		 * Returns null for a name the element type does not define.
		 */
		protected Property getProperty(String number) {
			return this.propMap.get(number);
		}
	}
}
