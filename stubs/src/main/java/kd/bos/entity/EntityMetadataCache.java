// Stand-in for the Cosmic host's EntityMetadataCache: entity types read from the program's metadata on the class path.
package kd.bos.entity;

import kd.bos.host.data.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return Metadata.type(entityName);
    }
}
