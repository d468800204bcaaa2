/*
 * Loads every category sorted by number and builds a tree under a synthetic root with id "0". The
 * first pass creates a node per category keyed by its id text. The second attaches each node to
 * its parent's node.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;

/**
 * 模板分类树：根节点下挂没有上级的分类，其余分类挂在上级下。
 */
public class GetProcTemplateCategoryTreeCmd implements Command<TreeNode>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String ROOT = "0";

    @Override
    public TreeNode execute(CommandContext commandContext) {
        TreeNode root = new TreeNode(null, ROOT, "root");
        List<ProcTemplateCategoryEntity> categories = commandContext.getProcTemplateCategoryEntityManager()
            .findByQueryFilters(new QFilter[0], null, "number");
        Map<String, TreeNode> nodes = new HashMap<>();
        nodes.put(ROOT, root);
        for (ProcTemplateCategoryEntity c : categories) {
            // A category with no parent is given the root id as its parent.
            String parent = c.getParentId() == null ? ROOT : String.valueOf(c.getParentId());
            // The label is the category's locale name, or its number when it has no name.
            nodes.put(String.valueOf(c.getId()), new TreeNode(parent, String.valueOf(c.getId()),
                c.getName() == null ? c.getNumber() : c.getName().getLocaleValue()));
        }
        // A second pass is needed because a parent may sort after its child and would not exist
        // yet in the first pass.
        for (ProcTemplateCategoryEntity c : categories) {
            TreeNode node = nodes.get(String.valueOf(c.getId()));
            // A parent id that matches no loaded category puts the node under the root. Siblings
            // keep the number order of the query.
            nodes.getOrDefault(node.getParentid(), root).addChild(node);
        }
        return root;
    }
}
