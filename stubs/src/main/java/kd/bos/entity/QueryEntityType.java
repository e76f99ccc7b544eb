// Stand-in for the host platform: the type of a query over an entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String entity) {
        super(entity);
    }

    public MainEntityType getMainEntityType() {
        return new MainEntityType(entity);
    }
}
