/*
 * Exercises unzip_plugin with archives the test writes into a temporary folder. unzip takes a file
 * path and unzipAssetKeyFile takes an asset key, and both extract under target_path. Each answers
 * true on success, and false when the source is missing or an entry would land outside the target.
 */
package com.cyvizo.unzip_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private DartSide dart;

  @Before
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  /**
   * Arguments alternate entry name and UTF-8 content, so an odd count runs past the array. Nested
   * names like dir/sub/b.txt are stored as they are, without separate directory entries.
   */
  private File zip(String... namesAndContents) throws Exception {
    File zip = folder.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndContents[i]));
        out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  /**
   * Builds the argument map with one source key plus target_path, then waits up to 10_000 for the
   * boolean reply.
   */
  private Object unzip(String method, String key, String value, File target) {
    Map<String, Object> args = new HashMap<>();
    args.put(key, value);
    args.put("target_path", target.getPath());
    return dart.call("unzip_plugin", method, args, 10_000).value;
  }

  @Test
  public void unzipExtractsNestedFolders() throws Exception {
    File target = new File(folder.getRoot(), "out");
    // dir and dir/sub exist only inside the entry name, so the plugin has to create them itself
    // while extracting.
    File zip = zip("a.txt", "first", "dir/sub/b.txt", "second");
    assertEquals(true, unzip("unzip", "file_path", zip.getPath(), target));
    assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(target, "a.txt").toPath()));
    assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(target, "dir/sub/b.txt").toPath()));
  }

  @Test
  public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
    File target = new File(folder.getRoot(), "out");
    // The entry ../x resolves to x in the folder root, beside out. The plugin answers false, and
    // nothing may be written there.
    File zip = zip("../x", "escape");
    assertEquals(false, unzip("unzip", "file_path", zip.getPath(), target));
    assertFalse(new File(folder.getRoot(), "x").exists());
  }

  @Test
  public void aMissingFileOrAssetAnswersFalse() {
    File target = new File(folder.getRoot(), "out");
    assertEquals(false, unzip("unzip", "file_path", new File(folder.getRoot(), "none.zip").getPath(), target));
    assertEquals(false, unzip("unzipAssetKeyFile", "asset_key", "none.zip", target));
  }

  @Test
  public void unzipAssetKeyFileExtractsThePackedAsset() throws Exception {
    File target = new File(folder.getRoot(), "asset");
    // sample_project.zip has to be packed among the app's assets; it unpacks into a sample_project
    // folder under the target.
    assertEquals(true, unzip("unzipAssetKeyFile", "asset_key", "sample_project.zip", target));
    assertEquals("panda\n", new String(Files.readAllBytes(new File(target, "sample_project/sprites/panda.txt").toPath())));
  }
}
