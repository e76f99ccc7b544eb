// Stand-in for the host platform: the operations an entity declares (metadata op.<key>).
package kd.bos.entity.operate;

public class Operations {
    private final String entity;

    public Operations(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** The key of the entity's save operation. */
    public String getSave() {
        return "save";
    }
}
