/*
 * Turns the relation tree into flat card and line lists for the client. afterInitBillRelations
 * collects cards into layers by breadth-first distance from the root, places each card by layer
 * and index, writes card and line maps into the graph data, finds the current bill's card and
 * calls afterLayout last. place and afterLayout are the extension points subclasses override to
 * change positions or build more from the result.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

/**
 * 客户端渲染：输出卡片（含层级与层内序号、默认位置）和连线，由前端布局绘制
 */
public class BillRelationGraphClientRender extends AbstractBillRelationGraphRender {

    /**
     * Distance of the first card from the top and left edges, and the space between neighbouring
     * cards, in the units of card width and height.
     */
    protected static final int MARGIN = 40;
    protected static final int GAP = 60;

    public BillRelationGraphClientRender(int stackLimit, String permStrategy) {
        super(stackLimit, permStrategy);
    }

    @Override
    protected void afterInitBillRelations(BillRelation root, BillRelationGraphData graphData,
            Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pluginMap) {
        // Only resource ids present in this map become cards; collect skips every other node when
        // placing cards and drawing edges.
        Map<String, BillRelation> cardMap = getNodeRelationMap(relMap);
        List<List<BillRelation>> layers = new ArrayList<>();
        List<BillRelation[]> edges = new ArrayList<>();
        // Fills layers and edges in place; when no node is a card, layers stays empty and no cards
        // or lines are written.
        collect(root, relMap, cardMap, layers, edges);
        for (int level = 0; level < layers.size(); level++) {
            List<BillRelation> layer = layers.get(level);
            for (int index = 0; index < layer.size(); index++) {
                BillRelation relation = layer.get(index);
                // Placement must come before the map is built, because x and y are read right
                // below.
                place(relation, level, index);
                Map<String, Object> card = new LinkedHashMap<>();
                // Cards are keyed by resource id, the same ids the lines below use for source and
                // target.
                card.put("id", relation.getResourceId(relMap));
                card.put("level", level);
                card.put("index", index);
                card.put("x", relation.getX());
                card.put("y", relation.getY());
                card.put("width", relation.getWidth());
                card.put("height", relation.getHeight());
                card.put("root", relation.isRoot());
                card.put("stacked", relation instanceof StackedBillRelation);
                card.put("datas", relation.getDatas());
                graphData.getCards().add(card);
            }
        }
        for (BillRelation[] edge : edges) {
            Map<String, String> line = new HashMap<>(4);
            line.put("source", edge[0].getResourceId(relMap));
            line.put("target", edge[1].getResourceId(relMap));
            graphData.getLines().add(line);
        }
        // Stays null when the current bill has no node of its own and no stacked card holds its
        // key.
        graphData.setCurrentCardId(findCurrentCardId(relMap));
        // Called last so overrides see final positions and the filled card and line lists.
        afterLayout(graphData, relMap, layers, edges);
    }

    /**
     * Walks the tree breadth first from the root. Each card is placed in the first layer that
     * reaches it; virtual nodes take a layer but get no card, and edges from or to them are not
     * drawn. Edges are kept once per pair of cards.
     */
    private void collect(BillRelation root, Map<String, BillRelation> relMap, Map<String, BillRelation> cardMap,
            List<List<BillRelation>> layers, List<BillRelation[]> edges) {
        // Keyed by object identity, not equals, so each node instance is queued at most once and
        // keeps the depth of the first path that reached it.
        Map<BillRelation, Integer> depth = new IdentityHashMap<>();
        // Resource ids already given a layer; a card reached again through a longer path keeps its
        // first, shallowest layer.
        Set<String> placed = new HashSet<>();
        Set<String> edgeKeys = new HashSet<>();
        Queue<BillRelation> queue = new LinkedList<>();
        depth.put(root, 0);
        queue.add(root);
        // A virtual root has no card, so its children move up to layer 0. E.g. root depth 0, child
        // depth 1 goes to layer 0, grandchild depth 2 to layer 1.
        int offset = root.isVirtual() ? 1 : 0;
        while (!queue.isEmpty()) {
            BillRelation current = queue.poll();
            int level = depth.get(current);
            String id = current.getResourceId(relMap);
            // A node counts as a card only if it is not virtual, has a resource id and that id is
            // in cardMap.
            boolean card = !current.isVirtual() && id != null && cardMap.containsKey(id);
            if (card && placed.add(id)) {
                // Only the root has depth 0, so with a virtual root no card gets a negative layer;
                // the clamp keeps it at 0 regardless.
                int layer = Math.max(level - offset, 0);
                // Adds empty layers until the index exists, so a depth holding only virtual nodes
                // leaves an empty layer behind.
                while (layers.size() <= layer) {
                    layers.add(new ArrayList<>());
                }
                // The card object comes from cardMap, not the visited node, so every path to the
                // same id yields the same card.
                layers.get(layer).add(cardMap.get(id));
            }
            for (BillRelation target : current.getTargets()) {
                String targetId = target.getResourceId(relMap);
                // Both ends must be cards; the key makes each ordered pair unique, so A to B is
                // kept once while B to A is a separate edge.
                if (card && !target.isVirtual() && targetId != null && cardMap.containsKey(targetId)
                        && edgeKeys.add(id + "->" + targetId)) {
                    edges.add(new BillRelation[] {cardMap.get(id), cardMap.get(targetId)});
                }
                // Edges were read before this check, so a node already seen still contributes its
                // incoming edge but is not queued again.
                if (!depth.containsKey(target)) {
                    depth.put(target, level + 1);
                    queue.add(target);
                }
            }
        }
    }

    /**
     * Default position: one column per layer, cards of a layer from top to bottom.
     */
    protected void place(BillRelation relation, int level, int index) {
        // E.g. width 200, height 80: level 2 gives x 40 + 2 × 260 = 560, index 1 gives y 40 + 140
        // = 180.
        relation.setX(MARGIN + level * (relation.getWidth() + GAP));
        relation.setY(MARGIN + index * (relation.getHeight() + GAP));
    }

    /**
     * Hook for renders that build more from the laid-out cards.
     */
    protected void afterLayout(BillRelationGraphData graphData, Map<String, BillRelation> relMap,
            List<List<BillRelation>> layers, List<BillRelation[]> edges) {
        // The base hook only logs the layer and line counts at debug level.
        logger.debug(String.format("bill relation graph: %s layers, %s lines", layers.size(), edges.size()));
    }

    /**
     * The card of the current bill: its own card, or the stacked card that holds it.
     */
    private String findCurrentCardId(Map<String, BillRelation> relMap) {
        // First tries the current bill's own node through its unique key.
        BillRelation current = relMap.get(BizFlowGraphUtil.getUniqueKey(currentEntityNumber, currentBusinessKey));
        if (current != null) {
            return current.getResourceId(relMap);
        }
        // Otherwise scans for a stacked node holding the key; a null current entity matches any
        // entity, and the first match in map order wins.
        for (BillRelation relation : relMap.values()) {
            if (relation instanceof StackedBillRelation
                    && (currentEntityNumber == null || currentEntityNumber.equals(relation.getEntityNumber()))
                    && ((StackedBillRelation) relation).getStackedBusKeys().contains(currentBusinessKey)) {
                return relation.getResourceId(relMap);
            }
        }
        return null;
    }
}
