/* Stand-in for the host platform's ORM query hints. */
package kd.bos.orm;

public class ORMHint {
    private boolean loadMultiLang;

    public boolean isLoadMultiLang() {
        return loadMultiLang;
    }

    /** Multi-language fields of the entity come back with all their languages. */
    public void setLoadMultiLang(boolean loadMultiLang) {
        this.loadMultiLang = loadMultiLang;
    }
}
