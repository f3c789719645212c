/*
 * Entry point that, by its arguments, either updates from a given current version or regenerates
 * update.info; any other form prints usage.
 */
package nop.update;

public class Main {

  public static void main(String[] args) {
    if (args.length == 1 && args[0].startsWith("v")) {
      new Updater().update(args[0]);
    } else if (args.length == 2 && args[0].equals("generate") && args[1].startsWith("v")) {
      new Generator().generateUpdateInfo(args[1]);
    } else {
      System.out.println("Acme's Application Auto Updater V0.1");
      System.out.println("Usage: java -jar autoupdate.jar <current version>");
    }
  }
}
