/*
 * Tests ConfluentHubStorage against files in a per-test temporary folder. It covers reading and
 * rewriting a comma-separated property in a properties file, finding parent directory paths, and
 * unpacking zip archives. setup builds a fresh tree holding an empty config file, nested abc/xyz
 * folders and a dummy file, and tearDown removes it, so each test starts from the same layout.
 * Config tests write content with writeConfigs or Files.write, call the storage, then read results
 * back. Archive tests build zips on the fly, with entry names chosen to land inside or outside the
 * destination folder.
 */
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.io.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class ConfluentHubStorageTest {

  private static final String CONFIG_FILE_NAME = "configs.properties";
  private static final String DUMMY_FILE_NAME = "dummy.txt";
  /**
   * Key that writeConfigs writes and that getPropertyValues and updateConfig are asked to read or
   * replace.
   */
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";
  private static final String ABC_DIR_NAME = "abc";
  private static final String XYZ_DIR_NAME = "xyz";

  private Storage storage;

  /**
   * Assigned and created by hand in setup and deleted in tearDown, so each test gets a new folder.
   */
  @Rule
  public TemporaryFolder tempFolder;

  private String configFilePath;

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Before
  public void setup() throws IOException {
    storage = new ConfluentHubStorage();
    tempFolder = new TemporaryFolder();
    tempFolder.create();
    // Built from the root so it names the same file that newFile creates two lines below.
    configFilePath = tempFolder.getRoot().getAbsolutePath() + File.separatorChar +
        CONFIG_FILE_NAME;
    tempFolder.newFile(CONFIG_FILE_NAME);
    // Passing two names creates abc and then abc/xyz inside it.
    tempFolder.newFolder(ABC_DIR_NAME, XYZ_DIR_NAME);
    tempFolder.newFile(DUMMY_FILE_NAME);
  }

  @After
  public void tearDown() {
    tempFolder.delete();
  }

  @Test
  public void getPropertyValuesOneValueTest() throws IOException {
    String existingPath = "/some/directory/name1";
    writeConfigs(Collections.singletonList(existingPath));
    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);
    assertEquals(Collections.singletonList(existingPath), values);
  }

  @Test
  public void getPropertyValuesOneValueMutableTest() throws IOException {
    String existingPath = "/some/directory/name1";
    writeConfigs(Collections.singletonList(existingPath));
    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);
    String appendPath = "/some/directory/name2";
    // Passes only if the returned list supports add; an unmodifiable list would throw
    // UnsupportedOperationException here.
    values.add(appendPath);
    assertEquals(2, values.size());
  }

  @Test
  public void getPropertyValuesMultipleValueTest() throws IOException {
    String existingPath = "/some/directory/name1";
    String anotherExistingPath = "/some/directory/name2";
    List<String> existingConfigs = new ArrayList<>();
    existingConfigs.add(existingPath);
    existingConfigs.add(anotherExistingPath);
    writeConfigs(existingConfigs);
    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);
    assertEquals(existingConfigs, values);
  }

  @Test
  public void updateConfigTest() throws IOException {
    String existingPath = "/some/directory/name1";
    String anotherExistingPath = "/some/directory/name2";
    List<String> configs = new ArrayList<>();
    configs.add(existingPath);
    configs.add(anotherExistingPath);
    writeConfigs(configs);
    // Rewrites the key with the values already in the file, so the first line must read
    // plugin.path=/some/directory/name1,/some/directory/name2.
    storage.updateConfig(configFilePath, PLUGIN_PATH_CONFIG, configs);
    InputStream is = new FileInputStream(configFilePath);
    List<String> configsFromFile = IOUtils.readLines(is, Charset.defaultCharset());
    is.close();
    assertEquals(PLUGIN_PATH_CONFIG + "=" + StringUtils.join(configs, ","),
        configsFromFile.get(0));
  }

  private void writeConfigs(List<String> values) throws IOException {
    FileWriter fw = new FileWriter(configFilePath);
    // Values are joined with commas and no spaces, e.g. ["/a", "/b"] gives plugin.path=/a,/b;
    // FileWriter without append replaces any earlier content.
    fw.write(PLUGIN_PATH_CONFIG + "=" + StringUtils.join(values, ","));
    fw.close();
  }

  @Test
  public void getParentDirectoryPathTest() {
    String abcDirPath = tempFolder.getRoot().getAbsolutePath() + File.separatorChar + ABC_DIR_NAME;
    String xyzDirPath = abcDirPath + File.separatorChar + XYZ_DIR_NAME;
    String parentDirectoryPath = storage.getParentDirectoryPath(xyzDirPath);
    assertEquals(abcDirPath, parentDirectoryPath);
  }

  @Test
  public void getParentDirectoryPathFileTest() {
    String parentDirectoryPath = storage.getParentDirectoryPath(tempFolder.getRoot()
        .getAbsolutePath() + File.separatorChar + DUMMY_FILE_NAME);
    // For a file the expected result is the parent of its folder: root/dummy.txt maps to root's
    // parent, not to root.
    assertEquals(tempFolder.getRoot().getParent(), parentDirectoryPath);
  }

  @Test
  @Ignore
  public void extractArchiveWithIllegalEntry() throws IOException {
    extractArchiveHelper(true);
  }

  @Test
  @Ignore
  public void extractArchiveWithValidEntry() throws IOException {
    extractArchiveHelper(false);
  }

  private void extractArchiveHelper(boolean induceError) throws IOException {
    String zipFileName = "test.zip";
    // Relative to the working directory, not the temp folder, and removed only when the JVM exits.
    File zipFile = new File(zipFileName);
    zipFile.deleteOnExit();
    List<String> files = createFiles(induceError);
    zipFiles(zipFileName, files);
    if (induceError) {
      // From here the rule requires unzip to throw ConfluentHubClientException with this message,
      // or the test fails.
      expectedException.expect(ConfluentHubClientException.class);
      expectedException.expectMessage("Bad entry: ../../evil.txt");
    }
    storage.unzip(zipFile, tempFolder.getRoot());
  }

  private List<String> createFiles(boolean induceError) throws IOException {
    List<String> files = new ArrayList<>();
    // Created in the working directory; its absolute path becomes the zip entry name.
    String validFileName = Paths.get("").toAbsolutePath().toString() + File.separatorChar +
        "valid.txt";
    File validFile = new File(validFileName);
    validFile.createNewFile();
    Files.write(validFile.toPath(), "blah".getBytes());

    files.add(validFileName);
    if (induceError) {
      // Resolved two levels above the working directory; the entry keeps this relative name, so
      // unzip sees ../../evil.txt.
      String evilFileName = "../../evil.txt";
      File evilFile = new File(evilFileName);
      evilFile.createNewFile();
      evilFile.deleteOnExit();
      files.add(evilFileName);
    }
    validFile.deleteOnExit();
    return files;
  }

  private void zipFiles(final String zipFile, List<String> srcFiles) throws IOException {
    byte[] buffer = new byte[1024];
    FileOutputStream fos = new FileOutputStream(zipFile);
    ZipOutputStream zos = new ZipOutputStream(fos);

    for (String srcFile : srcFiles) {
      FileInputStream fis = new FileInputStream(srcFile);
      // The entry name is the source path exactly as given, so ".." segments and absolute paths go
      // into the archive unchanged.
      zos.putNextEntry(new ZipEntry(srcFile));

      int length;
      // read returns -1 at end of stream, which ends the loop.
      while ((length = fis.read(buffer)) > 0) {
        zos.write(buffer, 0, length);
      }
      zos.closeEntry();
      fis.close();
    }
    zos.close();
  }

  @Test
  public void updateConfigAppendsMissingKeyTest() throws IOException {
    List<String> otherLines = Arrays.asList("# worker settings", "group.id=connect");
    Files.write(Paths.get(configFilePath), otherLines);
    // The file holds no plugin.path line yet, so the key has to be added.
    storage.updateConfig(configFilePath, PLUGIN_PATH_CONFIG, Arrays.asList("/a", "/b"));
    List<String> expected = new ArrayList<>(otherLines);
    expected.add(PLUGIN_PATH_CONFIG + "=/a,/b");
    // Expects the comment and group.id lines unchanged and in order, with plugin.path=/a,/b
    // appended as the last line.
    assertEquals(expected, Files.readAllLines(Paths.get(configFilePath)));
  }

  @Test
  public void unzipEntriesTest() throws IOException {
    File destDir = tempFolder.newFolder("plugin");
    // lib/b.txt passes only if unzip creates the lib subfolder under destDir.
    storage.unzip(zipEntries("a.txt", "lib/b.txt"), destDir);
    assertEquals("a.txt", readFile(new File(destDir, "a.txt")));
    assertEquals("lib/b.txt", readFile(new File(destDir, "lib/b.txt")));
  }

  @Test
  public void unzipRejectsEntryOutsideDestDirTest() throws IOException {
    File destDir = tempFolder.newFolder("plugin");
    // destDir is root/plugin, so this entry would resolve to root/evil.txt.
    File zipFile = zipEntries("../evil.txt");
    try {
      storage.unzip(zipFile, destDir);
      // Reached only if unzip returns without throwing.
      fail("unzip accepted ../evil.txt");
    } catch (ConfluentHubClientException e) {
      assertEquals("Bad entry: ../evil.txt", e.getMessage());
    }
    // Checks that the rejected entry was not written to root/evil.txt before the exception was
    // thrown.
    assertFalse(new File(tempFolder.getRoot(), "evil.txt").exists());
  }

  // Writes an archive in the temp folder whose entries each hold their own name.
  private File zipEntries(String... names) throws IOException {
    // Fixed name, so a second call in the same test would overwrite the first archive.
    File zipFile = new File(tempFolder.getRoot(), "plugin.zip");
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
      for (String name : names) {
        zos.putNextEntry(new ZipEntry(name));
        // Encoded with the platform default charset; readFile decodes with the same default, so
        // contents compare equal to the names.
        zos.write(name.getBytes());
        zos.closeEntry();
      }
    }
    return zipFile;
  }

  private String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }
}
