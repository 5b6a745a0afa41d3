import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Supplier;

import javax.swing.JDialog;

/**
 * Helpers shared by the tests: a free port, bounded waits and the component of an open dialog.
 */
public class TestUtil
{
  /**
   * Finds a port that nothing listens on.
   * 
   * @return The port number.
   * @throws IOException If no socket can be opened.
   */
  public static int freePort() throws IOException
  {
    // Port 0 lets the system pick a free port. The socket is closed on return, so the port is free
    // for the caller to bind.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /**
   * Polls until the supplier gives a value, for ten seconds at the most.
   * 
   * @param what What is waited for, for the failure message.
   * @param get Gives the value, or null while there is none.
   * @return The value.
   * @throws InterruptedException If interrupted while waiting.
   */
  public static <T> T await(String what, Supplier<T> get) throws InterruptedException
  {
    // 200 polls at 50 ms each gives ten seconds.
    for (int i = 0; i < 200; i++)
    {
      T t = get.get();
      if (t != null)
      {
        return t;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  /**
   * Waits for a visible dialog that holds a component of the given type.
   * 
   * @param type The class of the dialog's component.
   * @return The component.
   * @throws InterruptedException If interrupted while waiting.
   */
  public static <T> T dialog(Class<T> type) throws InterruptedException
  {
    return await(type.getSimpleName(), () ->
    {
      for (Window w : Window.getWindows())
      {
        // getWindows also lists hidden windows, hence isShowing. A JOptionPane or JFileChooser
        // dialog holds the pane or chooser as its content pane's first component.
        Component c = w instanceof JDialog && w.isShowing()
            ? ((JDialog) w).getContentPane().getComponent(0) : null;
        if (type.isInstance(c))
        {
          return type.cast(c);
        }
      }
      return null;
    });
  }
}
