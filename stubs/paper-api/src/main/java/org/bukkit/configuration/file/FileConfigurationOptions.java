// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.configuration.file;

public final class FileConfigurationOptions {
    private boolean copyDefaults;

    /** With copyDefaults on, getKeys and save also take the defaults' keys. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
