import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Starts SockLog as its own java process from the built classes, as a user does.
 */
public class StartTest
{
  /**
   * With a port it says it listens there; a second start on that taken port prints the error and
   * exits non-zero; no argument prints the usage and exits 1.
   */
  @Test(timeout = 10000)
  public void startsOrFails() throws Exception
  {
    int port = TestUtil.freePort();
    Process first = start(String.valueOf(port));
    try
    {
      BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
      // Only the line's end is checked, since the line may carry a prefix. Reading it also ensures
      // the first process listens before the second starts.
      assertTrue(out.readLine().endsWith("[I] Listening on port " + port + "."));
      // The first process still holds the port, so this start must fail.
      Process second = start(String.valueOf(port));
      assertNotEquals(0, second.waitFor());
      assertTrue(output(second).contains("[E] Could not listen on port " + port + ". Exiting..."));
    }
    finally
    {
      // The process is destroyed in finally so that a failed assertion does not leave it running
      // and holding the port.
      first.destroy();
    }
    Process usage = start();
    assertEquals(1, usage.waitFor());
    assertTrue(output(usage).startsWith("Usage: java SockLog <port>"));
  }

  /**
   * Starts SockLog from target/classes.
   * 
   * @param args The program's arguments.
   * @return The process, with its error output joined to its output.
   * @throws Exception If the process cannot start.
   */
  private Process start(String... args) throws Exception
  {
    // This uses the same Java as the test. The class path is relative, so the tests must run from
    // the project root after compiling.
    List<String> command = new ArrayList<String>(List.of(
        System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "SockLog"));
    command.addAll(List.of(args));
    // The error message goes to standard error; joining the streams lets output() see it.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /**
   * Reads what an ended process printed.
   * 
   * @param p The process.
   * @return Its output.
   * @throws Exception If it cannot be read.
   */
  private String output(Process p) throws Exception
  {
    return new String(p.getInputStream().readAllBytes());
  }
}
