/*
 * Stand-in for the JSR-120 (WMA) TextMessage, which the host (MicroEmulator 2.0.4) does not serve.
 * Only the members the app calls are declared; a phone supplies the real interface.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

  /** Sets the text of the message. */
  void setPayloadText(String data);
}
