/*
 * Stand-in for the device-management server, which is not rebuilt here: a small HTTPS server on
 * 127.0.0.1 that serves the files of a folder by their path and answers 404 for the rest. Its key,
 * for mdm.example, is made with keytool at its first start, and the phone's HTTPS connections trust
 * it. A proxy on 127.0.0.1 tunnels the phone's connections to the server started last.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MdmServer {

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static SSLContext tls;
	private static ServerSocket proxy;
	private static volatile int serverPort;

	/** Starts serving folder on a free port of 127.0.0.1. */
	public static HttpsServer start(File folder) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		serverPort = server.getAddress().getPort();
		return server;
	}

	/** The server's key for mdm.example, in a context whose trust the phone's HTTPS connections take. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File keys = new File("target/mdm.p12");
			keys.delete();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass",
					new String(PASSWORD), "-keyalg", "RSA", "-dname", "CN=mdm.example", "-ext", "SAN=dns:mdm.example").start().waitFor();
			KeyStore store = KeyStore.getInstance(keys, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(store);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			// Unlike a phone, which trusts its platform certificate authorities, every default
			// HTTPS connection now trusts only this freshly generated key.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}

	/** The port of the proxy, on 127.0.0.1, that tunnels each CONNECT to the server started last. */
	public static synchronized int proxyPort() throws IOException {
		if (proxy == null) {
			proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(() -> {
				for (;;) {
					try {
						Socket client = proxy.accept();
						new Thread(() -> tunnel(client)).start();
					} catch (IOException e) {
						return;
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
		}
		return proxy.getLocalPort();
	}

	private static void tunnel(Socket client) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort); client) {
			InputStream request = client.getInputStream();
			// the CONNECT request ends with a blank line
			for (int last = 0, c; (c = request.read()) != -1 && !(c == '\n' && last == '\n'); last = c == '\r' ? last : c) {
			}
			// Unlike a real proxy, the host named in CONNECT is read and discarded, and the tunnel
			// always goes to the server started last.
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			Thread up = new Thread(() -> {
				try {
					request.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException e) {
					// the server closed first
				}
			});
			up.start();
			server.getInputStream().transferTo(client.getOutputStream());
		} catch (Exception e) {
			// the phone or the server closed the connection
		}
	}
}
