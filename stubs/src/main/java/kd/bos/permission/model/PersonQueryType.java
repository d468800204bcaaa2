/* Stand-in for the host platform's kinds of person query (relations in the organisation). */
package kd.bos.permission.model;

public enum PersonQueryType {
    MANAGER_OF_ORG(1), MANAGER_OF_SUPERIOR(2), MANAGER_OF_INDIRECT_SUPERIOR(3), ALL_OF_ORG(4), ALL_OF_ORG_INCLUDE_SUB(5),
    ALL_OF_EQUATIVE(6), ALL_OF_SUBORDINATE(7), ALL_OF_INDIRECT_SUBORDINATE(8);

    private final int value;

    PersonQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
