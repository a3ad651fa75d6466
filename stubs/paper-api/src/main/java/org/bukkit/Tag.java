// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T> {
    /**
     * Built from name suffixes; Bukkit's server-fed LOGS also holds wood and hyphae.
     */
    Tag<Material> LOGS = ofSuffixes("_LOG", "_STEM");
    Tag<Material> LEAVES = ofSuffixes("_LEAVES");

    Set<T> getValues();

    boolean isTagged(T value);

    private static Tag<Material> ofSuffixes(String... suffixes) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            for (String suffix : suffixes) {
                if (material.isBlock() && material.name().endsWith(suffix)) {
                    values.add(material);
                }
            }
        }
        return new Tag<>() {
            public Set<Material> getValues() {
                return Set.copyOf(values);
            }

            public boolean isTagged(Material value) {
                return values.contains(value);
            }
        };
    }
}
