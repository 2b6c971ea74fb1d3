// One archived message
class ArchiveEntry {
    byte type;
    /**
     * Values above zero feed contact operators; 1 to 3 pick icons.
     */
    byte status;
    long timestamp;
    String source;
    String destination;
    String subject;
    String body;

    ArchiveEntry() {
    }
}
