// Stand-in for the host platform: entity types by number, from host.Metadata.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String number) {
        return new kd.bos.entity.operate.Operations(Metadata.entity(number).entity);
    }

    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(Metadata.entity(number).entity);
    }
}
