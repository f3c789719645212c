/*
 * Checks a successful "yes" update: replaced and missing files are installed, the replaced file is
 * kept in history and each change is logged. A second test uses a long update.info whose last
 * entry must still be applied.
 */
package nop.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {
  @TempDir
  Path root;

  @Test
  void yesReplacesOlderAndMissingFilesAndKeepsTheOldOne() throws Exception {
    Child child = new Child(root);
    // v1.10 must count as newer than v1.9, although it sorts before it as plain text.
    child.generate("v1.10");
    child.update("yes");

    assertEquals("new a", Child.read(child.app.resolve("a.txt")));
    assertEquals("new b", Child.read(child.app.resolve("lib/b.txt")));
    // The replaced file is kept under autoupdate/history, in a folder named after the version
    // being left.
    assertEquals("old a", Child.read(child.app.resolve("autoupdate/history/v1.9/a.txt")));
    String log = Child.read(child.app.resolve("autoupdate.log"));
    // The log lines are expected in German, in exactly this form.
    assertTrue(log.contains("Datei aktualisiert: a.txt"), log);
    assertTrue(log.contains("Datei aktualisiert: lib/b.txt"), log);
  }

  @Test
  void longUpdateInfoIsReadWhole() throws Exception {
    Child child = new Child(root);
    StringBuilder info = new StringBuilder("Acme\nv0\n");
    // 400 empty files, identical on both sides, make update.info several kilobytes long once
    // generate adds sizes and times.
    for (int i = 0; i < 400; i++) {
      Child.write(child.pub.resolve("same/file" + i), "");
      Child.write(child.app.resolve("same/file" + i), "");
      info.append("same/file").append(i).append('\n');
    }
    // lib/b.txt is listed last, so it is only updated if the whole file is read.
    Child.write(child.pub.resolve("update.info"), info + "lib/b.txt\n");
    child.generate("v1.10");
    child.update("yes");

    assertEquals("new b", Child.read(child.app.resolve("lib/b.txt")));
  }
}
