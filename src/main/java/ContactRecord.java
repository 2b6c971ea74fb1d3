/**
 * Plain data holder for one message in MailClient's outbox.
 */
final class ContactRecord {
	long timestamp;
	byte status;
	byte type;
	String recipient, subject, sender, body;
}
