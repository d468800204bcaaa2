/* Stand-in for the host platform's base data entity type: a main entity with number and name fields. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    protected String numberProperty = "number";
    protected String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
