// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says of a plug-in. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
