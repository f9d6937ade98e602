// Stand-in server: one class loader per plug-in, its own classes first, so every server gets fresh ones.
package standin.server;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;

/** The server's classes come from the parent; those of left-out stand-in plug-ins are not found. */
final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final List<String> hiddenPackages;

    PluginClassLoader(URL source, ClassLoader parent, Collection<String> hiddenPackages) {
        super(new URL[]{source}, parent);
        this.hiddenPackages = List.copyOf(hiddenPackages);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String hidden : hiddenPackages) {
            if (name.startsWith(hidden)) {
                throw new ClassNotFoundException(name);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !name.startsWith("java.")) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    // the server's
                }
            }
            if (loaded == null) {
                loaded = super.loadClass(name, false);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
