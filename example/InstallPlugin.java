import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.io.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

// Installs a plugin archive: java -cp target/classes example/InstallPlugin.java
//     <archive.zip> <plugins-dir>/<name> <worker.properties>
public class InstallPlugin {

  private static final String PLUGIN_PATH_CONFIG = "plugin.path";

  public static void main(String[] args) throws IOException {
    Storage storage = new ConfluentHubStorage();
    File pluginDir = new File(args[1]);
    String configFilePath = args[2];
    storage.unzip(new File(args[0]), pluginDir);
    // The worker's plugin.path lists the folder holding the plugin, not the plugin itself.
    String pluginsDir = storage.getParentDirectoryPath(pluginDir.getAbsolutePath());
    List<String> paths = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);
    if (!paths.contains(pluginsDir)) {
      paths.add(pluginsDir);
    }
    storage.updateConfig(configFilePath, PLUGIN_PATH_CONFIG, paths);
    System.out.println(PLUGIN_PATH_CONFIG + "=" + String.join(",", paths));
  }
}
