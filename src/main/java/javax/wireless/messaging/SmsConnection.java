package javax.wireless.messaging;

import android.telephony.SmsManager;

import javax.messaging.AddressedImpl;
import javax.messaging.BinaryMessage;
import javax.messaging.Message;
import javax.messaging.MessageConnection;
import javax.messaging.MessageListener;

/**
 * The "sms:" connection that Connector.open hands out. Its name, e.g. "sms://+5550100" or
 * "sms://+5550100:5000", is the default address of the messages it makes; send passes a text
 * message to the host's SmsManager as text and a binary message as a data message to the port.
 */
public class SmsConnection implements MessageConnection {

    private String address;
    private MessageListener listener;

    public SmsConnection(String name) {
        address = name;
    }

    public Message newMessage() {
        return newMessage(TEXT_TYPE);
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_TYPE.equals(type) && !BINARY_TYPE.equals(type)) {
            throw new IllegalArgumentException("type: " + type);
        }
        SmsMessage message = new SmsMessage(type);
        message.setAddress(address);
        return message;
    }

    /**
     * The number is the address without its "sms://" and ":port"; a binary message without a
     * port is refused.
     */
    public void send(Message message) {
        SmsMessage sms = (SmsMessage) message;
        String target = sms.getAddress();
        if (target.regionMatches(true, 0, "sms://", 0, 6)) {
            target = target.substring(6);
        }
        int colon = target.indexOf(':');
        String number = colon < 0 ? target : target.substring(0, colon);
        if (number.length() == 0) {
            throw new IllegalArgumentException("no number in " + sms.getAddress());
        }
        byte[] content = sms.getContent() == null ? new byte[0] : sms.getContent();
        SmsManager manager = SmsManager.getDefault();
        if (TEXT_TYPE.equals(sms.type)) {
            manager.sendTextMessage(number, null, new String(content), null, null);
        } else {
            if (colon < 0) {
                throw new IllegalArgumentException("no port in " + sms.getAddress());
            }
            short port = (short) Integer.parseInt(target.substring(colon + 1));
            manager.sendDataMessage(number, null, port, content, null, null);
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public int getMessageSize(Message message) {
        byte[] content = ((SmsMessage) message).getContent();
        return content == null ? 0 : content.length;
    }

    public void close() {
        listener = null;
    }

    /**
     * A message of this connection: its payload is the content, the text's bytes for a text
     * message.
     */
    static class SmsMessage extends AddressedImpl implements BinaryMessage {
        final String type;
        private byte[] content;

        SmsMessage(String type) {
            this.type = type;
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] data) {
            content = data;
        }
    }
}
