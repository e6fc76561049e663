/*
 * Reads and rewrites a key=value properties file line by line, and extracts zip archives beneath a
 * target directory. Reading and updating both find the key through indexOfKey, so they act on the
 * same line. unzip checks each entry's canonical path before writing it.
 */
package io.confluent.connect.hub.io;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ConfluentHubStorage implements Storage {

  @Override
  public List<String> getPropertyValues(String configFilePath, String key) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(configFilePath));
    int index = indexOfKey(lines, key);
    List<String> values = new ArrayList<>();
    if (index >= 0) {
      String line = lines.get(index);
      // Text after the first '=' is split, so "plugin.path= /a , /b" gives ["/a", "/b"]; an empty
      // value gives one empty string.
      for (String value : line.substring(line.indexOf('=') + 1).split(",")) {
        values.add(value.trim());
      }
    }
    return values;
  }

  @Override
  public void updateConfig(String configFilePath, String key, List<String> values)
      throws IOException {
    Path path = Paths.get(configFilePath);
    List<String> lines = new ArrayList<>(Files.readAllLines(path));
    String line = key + "=" + String.join(",", values);
    int index = indexOfKey(lines, key);
    if (index >= 0) {
      lines.set(index, line);
    } else {
      lines.add(line);
    }
    // The whole file is rewritten, with untouched lines kept in order.
    Files.write(path, lines);
  }

  @Override
  public String getParentDirectoryPath(String path) {
    File file = new File(path);
    // For directory "/opt/plugins/foo" or file "/opt/plugins/foo/x.jar", both give "/opt/plugins".
    File directory = file.isDirectory() ? file : file.getParentFile();
    return directory.getParent();
  }

  @Override
  public void unzip(File zipFile, File destDir) throws IOException {
    // Canonical form resolves ".." and links, so the prefix check compares real locations.
    Path destPath = destDir.getCanonicalFile().toPath();
    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
      for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
        // An absolute entry name lands under destDir too, as File joins it to its parent.
        File file = new File(destDir, entry.getName());
        // Path.startsWith matches whole name elements, so "/dest2/x" does not pass for "/dest".
        if (!file.getCanonicalFile().toPath().startsWith(destPath)) {
          throw new ConfluentHubClientException("Bad entry: " + entry.getName());
        }
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          file.getParentFile().mkdirs();
          Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static int indexOfKey(List<String> lines, String key) {
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      int separator = line.indexOf('=');
      // Only the first line whose trimmed text before '=' equals the key counts; lines without '='
      // are skipped.
      if (separator >= 0 && line.substring(0, separator).trim().equals(key)) {
        return i;
      }
    }
    return -1;
  }
}
