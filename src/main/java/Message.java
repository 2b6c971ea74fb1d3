/**
 * Mutable record for one archived or draft message, filled field by field by callers.
 */
public final class Message {

  public byte type;
  public byte status;
  public long time;
  public String sender;
  public String address;
  public String subject;
  public String body;

  private Message() {
  }

  public Message(Message other) {
    this();
  }
}
