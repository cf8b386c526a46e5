/*
 * Stand-in for the JSR-120 (WMA) Message, which the host (MicroEmulator 2.0.4) does not serve.
 * No member is called by the app; a phone supplies the real interface.
 */
package javax.wireless.messaging;

public interface Message {
}
