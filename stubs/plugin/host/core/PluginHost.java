/*
 * Plain stand-in for the outside plugin framework. A plugin is a file under the app's storage,
 * <base>/plugins/<name>/<version> (base: the app's local files, the folder dfs:// paths resolve to);
 * starting one and loading its manager are recorded, nothing is run. The grant and encryption keys
 * are not checked.
 */
package plugin.host.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginHost {
    private static final PluginHost INSTANCE = new PluginHost();

    private File baseDir;
    private final Map<String, String> started = new ConcurrentHashMap<>();
    private final Map<String, String> managers = new ConcurrentHashMap<>();

    public static PluginHost getInstance() {
        return INSTANCE;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    private File pluginFile(String pluginName, String version) {
        return new File(this.baseDir, "plugins/" + pluginName + "/" + version);
    }

    /** 0 when the plugin is started, -1 when it is not downloaded. */
    public int startPlugin(String pluginName, String version, String localRelePath, long grantKey, String encryptKey) {
        if (!isPluginDownloaded(pluginName, version)) {
            return -1;
        }
        this.started.put(pluginName, version);
        return 0;
    }

    /** Makes the file at localRelePath (under the base) the plugin's file: 0 when done, -1 otherwise. */
    public int overridePluginFile(String pluginName, String version, String localRelePath) {
        File target = pluginFile(pluginName, version);
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(new File(this.baseDir, localRelePath));
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (Exception e) {
            target.delete();
            return -1;
        }
    }

    public boolean isPluginDownloaded(String pluginName, String version) {
        return pluginFile(pluginName, version).isFile();
    }

    /** Loads the started plugin's manager class: its name, or null when the plugin is not started. */
    public String loadPluginManager(String pluginName, String className) {
        if (!this.started.containsKey(pluginName)) {
            return null;
        }
        this.managers.put(pluginName, className);
        return className;
    }

    public Object getPluginManager(String pluginName) {
        return this.managers.get(pluginName);
    }
}
