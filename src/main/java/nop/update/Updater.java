/*
 * Runs the update: logs to autoupdate.log, reads the server base URL from autoupdate.cfg, fetches
 * update.info from it and, if its version is newer, asks the user to confirm. Files whose local
 * copy is missing or older are collected in updateFiles, and all of them are downloaded before any
 * backup is made or any download is moved into place.
 */
package nop.update;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Updater {
  String urlBase;
  String currentVersion;
  ArrayList<UpdateFile> updateFiles = new ArrayList<>();

  public void update(String currentVersion) {
    this.currentVersion = currentVersion;
    // Redirects System.out first, so every later message, including those printed by UpdateFile,
    // goes to the log.
    startLogfile();
    urlBase = readURL();

    if (urlBase == null || urlBase.length() <= 10) {
      System.out.println("Fehler: Keine gültige URL für Update hinterlegt.");
      return;
    }

    String[] info = downloadUpdateInfo(urlBase);
    if (info == null || comparable(info[1]).compareTo(comparable(currentVersion)) <= 0) {
      // no need to update.
      return;
    }

    int result = JOptionPane.showConfirmDialog(null, "Es steht eine neue Version "
        + info[1] + " von " + info[0] +" zur Verfügung.\nSoll sie jetzt heruntergeladen und installiert werden?",
        "Update verfügbar", JOptionPane.YES_NO_OPTION);

    if (result != JOptionPane.YES_OPTION) {
      return;
    }

    System.out.println("Update auf " + info[0] + " " + info[1] + " gestartet.");
    findRequiredUpdates(info);

    if (downloadUpdateFiles()) {
      applyUpdate();
    }
  }

  // pads each number in a version, so that v1.10 sorts after v1.9
  private static String comparable(String version) {
    // With 20-digit padding, 9 and 10 become 0…09 and 0…10 of equal length, so plain string order
    // matches numeric order.
    return Pattern.compile("\\d+").matcher(version)
        .replaceAll(number -> "0".repeat(Math.max(0, 20 - number.group().length())) + number.group());
  }

  private void startLogfile() {
    try {
      System.setOut(new PrintStream(new FileOutputStream("autoupdate.log")));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void applyUpdate() {
    // Backups go into a directory named after the version being replaced, e.g.
    // autoupdate/history/v1.2.
    String history = "autoupdate/history/" + currentVersion;
    boolean result = true;

    for (UpdateFile file : updateFiles) {
      if (!file.createBackup(history)) {
        result = false;
        break;
      }
    }

    if (result) {
      for (UpdateFile file : updateFiles) {
        file.applyUpdate();
      }
    } else {
      // If any backup fails, every file is restored; restoreBackup does nothing for files that
      // were never moved.
      for (UpdateFile file : updateFiles) {
        file.restoreBackup();
      }
    }
  }

  private boolean downloadUpdateFiles() {
    String cache = "autoupdate/cache";

    for (UpdateFile file : updateFiles) {
      if (!file.download(urlBase, cache)) {
        // The first failed download stops the run before any local file is touched.
        return false;
      }
    }

    return true;
  }

  private void findRequiredUpdates(String[] info) {
    for (int i = 2; i < info.length; i++) {
      UpdateFile file = new UpdateFile(info[i]);

      if (file.needsUpdate()) {
        updateFiles.add(file);
      }
    }
  }

  private String readURL() {
    try {
      return Files.readAllLines(Paths.get("autoupdate.cfg"), StandardCharsets.UTF_8).get(0);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private String [] downloadUpdateInfo(String base) {
    try {
      URL url = new URL(base + "update.info");
      try (InputStream stream = url.openStream()) {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
