// Stand-in for the vendor's update server, which can't be had here: it serves the files of
// one folder over HTTPS, as the updater fetches its update.xml and components.
// Run from the project root with the JDK's source launcher: java stubs/UpdateServer.java FOLDER
// It listens on 127.0.0.1:443 (the updater's URLs name no port) with the key in stubs/update-server.p12.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer
	{
		public static void main(String[] args) throws Exception
			{
				Path root = Path.of(args[0]).toAbsolutePath().normalize();
				char[] password = "changeit".toCharArray();

				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream("stubs/update-server.p12"))
				{
					keyStore.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(kmf.getKeyManagers(), null, null);

				HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
				server.createContext("/", exchange ->
					{
						// Path drops the double slash of ".../lib//x.jar"; nothing outside root is served
						Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
						boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root) && Files.isRegularFile(file);
						byte[] body = found ? Files.readAllBytes(file) : new byte[0];
						System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
						exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
						try (OutputStream out = exchange.getResponseBody())
						{
							out.write(body);
						}
					});
				server.start();
				System.out.println("Serving " + root + " on https://127.0.0.1:443/");
			}
	}
