/*
 * Stand-in for the JSR-120 (WMA) MessageConnection, which the host (MicroEmulator 2.0.4) does not
 * serve (Connector has no "sms" protocol there). Only the members the app calls are declared; a phone
 * supplies the real interface.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

  /** Message type of a text message, for newMessage. */
  String TEXT_MESSAGE = "text";

  /** Makes an empty message of the given type, addressed to the connection's address. */
  Message newMessage(String type);

  /** Sends the message. */
  void send(Message msg) throws IOException;
}
