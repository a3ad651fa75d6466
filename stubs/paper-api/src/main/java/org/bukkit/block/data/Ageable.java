// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
