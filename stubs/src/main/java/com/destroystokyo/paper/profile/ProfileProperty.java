package com.destroystokyo.paper.profile;

/** Stand-in for Paper's ProfileProperty: a signed property of a game profile, such as "textures". */
public record ProfileProperty(String name, String value, String signature) {
    public String getName() { return name; }
}
