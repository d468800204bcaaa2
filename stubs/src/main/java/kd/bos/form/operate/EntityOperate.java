/* Stand-in for the host platform's entity operation as a form runs it. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class EntityOperate {
    private IFormView view;
    private OperateOption option;
    private String entityId;
    private String pageId;
    private String operateKey;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { this.listSelectedData = rows; }
}
