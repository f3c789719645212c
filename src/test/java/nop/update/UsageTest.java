/*
 * Starting the program with no arguments is expected to print the usage line to its combined
 * output.
 */
package nop.update;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageTest {
  @TempDir
  Path root;

  @Test
  void noArgumentsPrintsUsage() throws Exception {
    assertTrue(Child.run(root, List.of()).contains("Usage: java -jar autoupdate.jar <current version>"));
  }
}
