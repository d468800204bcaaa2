package kd.bos.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.HostDatabase;
import kd.bos.message.Outbox;
import kd.bos.service.HostRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * Opens the host stand-in's database and request context, as the launcher does, and reaches the
 * project's registered classes by the names in src/main/resources/registrations.
 */
public abstract class HostTestSupport {

    @BeforeAll
    static void openHost() {
        HostDatabase.open();
        RequestContext rc = RequestContext.create();
        rc.setTenantId("kd");
        rc.setAccountId("1");
        rc.setUserId("1");
        rc.setUserName("admin");
        RequestContext.set(rc);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T registered(String key) {
        return (T) HostRegistry.newInstance(HostRegistry.get(key));
    }

    protected static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /** Saves an audit-flow model of a bill with its designer JSON and deploys it without publishing; gives the deployment. */
    protected static Long deployModel(String key, String bill, String graphJson) {
        return deployModel(key, bill, graphJson, "AuditFlow");
    }

    /** The same for a model of the type (AuditFlow, BizFlow). */
    protected static Long deployModel(String key, String bill, String graphJson, String type) {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        ModelEntity model = new ModelEntityImpl();
        model.setKey(key);
        model.setName(new LocaleString(key));
        model.setType(type);
        model.setEntraBill(bill);
        model.setEntraBillId(bill);
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", graphJson);
        repository.saveModel(model, resources);
        return deploy(key, model.getId());
    }

    /** Deploys a saved model without publishing; gives the deployment. */
    protected static Long deploy(String key, Long modelId) {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        DeploymentBuilder builder = repository.createDeployment();
        builder.addString(key + ".bpmn20.json", modelId,
                repository.getResourceById(((ModelEntity) repository.getModel(modelId)).getBPMNXMLID()));
        builder.activateProcessDefinitions();
        builder.name(key);
        return builder.deploy().getId();
    }

    /** What the outward channel kept in the outbox from the given place on (control calls left out). */
    protected static List<Map<String, Object>> kept(String channel, int from) {
        List<Map<String, Object>> all = Outbox.all();
        return all.subList(from, all.size()).stream().filter(m -> channel.equals(m.get("channel")) && !"InvokeControlMethod".equals(m.get("action")))
                .collect(Collectors.toList());
    }
}
