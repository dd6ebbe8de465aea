/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging), which no registry serves and
 * the host does not have: only the members the program calls.
 */
package javax.wireless.messaging;

public interface Message {
}
