/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API, which no registry serves; only the
 * members that the program calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
