/*
 * Runs update scripts end to end, applying them in a separate JVM with -no_gui. Each test fills a
 * fresh app folder with files or zips and writes script.txt. It then starts Updater with that
 * folder as working directory and checks the resulting files and zip entries. The static helpers
 * java, write and await are shared with UpdaterDlgTest. zip, names and entry build and read jars
 * for the class commands.
 */
package melveRa.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Corre scripts de actualizacion como lo hace el usuario: una JVM nueva con -no_gui */
public class UpdaterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Directorio de trabajo; su padre es el %home del producto */
  File app;

  @Before
  public void setUp() throws Exception {
    // The folder sits directly under the temporary root, and that root is the value the mf test
    // expects for %home.
    app = tmp.newFolder("app");
  }

  /** Ejecuta una clase del actualizador en una JVM nueva y devuelve su codigo de salida */
  static int java(File dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    // The child uses the same Java installation as the running tests.
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    // The classpath is the single location Updater was loaded from, so the child sees the compiled
    // updater classes.
    cmd.add(new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    cmd.addAll(Arrays.asList(args));
    // Relative paths in the script resolve from dir, and inheritIO sends the child's output into
    // the test log.
    Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
    // After 60 seconds the child is killed and the test fails, so a hung updater cannot block the
    // build.
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      fail("the updater did not end");
    }
    return p.exitValue();
  }

  /** Escribe el script y lo aplica sin dialogo */
  void update(String... lines) throws Exception {
    // Lines are joined with newlines and a final one is added, so ("a", "b") becomes "a\nb\n".
    write("script.txt", String.join("\n", lines) + "\n");
    assertEquals(0, java(app, "melveRa.updater.Updater", "script.txt", "-no_gui"));
  }

  static File write(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    // Parent folders are created first, so a name like conf/x.properties works in an empty folder.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  File write(String name, String text) throws Exception {
    return write(app, name, text);
  }

  String read(String name) throws Exception {
    return Files.readString(new File(app, name).toPath());
  }

  /** Espera a que un programa lanzado aparte escriba su archivo */
  static String await(File f) throws Exception {
    // Polls up to 100 times, 100 ms apart, for about 10 seconds. The extra sleep gives the writer
    // time to finish, and readString throws if the file never appeared.
    for (int i = 0; i < 100 && !f.exists(); i++)
      Thread.sleep(100);
    Thread.sleep(100);
    return Files.readString(f.toPath());
  }

  /** Crea un zip con pares nombre, contenido */
  void zip(String name, String... entries) throws Exception {
    File f = new File(app, name);
    f.getParentFile().mkdirs();
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
      // Entries come in name, content pairs, so an odd count throws ArrayIndexOutOfBoundsException
      // on the last name.
      for (int i = 0; i < entries.length; i += 2) {
        zos.putNextEntry(new ZipEntry(entries[i]));
        zos.write(entries[i + 1].getBytes());
      }
    }
  }

  /** Nombres de las entradas del zip, en su orden */
  List<String> names(String name) throws Exception {
    try (ZipFile z = new ZipFile(new File(app, name))) {
      List<String> l = new ArrayList<>();
      for (ZipEntry e : Collections.list(z.entries()))
        l.add(e.getName());
      return l;
    }
  }

  String entry(String name, String entry) throws Exception {
    try (ZipFile z = new ZipFile(new File(app, name))) {
      ZipEntry e = z.getEntry(entry);
      // Returning null for an absent entry lets a test tell a missing class from an empty one.
      return e == null ? null : new String(z.getInputStream(e).readAllBytes());
    }
  }

  @Test
  public void mfReplacesEveryOccurrenceWithHomeAndProp() throws Exception {
    File prop = write("conf/product.app.pu.properties", "powerupdate.app.ui.mode=A\n");
    write("a.txt", "home=OLD OLD\nprop=P\n");
    // %home must expand to the parent of app, that is the temporary root, and %prop to the
    // properties file path. The third line edits that file through %prop.
    update("mf, \"a.txt\", \"OLD\", \"%home\"",
           "mf, \"a.txt\", \"prop=P\", \"prop=%prop\"",
           "mf, \"%prop\", \"mode=A\", \"mode=B\"");
    String home = tmp.getRoot().getPath();
    assertEquals("home=" + home + " " + home + "\nprop=" + prop.getPath() + "\n", read("a.txt"));
    assertEquals("powerupdate.app.ui.mode=B\n", read("conf/product.app.pu.properties"));

    // sin archivo de properties la actualizacion sigue con el resto
    prop.delete();
    // The properties file is gone here; the mf line using %prop must not stop the df line after
    // it.
    update("mf, \"a.txt\", \"prop=\", \"%prop\"", "df, \"a.txt\"");
    assertFalse(new File(app, "a.txt").exists());
  }

  @Test
  public void cfCopiesAFile() throws Exception {
    write("a.txt", "data\n");
    update("cf, \"a.txt\", \"b.txt\"");
    assertEquals("data\n", read("a.txt"));
    assertEquals("data\n", read("b.txt"));
  }

  @Test
  public void mvfMovesAFile() throws Exception {
    write("a.txt", "data\n");
    update("mvf, \"a.txt\", \"b.txt\"");
    assertFalse(new File(app, "a.txt").exists());
    assertEquals("data\n", read("b.txt"));

    // si la copia falla el original se conserva
    update("mvf, \"b.txt\", \"missing/c.txt\"");
    assertEquals("data\n", read("b.txt"));
  }

  @Test
  public void dfDeletesAFile() throws Exception {
    write("a.txt", "data\n");
    update("df, \"a.txt\"");
    assertFalse(new File(app, "a.txt").exists());
  }

  @Test
  public void srAppendsThePathKeepingTheSeparator() throws Exception {
    write("s.txt", "dir1=C:\\x\\\ndir2=lib/\nother=dir\n");
    update("sr, \"s.txt\", \"dir\", \"sub\"");
    // The backslash value gains sub followed by the separator written as two backslashes, giving
    // C:\x\sub\\. The slash value gains sub/, and other=dir is left as it was.
    assertEquals("dir1=C:\\x\\sub\\\\\ndir2=lib/sub/\nother=dir\n", read("s.txt"));
  }

  @Test
  public void mcReplacesAndAddsClassesFromClassesZip() throws Exception {
    // Replacement classes are taken from classes.zip in the app folder, and C is both an existing
    // entry and a replaced one. K must survive untouched.
    zip("lib/x.jar", "a/b/C.class", "old", "a/b/K.class", "keep");
    zip("classes.zip", "a/b/C.class", "new", "a/b/N.class", "added");
    update("mc, \"lib/x.jar\", \"a/b/C.class\"", "mc, \"lib/x.jar\", \"a/b/N.class\"");
    assertEquals("new", entry("lib/x.jar", "a/b/C.class"));
    assertEquals("added", entry("lib/x.jar", "a/b/N.class"));
    assertEquals("keep", entry("lib/x.jar", "a/b/K.class"));
  }

  @Test
  public void dcRemovesClassesAndWritesNlkModulesFirst() throws Exception {
    zip("classes.zip", "a/b/N.class", "added");
    zip("lib/x.jar", "a/b/C.class", "old", "a/b/K.class", "keep");
    // Of the six entries, Z and BMod are deleted and four remain. The test checks that AMod is
    // written first; the rest may come in any order.
    zip("lib/nlk.jar", "a/Z.class", "z", "a/Y.class", "y", "a/BMod.class", "b",
        "a/X.class", "x", "a/AMod.class", "a", "a/W.class", "w");
    update("dc, \"lib/x.jar\", \"a/b/C.class\"",
           "dc, \"lib/nlk.jar\", \"a/Z.class\"", "dc, \"lib/nlk.jar\", \"a/BMod.class\"");
    assertEquals(Arrays.asList("a/b/K.class"), names("lib/x.jar"));
    assertEquals("keep", entry("lib/x.jar", "a/b/K.class"));
    List<String> nlk = names("lib/nlk.jar");
    assertEquals(4, nlk.size());
    assertEquals("a/AMod.class", nlk.get(0));
    assertTrue(nlk.containsAll(Arrays.asList("a/Y.class", "a/X.class", "a/W.class")));
    assertEquals("a", entry("lib/nlk.jar", "a/AMod.class"));
  }

  @Test
  public void exRunsTheProgram() throws Exception {
    File prog = write("my prog.sh", "#!/bin/sh\necho ran > ran.txt\n");
    prog.setExecutable(true);
    // The script name holds a space, so the quoted argument must reach the launcher whole.
    update("ex, \"./my prog.sh\"");
    assertEquals("ran\n", await(new File(app, "ran.txt")));
  }

  @Test
  public void scriptRulesSkipCommentsBadLinesAndRepeats() throws Exception {
    write("a.txt", "x\n");
    write("t.txt", "t\n");
    // The commented, blank, unquoted and extra-argument lines must have no effect. The repeated mf
    // must apply once, because a second run would turn xx into xxxx. The tab-separated df must
    // still delete t.txt.
    update("#cf, \"a.txt\", \"comment.txt\"",
           "",
           "cf, a.txt, \"unquoted.txt\"",
           "cf, \"a.txt\", \"count.txt\", \"extra.txt\"",
           "mf, \"a.txt\", \"x\", \"xx\"",
           "mf, \"a.txt\", \"x\", \"xx\"",
           "df\t\"t.txt\"",
           "cf, \"a.txt\", \"b.txt\"");
    assertEquals("xx\n", read("a.txt"));
    assertEquals("xx\n", read("b.txt"));
    assertFalse(new File(app, "t.txt").exists());
    // Listing the folder proves no file was created by the skipped cf lines.
    String[] left = app.list();
    Arrays.sort(left);
    assertArrayEquals(new String[] {"a.txt", "b.txt", "script.txt"}, left);

    // A missing script must still end with exit code 0, both with and without the dialog.
    assertEquals(0, java(app, "melveRa.updater.Updater", "missing.txt", "-no_gui"));
    assertEquals(0, java(app, "melveRa.updater.Updater", "missing.txt"));
  }
}
