package javax.wireless.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.solsatra.android.wrapper.MidletTestRunner;

import java.io.IOException;

import javax.messaging.Addressed;
import javax.messaging.BinaryMessage;
import javax.messaging.MessageConnection;
import javax.microedition.connection.Connector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

/** Messages sent through an "sms:" connection reach the host's SmsManager. */
@RunWith(MidletTestRunner.class)
public class SmsConnectionTest {

    @Test
    public void textMessageReachesSmsManager() throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://+5550100");
        BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.TEXT_TYPE);
        message.setContent("see you at 8".getBytes());
        connection.send(message);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+5550100", sent.getDestinationAddress());
        assertEquals("see you at 8", sent.getText());
    }

    @Test
    public void binaryMessageGoesToThePortOfItsAddress() throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("SMS://+5550100");
        BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_TYPE, "sms://+5550101:5000");
        message.setContent(new byte[] { 1, 2, 3 });
        assertEquals(3, connection.getMessageSize(message));
        connection.send(message);

        ShadowSmsManager.DataMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("+5550101", sent.getDestinationAddress());
        assertEquals(5000, sent.getDestinationPort());
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent.getData());

        // a binary message needs a port
        ((Addressed) message).setAddress("sms://+5550101");
        try {
            connection.send(message);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
