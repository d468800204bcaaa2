/* Stand-in for the host platform's field of a data set row: a name and its JDBC type. */
package kd.bos.algo;

public class Field implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int sqlType;

    public Field(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    @Override
    public String toString() {
        return name;
    }
}
