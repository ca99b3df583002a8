package javax.microedition.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Connector opens http addresses against a server on localhost. */
@RunWith(MidletTestRunner.class)
public class ConnectorTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/scores", exchange -> {
            byte[] body = ("top " + exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void httpConnectionReadsFromLocalServer() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(base + "/scores?level=2");
        // output stays off until a stream is opened for it: Android sends a request with output
        // on as a POST
        assertFalse(((HttpConnectionImpl) connection).urlConnection.getDoOutput());
        assertEquals(HttpConnection.HTTP_OK, connection.getResponseCode());
        assertEquals("text/plain", connection.getType());
        assertEquals("top GET", read(connection.openInputStream()));
        connection.close();

        DataInputStream in = Connector.openDataInputStream(base + "/scores");
        assertEquals("top GET", read(in));
    }

    @Test
    public void badAddressesFail() throws IOException {
        // a name Connector does not know gives no connection
        assertNull(Connector.open("ftp://127.0.0.1/scores"));
        // a malformed http name fails when opened
        try {
            Connector.open("http://127.0.0.1:port/scores");
            fail();
        } catch (MalformedURLException expected) {
        }
        // nothing listens: the connection opens, reading from it fails
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpConnection connection = (HttpConnection) Connector.open("http://127.0.0.1:" + closedPort + "/scores");
        try {
            connection.openInputStream();
            fail();
        } catch (IOException expected) {
        }
        try {
            new StreamConnectionImpl("http://127.0.0.1:" + closedPort + "/scores").openInputStream();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void writingSendsThePost() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(base + "/scores");
        connection.setRequestMethod(HttpConnection.POST);
        OutputStream out = connection.openOutputStream();
        out.write("name=ann".getBytes("UTF-8"));
        out.close();
        assertEquals("top POST", read(connection.openInputStream()));
    }
}
