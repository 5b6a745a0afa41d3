import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The split rules of the tag|value protocol.
 */
public class SocketProtocolTest
{
  /**
   * Leading pipes are skipped, only the second token is the value, a message without a pipe has an
   * empty value, a line without a tag gives an empty tag and value, and a created message splits
   * back into its tag and value.
   */
  @Test
  public void splitsTagAndValue()
  {
    // The leading pipe is skipped, so "a" is the tag and "b" is not returned as the tag.
    assertEquals("a", SocketProtocol.getTag("|a|b"));
    assertEquals("b", SocketProtocol.getValue("a|b|c"));
    assertEquals("", SocketProtocol.getValue("a"));
    // "||" holds no tag; SockLog leaves such a line out.
    assertEquals("", SocketProtocol.getTag("||"));
    assertEquals("", SocketProtocol.getValue(""));
    // A created message must split back into exactly its tag and value.
    String message = SocketProtocol.create("x", "1.5");
    assertEquals("x", SocketProtocol.getTag(message));
    assertEquals("1.5", SocketProtocol.getValue(message));
  }
}
