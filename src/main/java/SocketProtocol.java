import java.util.StringTokenizer;

/**
 * Class for the simplest text protocol for socket communications.
 * 
 * The notion of the protocol is that each message has a tag
 * and a value. There is only one delimiter - the pipe symbol (|).
 * Each message is one line.
 * This simply means that each string is expected to be in the form:
 * "<tag>|<value>"
 */
public class SocketProtocol
{
  /**
   * Extracts the tag from a message.
   * 
   * @param s The message to extract the tag from.
   * @return The tag part of the provided message.
   */
  public static String getTag(String s)
  {
    // Leading and repeated pipes are skipped by StringTokenizer, so "|a|b" gives tag "a"; an empty
    // line or one of pipes only gives an empty tag.
    StringTokenizer st = new StringTokenizer(s, "|");
    return st.hasMoreTokens() ? st.nextToken() : "";
  }

  /**
   * Extracts the value part from a message.
   * 
   * @param s The message to extract the value from.
   * @return The value part of the input message.
   */
  public static String getValue(String s)
  {
    // Only the second token is returned, so "a|b|c" gives "b"; a message without a pipe gives an
    // empty value.
    StringTokenizer st = new StringTokenizer(s, "|");
    if (st.hasMoreTokens())
    {
      st.nextToken();
    }
    return st.hasMoreTokens() ? st.nextToken() : "";
  }

  /**
   * Creates one protocol message.
   * 
   * @param tag The tag to put in the message.
   * @param value The value to put in the message.
   * @return Message in protocol format.
   */
  public static String create(String tag, String value)
  {
    // Does not escape a pipe in tag or value, so such text would split differently on read.
    return tag  + "|" + value;
  }
}
