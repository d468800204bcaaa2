package kd.bos.workflow.service;

import java.util.List;

import kd.bos.permission.model.PersonQueryParam;

/**
 * 流程人员服务
 */
public interface WorkflowUserService {

    /**
     * 按查询参数（组织、岗位、汇报关系等）取人员id
     */
    List<Long> getPerson(PersonQueryParam personQueryParam);
}
