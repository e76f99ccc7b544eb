// Stand-in for the host platform: a code rule of an entity: a prefix and a serial length.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;
    private final String entity;

    public CodeRuleInfo(Object id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    public Object getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }
}
