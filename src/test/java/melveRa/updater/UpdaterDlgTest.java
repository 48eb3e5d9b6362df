/*
 * Checks the progress dialog in two ways: built directly in this JVM, and started as its own
 * program in a child JVM through the helpers of UpdaterTest. The in-process test writes a product
 * properties file into a temporary folder and points user.dir at it before building a four-step
 * dialog. The child-JVM tests share whisper(), which writes WHISPER-mode properties and a shell
 * script, then wait for the file that script leaves behind.
 */
package melveRa.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialogo de progreso; necesita un display (Xvfb) */
public class UpdaterDlgTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String PROPS = "conf/product.app.pu.properties";

  @Test
  public void windowShowsTitleProgressAndCompletion() throws Exception {
    File app = tmp.newFolder("app");
    UpdaterTest.write(app, PROPS, "powerupdate.app.product.name=Demo Product\npowerupdate.app.ui.mode=NORMAL\n");
    // The property is not restored afterwards, so later code in this JVM also sees the temporary
    // folder as user.dir.
    System.setProperty("user.dir", app.getPath());
    // Static fields keep their values between tests in one JVM, so the flag is cleared before the
    // dialog is built.
    Updater._found = false;

    // With 4 steps each step is a quarter of the bar: setBar() gives 25, then setBar(2) adds two
    // steps, 25 + 2 * 25 = 75.
    UpdaterDlg dlg = new UpdaterDlg(4);
    try {
      assertEquals(" Updating Demo Product", dlg.getTitle());
      dlg.setBar();
      assertEquals(25, dlg._progressBar.getValue());
      dlg.setBar(2);
      assertEquals(75, dlg._progressBar.getValue());

      // cerrar durante la actualizacion solo oculta la ventana
      dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
      assertFalse(dlg.isVisible());

      // The window is shown again so that the finished state is checked on a visible dialog.
      dlg.setVisible(true);
      dlg.setFinished();
      assertEquals(100, dlg._progressBar.getValue());
      boolean completed = false, ok = false;
      // Each flag is OR-ed across all direct children, so one matching label and one visible
      // button anywhere in the content pane are enough.
      for (Component c : dlg.getContentPane().getComponents()) {
        completed |= c instanceof JLabel && "Update completed".equals(((JLabel)c).getText());
        ok |= c instanceof JButton && c.isVisible();
      }
      assertTrue(completed);
      assertTrue(ok);
    } finally {
      dlg.dispose();
    }
  }

  /** Prepara el modo WHISPER con un programa que deja constancia de haberse lanzado */
  File whisper() throws Exception {
    // The space in the folder name puts a space into every path built from it, including the
    // working directory of the child JVM.
    File app = tmp.newFolder("my app");
    UpdaterTest.write(app, PROPS, "powerupdate.app.product.name=Demo\npowerupdate.app.ui.mode=WHISPER\n"
                                + "powerupdate.app.launch.on.exit.file=../bin/launch.sh\n");
    // The script writes launched.txt into its working directory, and the tests wait for exactly
    // that file.
    UpdaterTest.write(app, "launch.sh", "#!/bin/sh\necho launched > launched.txt\n").setExecutable(true);
    return app;
  }

  @Test
  public void whisperModeLaunchesTheProductAndEnds() throws Exception {
    File app = whisper();
    UpdaterTest.write(app, "a.txt", "data\n");
    UpdaterTest.write(app, "script.txt", "cf, \"a.txt\", \"b.txt\"\n");
    assertEquals(0, UpdaterTest.java(app, "melveRa.updater.Updater", "script.txt"));
    assertTrue(new File(app, "b.txt").exists());
    assertEquals("launched\n", UpdaterTest.await(new File(app, "launched.txt")));
  }

  @Test
  public void previewFillsTheBarAndFinishes() throws Exception {
    File app = whisper();
    // UpdaterDlg is started on its own with no script argument; it must still exit with 0 and
    // start the launch script.
    assertEquals(0, UpdaterTest.java(app, "melveRa.updater.UpdaterDlg"));
    assertEquals("launched\n", UpdaterTest.await(new File(app, "launched.txt")));
  }
}
