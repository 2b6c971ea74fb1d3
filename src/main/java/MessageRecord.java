/**
 * Plain data holder for one message.
 */
final class MessageRecord {
	int type;
	String sender;
	String recipient;
	String text;
}
