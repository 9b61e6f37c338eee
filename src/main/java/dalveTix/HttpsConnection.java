/*
 * Fetches a text resource over HTTPS and returns it as one string; the updater uses it to read the
 * server's update XML. DownloadSource sets up its own SSL context, reads the body line by line and
 * disconnects in a finally block, letting I/O errors pass to the caller. main fetches one fixed
 * URL and prints the result.
 */
package dalveTix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsConnection
	{

		/**
		 * Line terminators are replaced by '\r' after each line, so a body "a\nb\n" comes back as
		 * "a\rb\r"; the reader decodes with the platform default charset.
		 */
		public static String DownloadSource(String urlStr) throws IOException
			{
				HttpsURLConnection connection = null;
				SSLContext sslContext;
				
				try
				{
					sslContext = SSLContext.getInstance("SSL");
					// null trust managers: use the platform's default trust store
					sslContext.init(new KeyManager[0], null, new SecureRandom());
				}
				catch (NoSuchAlgorithmException e)
				{
					// Context setup failures return the exception text in place of a body instead
					// of throwing, so the caller receives it as ordinary content.
					return e.toString();
				}
				catch (KeyManagementException e)
				{ 
					return e.toString();
				}
				
				try
					{
						SSLSocketFactory socketFactory = sslContext.getSocketFactory();
						URL url = new URL(urlStr);
						connection = (HttpsURLConnection) url.openConnection();

						connection.setUseCaches(false);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setSSLSocketFactory(socketFactory);

						// A 4xx or 5xx status makes getInputStream throw IOException, which passes
						// to the caller after the finally block disconnects.
						int responseCode = connection.getResponseCode();
						System.out.println("responseCode " + responseCode);
						InputStream is = connection.getInputStream();
						InputStreamReader ir = new InputStreamReader(is);

						StringBuffer response = new StringBuffer();
						BufferedReader br = new BufferedReader(ir);
						String line = "";
						while ((line = br.readLine()) != null)
							{
								response.append(line);
								response.append('\r');
							}
						br.close();
						return response.toString();
					}
				finally
					{
						if (connection != null)
							{
								connection.disconnect();
							}
					}
			}
		
		/**
		 * Fetches one fixed update XML and prints either its text or the stack trace.
		 */
		public static void main(String args[])
			{
				try
					{
						String	response=DownloadSource("https://updates.vendor.example/updates/Mac/version2.0/update.xml");
						System.out.println(response);
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
			}
	}
