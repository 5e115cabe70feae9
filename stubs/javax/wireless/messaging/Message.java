/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface, which no package registry serves.
 * Only what SmsSender uses is here.
 */
package javax.wireless.messaging;

public interface Message {
}
