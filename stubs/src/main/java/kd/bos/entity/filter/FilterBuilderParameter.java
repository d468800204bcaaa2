/* Stand-in for the host platform's filter build settings: entity, condition and value hook. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityType;

public class FilterBuilderParameter {
    private final IDataEntityType entityType;
    private final FilterCondition filterCondition;
    private IFilterValueSetter filterValueSetter;
    private boolean needParse;
    private boolean checkInput;

    public FilterBuilderParameter(IDataEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public IFilterValueSetter getFilterValueSetter() {
        return filterValueSetter;
    }

    public FilterBuilderParameter setFilterValueSetter(IFilterValueSetter filterValueSetter) {
        this.filterValueSetter = filterValueSetter;
        return this;
    }

    public FilterBuilderParameter setNeedParse(boolean needParse) {
        this.needParse = needParse;
        return this;
    }

    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
        return this;
    }
}
