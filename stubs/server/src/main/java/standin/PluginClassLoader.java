// Stand-in for a Paper server (not Paper's code): each plug-in's own class loader.
package standin;

import java.net.URL;
import java.net.URLClassLoader;

/** Looks in the plug-in's own jar or folder first, then the server, then the other plug-ins. */
final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Plugins plugins;

    PluginClassLoader(URL path, ClassLoader parent, Plugins plugins) {
        super(new URL[] {path}, parent);
        this.plugins = plugins;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> found = ownClass(name);
        if (found == null) {
            try {
                found = getParent().loadClass(name);
            } catch (ClassNotFoundException missing) {
                found = plugins.classOfAnother(name, this);
                if (found == null) {
                    throw missing;
                }
            }
        }
        if (resolve) {
            resolveClass(found);
        }
        return found;
    }

    /** A class of this plug-in's own path, or null. */
    Class<?> ownClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null && !name.startsWith("java.")) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException missing) {
                    return null;
                }
            }
            return found;
        }
    }
}
