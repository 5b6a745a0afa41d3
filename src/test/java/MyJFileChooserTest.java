import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the save dialog: the .m extension and the prompt before a file is replaced.
 */
public class MyJFileChooserTest
{
  /** Where the files are chosen. */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * A save without a dot in the name gets .m; a dot, the all-files filter or an open dialog keep
   * the name as it is.
   */
  @Test
  public void addsExtensionOnSave() throws Exception
  {
    // A name without a dot typed in a save dialog gets .m added, so "a" comes back as "a.m".
    assertEquals("a.m", approve(JFileChooser.SAVE_DIALOG, false, "a", null));
    assertEquals("a.b", approve(JFileChooser.SAVE_DIALOG, false, "a.b", null));
    assertEquals("a", approve(JFileChooser.SAVE_DIALOG, true, "a", null));
    assertEquals("a", approve(JFileChooser.OPEN_DIALOG, false, "a", null));
  }

  /**
   * Saving over an existing file asks first: No leaves the choice unapproved, Yes approves it.
   */
  @Test
  public void asksBeforeReplacing() throws Exception
  {
    dir.newFile("old.m");
    assertNull(approve(JFileChooser.SAVE_DIALOG, false, "old", JOptionPane.NO_OPTION));
    assertEquals("old.m",
        approve(JFileChooser.SAVE_DIALOG, false, "old", JOptionPane.YES_OPTION));
  }

  /**
   * Approves a name in a new chooser on the Swing thread.
   * 
   * @param type The dialog type.
   * @param allFiles Whether the all-files filter is chosen.
   * @param name The file name typed.
   * @param answer The answer to the replace prompt, or null for no prompt.
   * @return The name approved, or null if none was.
   * @throws Exception If the prompt or the approval does not come.
   */
  private String approve(int type, boolean allFiles, String name, Integer answer) throws Exception
  {
    MyJFileChooser fc = new MyJFileChooser();
    String[] approved = new String[1];
    // The listener records the name only when the chooser fires its action; if it never fires,
    // approved[0] stays null and null is returned.
    fc.addActionListener(e -> approved[0] = fc.getSelectedFile().getName());
    fc.setDialogType(type);
    if (allFiles)
    {
      fc.setFileFilter(fc.getAcceptAllFileFilter());
    }
    fc.setSelectedFile(new File(dir.getRoot(), name));
    // approveSelection is queued on the Swing thread rather than waited for, because a replace
    // prompt is modal and blocks until this test thread answers it.
    CompletableFuture<Void> done =
        CompletableFuture.runAsync(fc::approveSelection, SwingUtilities::invokeLater);
    if (answer != null)
    {
      JOptionPane prompt = TestUtil.dialog(JOptionPane.class);
      // Setting the value closes the prompt with that answer, and approveSelection then returns.
      SwingUtilities.invokeAndWait(() -> prompt.setValue(answer));
    }
    // The future completes only after approveSelection has returned, so the approved name is final
    // once this wait ends.
    done.get(10, TimeUnit.SECONDS);
    return approved[0];
  }
}
