/**
 * Plain data holder for one contact entry.
 */
final class ContactRecord {
	long timestamp;
	byte status;
	byte priority;
	String from, to, subject, extra;
}
