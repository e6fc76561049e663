package io.confluent.connect.hub.io;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The files a plugin install touches: a worker's properties file and plugin archives. */
public interface Storage {

  /** The key's comma-separated values, trimmed, in a list the caller can add to. */
  List<String> getPropertyValues(String configFilePath, String key) throws IOException;

  /** Sets the key's line to key=v1,v2,..., appending it if missing; other lines stay. */
  void updateConfig(String configFilePath, String key, List<String> values) throws IOException;

  /** A directory's parent; for a file, the parent of the directory holding it. */
  String getParentDirectoryPath(String path);

  /** Extracts every entry under destDir; an entry resolving outside it is refused. */
  void unzip(File zipFile, File destDir) throws IOException;
}
