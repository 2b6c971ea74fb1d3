/**
 * Plain data holder for one of MailClient's contacts.
 */
final class MessageRecord {
	int type;
	String name;
	String address;
	String email;
}
