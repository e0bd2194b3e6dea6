// Stand-in for the Cosmic host's EntityType: the type of an entity (main entity or entry) built from the program's metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
