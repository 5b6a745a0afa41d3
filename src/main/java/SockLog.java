import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * A simple logger for socket communications.
 * 
 * This class simply waits for the first client to connect and then
 * logs the data received. When the connection is closed it  dumps
 * the log into a file in Matlab script format.
 * 
 * Expected commands from the client:
 * 
 * start|1
 *    starts logging
 *    
 * stop|1
 *    stops logging and dumps
 *
 * <variable>|<value>
 *    logs the given value to the named variable
 */
public class SockLog 
{
  /** Matlab variable name: a letter followed by letters, digits or underscores. */
  private static final Pattern MATLAB_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

  /** Matlab numeric or logical literal. */
  private static final Pattern MATLAB_NUMBER = Pattern.compile(
      "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?|[+-]?(Inf|inf|NaN|nan)|true|false");

  /**
   * Writer of the newest accepted client; each ReaderThread takes its own when it is created.
   */
  private PrintWriter out;

  /**
   * Constructor.
   * 
   * Starts listening to the specified port.
   * Creates a client connection handler.
   * 
   * @param port The port to listen to.
   */
  public SockLog(int port)
  {
    // If the port cannot be opened the process exits before the null socket reaches the handler.
    ServerSocket s = null;
    try
    {
      s = new ServerSocket(port);
      println("[I] Listening on port " + port + ".");
    }
    catch(IOException e)
    {
      println("[E] Could not listen on port " + port + ". Exiting...");    
      System.exit(-1);
    }
    // The constructor returns right away; the accept loop keeps the program alive on its own
    // thread.
    new ConnectionHandler(s).start();
  }

  /**
   * Add the class name to stdout.
   * 
   * @param s Message to print.
   */
  private void println(String s)
  {
    System.out.println("         SockLog: " + s);
  }
  
  /**
   * Starts a socket logger on the port given as the only argument.
   *
   * @param args The port to listen to.
   */
  public static void main(String[] args)
  {
    if(args.length != 1)
    {
      System.out.println("Usage: java SockLog <port>");
      System.out.println();
      System.exit(1);
    }
    
    // A non-numeric port throws NumberFormatException here, before any socket is opened.
    new SockLog(Integer.parseInt(args[0]));
  }

  /**
   * A thread class will accept new client connections and
   * creates a reader thread for each connection.
   */
  public class ConnectionHandler extends Thread
  {
    /** The server socket. */
    private ServerSocket server;

    /**
     * Constructor.
     * 
     * Creates a Connection handler for the server.
     * 
     * @param server The ServerSocket to accept from.
     */
    public ConnectionHandler(ServerSocket server)
    {
      this.server = server;
    }

    /**
     * The thread main method.
     * 
     * It accept the clients and creates the ReaderThread. 
     */
    @Override
    public void run()
    {
      // accept clients forever
      for (;;)
      {
        Socket s = null;
        try
        {
          println("[I] Waiting for client to connect...");
          s = server.accept();
          println("[I] Client connected: " + s.getRemoteSocketAddress() + " " + s.getLocalSocketAddress());
          
          // Opened with auto-flush but never written to in this class; it is closed when the
          // reader thread ends.
          out = new PrintWriter(s.getOutputStream(), true);
          
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
          
          // create the log thread
          new ReaderThread(in).start();
        }
        catch (IOException e)
        {
          println("[E] IOException " + e.getMessage());
        }
      }
    }

    /**
     * Add the thread name to stdout.
     * 
     * @param s Message to print.
     */
    private void println(String s)
    {
      System.out.println("ConnectionThread: " + s);
    }
  }
  
  /**
   * A thread class which reads the client data until the connection
   * closes. All data is logged and in the end dumped into a file.
   */
  public class ReaderThread extends Thread
  {
    private BufferedReader in; 
    /** The writer of this thread's own connection, closed when the thread ends. */
    private PrintWriter out = SockLog.this.out;
    /**
     * Null means logging is off: every line except "start|1" is ignored until then, and "start|1"
     * again discards whatever was collected.
     */
    private Map<String, List<String>> vals;
    
    /**
     * Constructor.
     * 
     * Creates the reader thread for the provided buffered reader.
     * 
     * @param in The BufferedReader to read from.
     */
    public ReaderThread(BufferedReader in)
    {
      this.in = in;
    }
    
    /**
     * The main code for this thread.
     */
    @Override
    public void run()
    {
      println("[I] Thread started.");
      String inputLine;
      String tag = "";
      String value = "";
      
      try
      {
        println("[I] Ready to log.");
        while((inputLine = in.readLine()) != null) 
        {
          tag = SocketProtocol.getTag(inputLine);
          value = SocketProtocol.getValue(inputLine);
          
          if (tag.equals("start"))
          {
            if (value.equals("1"))
            {
              vals = new HashMap<String, List<String>>();
              println("[I] Logging started.");              
            }
          }
          else
          {
            if (vals != null)
            {
              if (tag.equals("stop"))
              {
                if (value.equals("1"))
                {
                  if (vals != null)
                  {
                    println("[I] Logging stopped.");
                    dump();
                  }
                  else
                  {
                    println("[E] Nothing to dump.");                    
                  }
                  // After a stop, later values are ignored until the next "start|1", so the
                  // end-of-connection dump does not run a second time.
                  vals = null;
                }
              }
              else
              {
                // read variable values to list hashed by variable
                List<String> times = null;
                if (!tag.equals("time"))
                {
                  // "time" is the reference vector: other variables are kept at its length, or one
                  // longer while the current time step is open.
                  times = vals.get("time");
                }

                List<String> values = vals.get(tag);
                if (values == null)
                {
                  values = new ArrayList<String>(); 
                  if (times != null)
                  {
                    // A variable first seen after n times is back-filled with n-1 copies of its
                    // first value; the append below supplies the n-th, e.g. 3 times then "x|5"
                    // gives x = [5 5 5].
                    for(int i=0; i<times.size()-1; i++)
                    {
                      values.add(value);
                    }
                  }
                  vals.put(tag, values);
                }

                // remove the last value from a variable's list if time
                // did not advance
                if ((times == null && !tag.equals("time") && (values.size() == 1)) ||
                    (times != null && (values.size() == times.size() + 1)))
                {
                  values.remove(values.size()-1);
                }

                // add the values to the lists
                values.add(value);

                // on a new time value, pad every variable that is one value
                // short with its last value so all vectors keep the same length
                if (tag.equals("time"))
                {
                  // Padding runs after the new time is appended: a variable of length n-1 against
                  // n times copies its last value forward, e.g. time [0 1] and x [7] give x [7 7].
                  for (Map.Entry<String, List<String>> entry : vals.entrySet())
                  {
                    List<String> v = entry.getValue();
                    if (v.size() == values.size() - 1)
                    {
                      v.add(v.get(v.size() - 1));
                    }
                    else if (v.size() != values.size())
                    {
                      // Once a length mismatch is found logging stops and the data collected so
                      // far is dropped without a dump.
                      println("[E] Illegal size for " + entry.getKey() + "(" + v.size() + ", " + values.size() + ")");
                      vals = null;
                    }
                  }
                }
              }
            }
          }
        }
      }
      catch (IOException e)
      {
        println("[E] IOException: " + e.getMessage());        
      }   
      
      // nullify this socket
      try
      {
        in.close();
      }
      catch(IOException e) 
      {
        // ignore...
      }
      in = null;
      
      // nullify the writer
      out.close();
      out = null;
      
      println("[I] Thread terminated.");
      
      // dump the data to a file
      if (vals != null)
      {
        dump();
        vals = null;
      }
    }
    
    /**
     * Dump all values.
     */
    private void dump()
    {
      // create a file chooser
      MyJFileChooser fc = new MyJFileChooser();
      // Opens a Swing save dialog from this network thread, so each dump blocks until the user
      // answers.
      int returnVal = fc.showSaveDialog(null);
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        File file = fc.getSelectedFile();

        try
        {
          try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))))
          {
            println("[I] Writing log...");
            for(Map.Entry<String, List<String>> entry : vals.entrySet())
            {
              dumpOne(writer, entry.getKey(), entry.getValue());
            }
            println("[I] Log saved successfully.");
          } // try
        }
        catch (IOException e)
        {
          println("[E] IOException: " + e.getMessage());
        }
      }
      else
      {
        println("[I] User chose not to save the log.");
      }
    }
    
    /**
     * Dump a single list of values to a file.
     * 
     * @param writer Writer to use.
     * @param tag Variable name.
     * @param values The list of values.
     * 
     * @throws IOException On write to file.
     */
    private void dumpOne(Writer writer, String tag, List<String> values) throws IOException
    {
      // Tags that are not valid Matlab names are left out, so a bad tag cannot break the script.
      if (!MATLAB_NAME.matcher(tag).matches())
      {
        println("[E] Illegal variable name, skipped: " + tag);
        return;
      }
      writer.write(tag + " = [\n");
      int i = 0;
      for(String s : values)
      {
        // limit the rows to 20 values continuing on next in file
        if (i == 20)
        {
          writer.write("\n");
          i = 0;
        }
        writer.write(" " + toMatlabValue(s) + ";");
        i++;
      }
      writer.write("];\n\n");
    }

    /**
     * Returns the value as a Matlab numeric literal, or NaN if it is none.
     * 
     * @param s The logged value.
     * @return The value to write into the script.
     */
    private String toMatlabValue(String s)
    {
      String t = s.trim();
      // Any value that is not a numeric or logical literal becomes NaN, so the script always
      // parses, e.g. "abc" is written as NaN.
      return MATLAB_NUMBER.matcher(t).matches() ? t : "NaN";
    }

    /**
     * Prints the thread name and the message passed
     * 
     * @param s Message to add.
     */
    private void println(String s)
    {
      System.out.println("    ReaderThread: " + s);
    }
  } //ReaderThread
}
