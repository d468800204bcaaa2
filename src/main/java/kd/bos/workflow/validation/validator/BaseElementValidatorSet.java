/*
 * Named, ordered list of element validators that ExecBaseElementValidatorImpl walks; the name
 * appears in its debug log.
 */
package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of validators, run in the order they were added.
 */
public class BaseElementValidatorSet {

    private final String name;
    private final List<BaseElementValidatorImpl> validators = new ArrayList<>();

    public BaseElementValidatorSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addValidator(BaseElementValidatorImpl validator) {
        validators.add(validator);
    }

    /**
     * The live list is returned, so adding a validator while a run iterates it throws
     * ConcurrentModificationException.
     */
    public Collection<BaseElementValidatorImpl> getValidators() {
        return validators;
    }
}
