/*
 * Records the distinct business keys stacked into one bill relation: each new key raises the
 * stacked count, but only the first keys up to a limit read at construction are kept, in order. A
 * shared seen-set filters repeats across single, bulk and setter calls, so the count equals the
 * number of distinct keys ever added.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

public class StackedBillRelation extends BillRelation {
    /**
     * Counts every distinct key, including those past the limit.
     */
    private int stackedSize = 0;
    private List<String> stackedBusKeys = new ArrayList<>();
    private Set<String> addedBusKeys = new HashSet<>();
    private int stackIdsLimit;

    public StackedBillRelation() {
        this.cardData = new StackedBillCardData();
        this.stackIdsLimit = BizFlowGraphUtil.getBillRelationGraphStackIdsLimit();
    }

    public int getStackedSize() {
        return stackedSize;
    }

    @Override
    public StackedBillCardData getCardData() {
        return (StackedBillCardData)super.getCardData();
    }

    public List<String> getStackedBusKeys() {
        // Returns a copy, so callers cannot change the capped list.
        return new ArrayList<>(stackedBusKeys);
    }

    public void addStackedBusKey(String businessKey) {
        // Set.add returns false for a key seen before, so a repeat changes neither the count nor
        // the list.
        if(!this.addedBusKeys.add(businessKey)){
            return;
        }
        stackedSize++;
        int size = this.stackedBusKeys.size();
        if(size == stackIdsLimit){
            return;
        }
        this.stackedBusKeys.add(businessKey);
    }

    public void addStackedBusKeys(List<String> businessKeys) {
        // The filter adds to the seen-set as it goes, dropping keys from earlier calls and repeats
        // within this list.
        businessKeys = businessKeys.stream().filter(item -> addedBusKeys.add(item)).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(businessKeys)){
            return;
        }
        stackedSize += businessKeys.size();
        int size = this.stackedBusKeys.size();
        if(size == stackIdsLimit){
            return;
        }
        // Example: limit 3, two keys kept, four new keys: the count grows by four, num is 1, so
        // only the first new key is kept.
        if(size + businessKeys.size() > stackIdsLimit){
            int num = stackIdsLimit - stackedBusKeys.size();
            for (int i = 0; i < num; i++){
                stackedBusKeys.add(businessKeys.get(i));
            }
        }
        else{
            stackedBusKeys.addAll(businessKeys);
        }
    }

    /**
     * Appends to the existing keys rather than replacing them, and ignores null.
     */
    public void setStackedBusKeys(List<String> stackedBusKeys) {
        if(stackedBusKeys != null){
            this.addStackedBusKeys(stackedBusKeys);
        }
    }
}
