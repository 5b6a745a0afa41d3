import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logs sessions end to end: a client sends to a SockLog, its save dialog is answered and the
 * Matlab script it writes is read back.
 */
public class SockLogTest
{
  /** Where the scripts are saved. */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * A session saved at stop|1: lines before start|1 are ignored, the last value before the first
   * time is kept, a missing value repeats, a late variable is back-filled, a value that is no
   * number is NaN, and a tag that is no Matlab name or a line without a tag is left out.
   */
  @Test
  public void savesAtStop() throws Exception
  {
    // Walk-through: x|0 comes before start|1 and is dropped. The empty line, "||" and 9bad are
    // left out. Of x|1 and x|3, x = 3 is kept for time 0. y first appears at time 1 and is
    // back-filled as 5 for time 0. That gives three rows for each variable.
    try (Socket client = send("x|0\nstart|1\n\n||\nx|1\nx|3\n9bad|4\ns|abc\ntime|0\ntime|1\ny|5\n"
        + "time|2\nstop|1\n"))
    {
      assertEquals(Set.of("x = [\n 3; 3; 3;];", "s = [\n NaN; NaN; NaN;];",
          "y = [\n 5; 5; 5;];", "time = [\n 0; 1; 2;];"), blocks(save("run")));
    }
  }

  /**
   * Cancel at stop|1 saves nothing; a new start|1 logs anew and, with no stop|1, the log is saved
   * when the client disconnects, with more than 20 values continued on a new line. An earlier
   * client that disconnects meanwhile ends only its own connection.
   */
  @Test
  public void savesAtDisconnectAfterCancel() throws Exception
  {
    String session = "start|1\n";
    String time = "time = [\n";
    // These are 21 values, 0 to 20; after 20 values the 21st starts a new line, giving " 0; ...
    // 19;\n 20;".
    for (int i = 0; i <= 20; i++)
    {
      session += "time|" + i + "\n";
      time += (i == 20 ? "\n " : " ") + i + ";";
    }
    Socket first = send("");
    // The first socket's remote port is the SockLog's port, so this second client reaches the same
    // server.
    Socket client = new Socket("localhost", first.getPort());
    client.getOutputStream().write("start|1\nx|1\nstop|1\n".getBytes());
    // Cancelling the dialog opened by stop|1 must leave the folder empty.
    SwingUtilities.invokeAndWait(TestUtil.dialog(MyJFileChooser.class)::cancelSelection);
    assertArrayEquals(new String[0], dir.getRoot().list());
    // This bounds the read below, which returns -1 only once the server has ended this connection.
    first.setSoTimeout(10000);
    first.shutdownOutput();
    assertEquals(-1, first.getInputStream().read());
    client.getOutputStream().write(session.getBytes());
    // With no stop|1, closing the connection is what triggers the save dialog.
    client.close();
    assertEquals(Set.of(time + "];"), blocks(save("log")));
  }

  /**
   * Starts a SockLog on a free port and sends it a session.
   * 
   * @param session The lines to send.
   * @return The connected client.
   * @throws IOException If the client cannot connect.
   */
  private Socket send(String session) throws IOException
  {
    int port = TestUtil.freePort();
    new SockLog(port);
    Socket client = new Socket("localhost", port);
    client.getOutputStream().write(session.getBytes());
    return client;
  }

  /**
   * Waits for the save dialog, approves it with a name without extension and waits for the file.
   * 
   * @param name The file name to type.
   * @return The file written.
   * @throws Exception If the dialog or the file does not come.
   */
  private File save(String name) throws Exception
  {
    MyJFileChooser fc = TestUtil.dialog(MyJFileChooser.class);
    SwingUtilities.invokeAndWait(() ->
    {
      fc.setSelectedFile(new File(dir.getRoot(), name));
      fc.approveSelection();
    });
    // The chooser adds .m, so the file appears under the typed name plus that extension.
    File file = new File(dir.getRoot(), name + ".m");
    // The file may exist before it is written, so the wait is for a non-empty length.
    return TestUtil.await(file.getName(), () -> file.length() > 0 ? file : null);
  }

  /**
   * Splits a script into its variable blocks, which come in no fixed order.
   * 
   * @param file The script.
   * @return The blocks.
   * @throws IOException If the file cannot be read.
   */
  private Set<String> blocks(File file) throws IOException
  {
    // Blocks are separated by a blank line; a set compares them in any order.
    return Set.of(Files.readString(file.toPath()).split("\n\n"));
  }
}
