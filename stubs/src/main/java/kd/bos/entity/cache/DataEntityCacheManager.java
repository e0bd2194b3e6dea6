// Stand-in for the Cosmic host's DataEntityCacheManager: the data cache of an entity type. The stand-in's
// "FromCache" loads always read the database, so there is no cached copy to drop.
package kd.bos.entity.cache;

public class DataEntityCacheManager {
    private final String entityName;

    public DataEntityCacheManager(String entityName) {
        this.entityName = entityName;
    }

    public void removeByDt() {
        // nothing is cached for this.entityName: loads from cache read the database
    }
}
