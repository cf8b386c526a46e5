/*
 * Stand-in for the phone's SMS (a JSR-120 "sms://<number>" MessageConnection), used where the host has
 * no sms protocol (MicroEmulator 2.0.4: Connector.open throws ConnectionNotFoundException). Each text
 * message is handed to the stand-in server by HTTP: POST <Server-Url>sms?to=<number>, body the text in
 * UTF-8; any reply but 200 is a failed send.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsConnection implements MessageConnection, TextMessage {

  private final String url;
  private String text;

  /** address: "sms://<number>"; serverUrl: the app's Server-Url attribute (ends with '/'). */
  public SmsConnection(String address, String serverUrl) {
    String number = address.substring(address.indexOf("//") + 2);
    StringBuffer query = new StringBuffer(serverUrl).append("sms?to=");
    for (int i = 0; i < number.length(); i++) {
      char c = number.charAt(i);
      if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
        query.append(c);
      } else {
        query.append('%').append(Integer.toHexString(0x100 | (c & 0xFF)).substring(1));
      }
    }
    this.url = query.toString();
  }

  /** The connection is its own (one) text message. */
  public Message newMessage(String type) {
    text = "";
    return this;
  }

  public void setPayloadText(String data) {
    text = data;
  }

  public void send(Message msg) throws IOException {
    HttpConnection http = (HttpConnection) Connector.open(url);
    try {
      http.setRequestMethod(HttpConnection.POST);
      http.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      OutputStream out = http.openOutputStream();
      out.write(text.getBytes("UTF-8"));
      out.close();
      int code = http.getResponseCode();
      if (code != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP " + code);
      }
    } finally {
      http.close();
    }
  }

  public void close() {
  }
}
