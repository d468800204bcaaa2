/*
 * Named, ordered list of data validators that ExecDataValidator walks, logging the name at debug
 * level.
 */
package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of validators, run in the order they were added.
 */
public class DataValidatorSet {

    private final String name;
    private final List<DataValidatorImpl> validators = new ArrayList<>();

    public DataValidatorSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addValidator(DataValidatorImpl validator) {
        // Duplicates are kept, so a validator added twice runs twice.
        validators.add(validator);
    }

    public Collection<DataValidatorImpl> getValidators() {
        return validators;
    }
}
