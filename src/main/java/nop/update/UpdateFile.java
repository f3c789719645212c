/*
 * Represents one file line of update.info (path, size and timestamp) and moves that file through
 * an update: needsUpdate decides, download fetches it into a cache directory, createBackup moves
 * the current copy into a history directory, and applyUpdate moves the download into place or
 * restores the backup. The temp and backup fields are set by download and createBackup, so those
 * must run first.
 */
package nop.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;

public class UpdateFile {
  private String subPath;
  private long size;
  private long time;
  private File target;
  private File temp;
  private File backup;

  /**
   * Expects "path,size,time"; the path is resolved against the working directory.
   */
  public UpdateFile(String line) {
    String[] parts = line.split(",");
    this.subPath = parts[0];
    this.size = Long.parseLong(parts[1]);
    this.time = Long.parseLong(parts[2]);
    this.target = new File(this.subPath);
  }

  public boolean needsUpdate() {
    return !target.exists() || target.lastModified() < time;
  }

  public boolean download(String urlBase, String cache) {
    temp = new File(cache, subPath);

    // Rejects subpaths that escape their base after normalization, such as ../x, or that equal it,
    // such as an empty path.
    if (!isInside(new File(""), target) || !isInside(new File(cache), temp)) {
      System.out.println("Ungültiger Dateipfad: " + subPath);
      return false;
    }

    temp.getParentFile().mkdirs();

    try {
      System.out.println("Datei wird heruntergeladen: " + subPath);
      URL url = new URL(urlBase + this.subPath);
      try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
          FileOutputStream fos = new FileOutputStream(temp)) {
        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
      }

      // A size mismatch counts as a failed download, and the file stays in the cache.
      if (temp.length() == size) {
        return true;
      } else {
        System.out.println("Dateigrößen stimmen nicht überein für " + subPath);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  private static boolean isInside(File base, File file) {
    Path basePath = base.toPath().toAbsolutePath().normalize();
    Path filePath = file.toPath().toAbsolutePath().normalize();
    // Path.startsWith compares whole name elements, so /app2 is not treated as inside /app.
    return !filePath.equals(basePath) && filePath.startsWith(basePath);
  }

  public boolean createBackup(String history) {
    if (!target.exists()) {
      return true;
    }

    File backup = new File(history, subPath);

    if (!isInside(new File(history), backup)) {
      System.out.println("Ungültiger Dateipfad: " + this.subPath);
      return false;
    }
    backup.getParentFile().mkdirs();

    if (!target.renameTo(backup)) {
      System.out.println("Alte Datei konnte nicht verschoben werden: " + this.subPath);
      return false;
    }

    // Set only after a successful move, so restoreBackup never moves a file that was not backed
    // up; new files leave it null.
    this.backup = backup;
    return true;
  }

  public void applyUpdate() {
    File parentFile = target.getParentFile();

    if (parentFile != null) {
      parentFile.mkdirs();
    }

    if (temp.renameTo(target)) {
      System.out.println("Datei aktualisiert: " + subPath);
    } else {
      System.out.println("Neue Datei konnte nicht ins Zielverzeichnis verschoben werden: " + subPath);
      restoreBackup();
    }
  }

  public void restoreBackup() {
    if (backup != null && !backup.renameTo(target)) {
      System.out.println("Alte Datei konnte nicht zurückgelegt werden: " + subPath);
    }
  }

  @Override
  public String toString() {
    return "UpdateFile{" +
        "subPath='" + subPath + '\'' +
        ", size=" + size +
        ", time=" + time +
        '}';
  }
}
