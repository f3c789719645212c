/*
 * Each test prepares folders through Child, publishes a version, runs the update in a child JVM
 * and checks that nothing was applied. The cases are a "no" answer, a version that is not newer, a
 * size mismatch, a path escaping the folder and a failed backup.
 */
package nop.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateErrorsTest {
  @TempDir
  Path root;

  /**
   * Nothing was applied if a.txt is still old, lib/b.txt was never created and no backup history
   * exists.
   */
  private void assertUnchanged(Child child) throws Exception {
    assertEquals("old a", Child.read(child.app.resolve("a.txt")));
    assertFalse(Files.exists(child.app.resolve("lib/b.txt")));
    assertFalse(Files.exists(child.app.resolve("autoupdate/history")));
  }

  @Test
  void answeredNo() throws Exception {
    Child child = new Child(root);
    // UpdateTest shows v1.10 counting as newer than v1.9, so here only the "no" answer stops the
    // update.
    child.generate("v1.10");
    child.update("no");
    assertUnchanged(child);
  }

  @Test
  void serverVersionNotNewer() throws Exception {
    Child child = new Child(root);
    // The published version equals the current v1.9 passed by update, so even a "yes" answer must
    // not update.
    child.generate("v1.9");
    child.update("yes");
    assertUnchanged(child);
  }

  @Test
  void downloadedSizeDiffers() throws Exception {
    Child child = new Child(root);
    child.generate("v1.10");
    // generate recorded 5 bytes for b.txt, so the longer download fails the size check and a.txt
    // must stay untouched too.
    Child.write(child.pub.resolve("lib/b.txt"), "new b, longer");
    child.update("yes");
    assertUnchanged(child);
  }

  @Test
  void pathOutOfTheFolderIsRefused() throws Exception {
    Child child = new Child(root);
    Child.write(root.resolve("web/x.txt"), "evil");
    // "../x.txt" is root/web/x.txt when read from pub but would be root/x.txt when written into
    // app.
    Child.write(child.pub.resolve("update.info"), "Acme\nv0\n../x.txt\na.txt\n");
    child.generate("v1.10");
    child.update("yes");
    assertFalse(Files.exists(root.resolve("x.txt")));
    assertUnchanged(child);
  }

  @Test
  void failedBackupPutsBackTheFilesMovedBeforeIt() throws Exception {
    Child child = new Child(root);
    child.generate("v1.10");
    Child.write(child.app.resolve("lib/b.txt"), "old b");
    // The old timestamp makes this b.txt older than the published one, so it must be backed up
    // before it is replaced.
    Files.setLastModifiedTime(child.app.resolve("lib/b.txt"), FileTime.fromMillis(1_000_000_000_000L));
    // A plain file where the lib backup folder belongs makes b.txt's backup fail after a.txt was
    // already moved.
    Child.write(child.app.resolve("autoupdate/history/v1.9/lib"), "not a folder");
    child.update("yes");
    assertEquals("old a", Child.read(child.app.resolve("a.txt")));
    assertEquals("old b", Child.read(child.app.resolve("lib/b.txt")));
  }
}
