/*
 * Plain stand-in for the outside plugin framework (TODO issue 5).
 */
package plugin.host.core;

public class PluginHost {
    private static final PluginHost INSTANCE = new PluginHost();

    public static PluginHost getInstance() {
        return INSTANCE;
    }

    public int startPlugin(String pluginName, String version, String localRelePath, long grantKey, String encryptKey) {
        return -1;
    }

    public int overridePluginFile(String pluginName, String version, String localRelePath) {
        return -1;
    }

    public boolean isPluginDownloaded(String pluginName, String version) {
        return false;
    }

    public String loadPluginManager(String pluginName, String className) {
        return null;
    }

    public Object getPluginManager(String pluginName) {
        return null;
    }
}
