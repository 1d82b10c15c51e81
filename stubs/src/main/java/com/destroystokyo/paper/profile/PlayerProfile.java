package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for Paper's PlayerProfile: keeps its properties, one per name. */
public class PlayerProfile {
    private final Set<ProfileProperty> properties = new CopyOnWriteArraySet<>();

    public Set<ProfileProperty> getProperties() { return properties; }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }
}
