// Stand-in for the Cosmic host's MainEntityType: a main entity type from metadata/entities/<name>.json.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
