// Stand-in for the host platform: entity types by number, from host.Metadata.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(Metadata.entity(number).entity);
    }
}
