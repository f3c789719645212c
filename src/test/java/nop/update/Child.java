package nop.update;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: lays out a published folder and an application folder, and starts
 * nop.update.Main in a child JVM. As that JVM's main class it answers the update
 * dialog with the system property "answer" (yes or no), then calls Main.main.
 */
final class Child {
  final Path pub;
  final Path app;

  /**
   * root/web/pub publishes a.txt and lib/b.txt; root/app holds an older a.txt and no b.txt.
   * The two folders have different parents, so "../x.txt" names another file on each side.
   */
  Child(Path root) throws Exception {
    pub = root.resolve("web/pub");
    app = root.resolve("app");
    write(pub.resolve("a.txt"), "new a");
    write(pub.resolve("lib/b.txt"), "new b");
    write(pub.resolve("update.info"), "Acme\nv0\na.txt\nlib/b.txt\n");
    write(app.resolve("a.txt"), "old a");
    Files.setLastModifiedTime(app.resolve("a.txt"), FileTime.fromMillis(1_000_000_000_000L));
    write(app.resolve("autoupdate.cfg"), pub.toUri() + "\n");
  }

  static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  void generate(String version) throws Exception {
    run(pub, List.of(), "generate", version);
  }

  /** Updates the application folder from v1.9, answering the dialog with answer. */
  void update(String answer) throws Exception {
    run(app, List.of("-Danswer=" + answer), "v1.9");
  }

  /** Runs the program in dir with the given JVM options and arguments; returns what it printed. */
  static String run(Path dir, List<String> options, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(options);
    command.add(Child.class.getName());
    command.addAll(List.of(args));
    File out = File.createTempFile("child", ".out");
    out.deleteOnExit();
    Process process = new ProcessBuilder(command).directory(dir.toFile())
        .redirectErrorStream(true).redirectOutput(out).start();
    boolean ended = process.waitFor(60, TimeUnit.SECONDS);
    process.destroyForcibly();
    assertTrue(ended, "child JVM did not end");
    return read(out.toPath());
  }

  public static void main(String[] args) throws Exception {
    String answer = System.getProperty("answer");
    if (answer != null) {
      int value = answer.equals("yes") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
      // seen before the dialog's own listener resets the value on showing; set after it
      Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
        if (event.getID() == ComponentEvent.COMPONENT_SHOWN && event.getSource() instanceof JDialog) {
          JOptionPane pane = (JOptionPane) ((JDialog) event.getSource()).getContentPane().getComponent(0);
          SwingUtilities.invokeLater(() -> pane.setValue(value));
        }
      }, AWTEvent.COMPONENT_EVENT_MASK);
    }
    Main.main(args);
  }
}
