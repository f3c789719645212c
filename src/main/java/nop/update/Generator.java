package nop.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class Generator {
  public void generateUpdateInfo(String newVersion) {
    StringBuilder info = new StringBuilder();

    try {
      Path updateInfoFile = Paths.get("update.info");
      List<String> lines = Files.readAllLines(updateInfoFile, StandardCharsets.UTF_8);
      info.append(lines.get(0));
      info.append("\n");

      info.append(newVersion);
      info.append("\n");

      for (int i = 2; i < lines.size(); i++) {
        String subPath = lines.get(i).split(",")[0];
        File file = new File(subPath);

        if (!file.exists()) {
          // A missing file jumps to the catch below before the write, so update.info stays
          // unchanged.
          throw new FileNotFoundException(file.getPath());
        }

        info.append(subPath);
        info.append(",");
        info.append(file.length());
        info.append(",");
        info.append(file.lastModified());
        info.append("\n");
      }

      Files.write(updateInfoFile, info.toString().getBytes(StandardCharsets.UTF_8));
      System.out.println("Update for version " + newVersion + " successful.");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
