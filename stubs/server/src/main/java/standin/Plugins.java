// Stand-in for a Paper server (not Paper's code): loads plug-ins, their commands and permissions,
// and dispatches events to their listeners.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Plugins implements PluginManager {
    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    private record Loaded(JavaPlugin plugin, PluginClassLoader loader) {
    }

    private record Handler(Listener listener, Method method, Class<?> eventType, EventPriority priority,
                           boolean ignoreCancelled, Plugin plugin) {
    }

    private final StandInServer server;
    private final Scheduler scheduler;
    private final List<Loaded> loaded = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    Plugins(StandInServer server, Scheduler scheduler) {
        this.server = server;
        this.scheduler = scheduler;
    }

    /** Reads each path's plugin.yml and builds the main classes, after the plug-ins they depend on. */
    void load(List<File> paths) throws IOException {
        List<YamlConfiguration> descriptions = new ArrayList<>();
        List<PluginClassLoader> loaders = new ArrayList<>();
        for (File path : paths) {
            PluginClassLoader loader = new PluginClassLoader(path.toURI().toURL(), getClass().getClassLoader(), this);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IOException("No plugin.yml in " + path);
            }
            try (InputStreamReader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                descriptions.add(YamlConfiguration.loadConfiguration(reader));
            }
            loaders.add(loader);
        }
        while (!descriptions.isEmpty()) {
            int next = 0;
            // A plug-in whose depend names a plug-in that is neither loaded nor pending still
            // loads here, whereas Paper refuses to load a plug-in whose hard dependency is
            // missing.
            while (next < descriptions.size() - 1 && waitsForAnother(descriptions.get(next), descriptions)) {
                next++;
            }
            create(descriptions.remove(next), loaders.remove(next));
        }
    }

    private static boolean waitsForAnother(YamlConfiguration description, List<YamlConfiguration> pending) {
        List<String> needs = new ArrayList<>(description.getStringList("depend"));
        needs.addAll(description.getStringList("softdepend"));
        for (YamlConfiguration other : pending) {
            if (needs.contains(other.getString("name"))) {
                return true;
            }
        }
        return false;
    }

    private void create(YamlConfiguration description, PluginClassLoader loader) throws IOException {
        String name = description.getString("name");
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, new Meta(name, description.getString("version")),
                    new File(server.workDir, "plugins/" + name), loader, server.logger("[" + name + "] "));
            if (description.get("commands") instanceof Map<?, ?> declared) {
                // Only the label is registered here: plugin.yml aliases are ignored, and a later
                // plug-in's label replaces an earlier one. Bukkit keeps the first plug-in's label,
                // and also registers the aliases and the label prefixed with the plug-in's name.
                declared.forEach((label, spec) -> commands.put(label.toString().toLowerCase(Locale.ROOT),
                        new PluginCommand(spec instanceof Map<?, ?> map && map.get("usage") != null
                                ? map.get("usage").toString() : "", plugin)));
            }
            if (description.get("permissions") instanceof Map<?, ?> declared) {
                declared.forEach((node, spec) -> {
                    if (spec instanceof Map<?, ?> map && map.get("default") != null) {
                        permissionDefaults.put(node.toString(), map.get("default").toString());
                    }
                });
            }
            loaded.add(new Loaded(plugin, loader));
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IOException("Cannot load " + name + ": " + exception, exception);
        }
    }

    void enableAll() {
        for (Loaded entry : loaded) {
            JavaPlugin plugin = entry.plugin();
            server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError exception) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
                disable(plugin);
            }
        }
    }

    void disableAll() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = loaded.get(i).plugin();
            if (plugin.isEnabled()) {
                server.getLogger().info("Disabling " + plugin.getName());
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    /** A class that another plug-in's jar holds, as Bukkit shares classes between plug-ins. */
    Class<?> classOfAnother(String name, PluginClassLoader asking) {
        for (Loaded entry : loaded) {
            if (entry.loader() != asking) {
                Class<?> found = entry.loader().ownClass(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here, and a handler in a non-public listener class fails when
        // invoked. Bukkit also registers the listener class's own non-public handler methods and
        // makes them accessible.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, method.getParameterTypes()[0], annotation.priority(),
                        annotation.ignoreCancelled(), plugin));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void callEvent(Event event) {
        // The protect-box check cancels the event before any handler runs, so even LOWEST handlers
        // see it cancelled. On Paper, the cancelling plug-in's handler acts only at its own
        // priority.
        if (event instanceof Cancellable cancellable && server.isProtected(event)) {
            cancellable.setCancelled(true);
        }
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.eventType().isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Loaded entry : loaded) {
            if (entry.plugin().getName().equals(name)) {
                return entry.plugin();
            }
        }
        return null;
    }
}
