/*
 * Named, ordered list of process-level validators that ExecMainProcessValidator walks, logging the
 * name with the process number.
 */
package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of validators, run in the order they were added.
 */
public class MainProcessValidatorSet {

    private final String name;
    private final List<MainProcessValidatorImpl> validators = new ArrayList<>();

    public MainProcessValidatorSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addValidator(MainProcessValidatorImpl validator) {
        validators.add(validator);
    }

    public Collection<MainProcessValidatorImpl> getValidators() {
        // The live list is returned, not a copy, so changes show in later runs.
        return validators;
    }
}
