/*
 * Runs the "generate" command in a child JVM from the published folder and checks how update.info
 * is rewritten. The tests check a valid list and a list that names a missing file.
 */
package nop.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateTest {
  @TempDir
  Path root;

  @Test
  void rewritesUpdateInfoAsUtf8WithSizesAndTimes() throws Exception {
    Path pub = new Child(root).pub;
    Child.write(pub.resolve("update.info"), "Acme Büro\nv1.0\na.txt,1,1\nlib/b.txt\n");
    Files.setLastModifiedTime(pub.resolve("a.txt"), FileTime.fromMillis(1_600_000_000_000L));
    Files.setLastModifiedTime(pub.resolve("lib/b.txt"), FileTime.fromMillis(1_700_000_000_000L));

    // Forcing US-ASCII as the default charset shows that the umlaut in the title is still written
    // as UTF-8 bytes.
    Child.run(pub, List.of("-Dfile.encoding=US-ASCII"), "generate", "v1.1");

    // The version line becomes v1.1. The stale "1,1" on a.txt is replaced by its real size of 5
    // bytes and its modification time in milliseconds, and lib/b.txt gains both fields.
    String expected = "Acme Büro\nv1.1\na.txt,5,1600000000000\nlib/b.txt,5,1700000000000\n";
    assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(pub.resolve("update.info")));
  }

  @Test
  void missingListedFileLeavesUpdateInfo() throws Exception {
    Child child = new Child(root);
    String info = "Acme\nv1.0\na.txt\ngone.txt\n";
    Child.write(child.pub.resolve("update.info"), info);

    // gone.txt is listed but does not exist, so generate is expected to leave update.info exactly
    // as written.
    child.generate("v1.1");

    assertEquals(info, Child.read(child.pub.resolve("update.info")));
  }
}
