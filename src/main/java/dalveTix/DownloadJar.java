/*
 * Downloads update files over HTTPS into the install folders. getDownload walks the list of
 * changed component keys, turns each key into a file name, picks either the lib folder or its
 * parent as the target, and streams the file from the matching server folder to disk. It reports
 * success only if every key is accounted for. updateXml then copies the server's descriptor XML
 * over the local one. Both methods build a fresh SSL context per request and print failures
 * instead of throwing, so callers learn the outcome only from the returned boolean.
 */
package dalveTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class DownloadJar
  {
	
	/**
	 * Expects serverUrl and libPath to end in "lib/" and each element of versionToChange to be a
	 * String key ending in "-version"; a non-String element throws ClassCastException at the cast
	 * below, outside any catch.
	 */
	public boolean getDownload(Vector versionToChange, String serverUrl, String libPath)
		{
			boolean downloadStatus=false;
			// Counts keys handled; each failed file leaves the count short, so a single failure
			// makes the whole result false.
			int downloadCount =0;
			
			System.out.println("Jar Download started");
			String sServiceLocation=serverUrl;
			String localLib = libPath;
			for (Object clientString : versionToChange)
				{
					String sFile =(String)clientString;
					String sFileTemp;
					
					// The main version key names no file to fetch; it is counted as done so the
					// final total can still match the list size.
					if(sFile.equals("emSigner-version"))
						{
							downloadCount++;
							continue;
						}
					else
						{
							sFileTemp = sFile.replace("-version", "");
							// the executables and main jars live one level above lib/
							if(sFileTemp.equals("emSigner.exe") || sFileTemp.equals("Update.exe") || sFileTemp.equals("emSigner.jar") || sFileTemp.equals("Update.jar"))
								{
									// Example: local "/opt/app/lib/" becomes "/opt/app/", and a
									// server folder ".../version2.0/lib/" becomes
									// ".../version2.0/".
									libPath = localLib.substring(0, localLib.lastIndexOf("lib/"));
									sServiceLocation = sServiceLocation.replace("lib/","");
								}
							else
								{
									// Both values are reset for every other file, because an
									// earlier main file may have pointed them at the parent
									// folders.
									libPath = localLib;
									sServiceLocation = serverUrl;
								}
						}
					
					
					FileOutputStream fos;
					BufferedOutputStream bos;
					BufferedInputStream bis;
					InputStream is;
					HttpsURLConnection connection = null;
					
					SSLContext sslContext = null;
					try
					{
						// A new context is built for each file; if creation fails the exception is
						// only printed and sslContext stays null, so getSocketFactory below throws
						// and that file is counted as failed.
						sslContext = SSLContext.getInstance("SSL");
						// null trust managers: use the platform's default trust store
						sslContext.init(new KeyManager[0], null, new SecureRandom());
					}
					catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					catch (KeyManagementException e) {
						e.printStackTrace();
					}
					
					URL url = null;	
					try
						{
							SSLSocketFactory socketFactory = sslContext.getSocketFactory();
							url = new URL(sServiceLocation+"/" +sFileTemp);
							
							connection = (HttpsURLConnection) url.openConnection();
							
							connection.setUseCaches(false);
							connection.setDoInput(true);
							connection.setDoOutput(true);
							connection.setSSLSocketFactory(socketFactory);
							
							// The code is only printed; HttpURLConnection throws IOException from
							// getInputStream for 4xx and 5xx responses, which lands in the catch
							// and leaves the file uncounted.
							int responseCode = connection.getResponseCode();
							System.out.println("responseCode " + responseCode);
							
							String filepath = libPath+"/" +sFileTemp;
							
							is = connection.getInputStream();
							bis = new BufferedInputStream(is);
							// FileOutputStream truncates an existing file, so the old component is
							// overwritten in place.
							fos = new FileOutputStream(filepath);
							bos = new BufferedOutputStream(fos);
							
							int c;
							// Reads and writes one byte per call; the buffered wrappers keep this
							// from becoming one system call per byte.
							while ((c = bis.read()) != -1)
							{
								bos.write(c);
							}
							// Closing the buffered stream first pushes its remaining bytes to the
							// file before the count is raised.
							bos.close();
							fos.close();
							bis.close();
							is.close();
							downloadCount++;
						}
					catch (Exception e)
						{
							e.printStackTrace();
						}
					finally
						{
							if (connection != null)
								{
									connection.disconnect();
								}
						}
				}
			
			// Equal only when every listed key was either skipped as the main version or
			// downloaded without an exception.
			if (downloadCount == versionToChange.size())
			{
				downloadStatus =true;
				System.out.println("All ("+downloadCount+") jar downloaded successfully.");
			}
			else
			{
				System.out.println((versionToChange.size()-downloadCount)+" out of "+versionToChange.size() +" jar downloading failed");
			}
			return 	downloadStatus;
		}
	
	/**
	 * Copies the XML at the updateXmlpath URL over the local file at sClientLocalLocation and
	 * returns true only when the whole response has been written.
	 */
	public  boolean updateXml(String sClientLocalLocation, String updateXmlpath, Vector versionToChange)
	{
		boolean returnStatus = false;
		System.out.println("Xml Download started");
		
		FileOutputStream fos;
		BufferedOutputStream bos;
		BufferedInputStream bis;
		InputStream is;
		
		HttpsURLConnection connection = null;
		
		SSLContext sslContext = null;
		try
		{
			sslContext = SSLContext.getInstance("SSL");
			// null trust managers: use the platform's default trust store
			sslContext.init(new KeyManager[0], null, new SecureRandom());
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		URL url = null;	
		try
			{
				SSLSocketFactory socketFactory = sslContext.getSocketFactory();
				url = new URL(updateXmlpath);
				
				// The cast assumes an https URL; any other scheme makes it throw
				// ClassCastException, which the catch below turns into a false result.
				connection = (HttpsURLConnection) url.openConnection();
				
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setSSLSocketFactory(socketFactory);
				
				int responseCode = connection.getResponseCode();
				System.out.println("responseCode " + responseCode);
				
				is = connection.getInputStream();
				bis = new BufferedInputStream(is);
				// The local file is truncated before copying, so a failure mid-stream leaves it
				// partly written while the method returns false.
				fos = new FileOutputStream(sClientLocalLocation);
				bos = new BufferedOutputStream(fos);
				
				int c;
				while ((c = bis.read()) != -1)
				{
					bos.write(c);
				}
				bos.flush();
				fos.flush();
				bos.close();
				is.close();
				// Set only after the copy and flushes finish, so any exception above keeps the
				// result false.
				returnStatus =true;
				
			}
		catch (Exception e)
			{
				e.printStackTrace();
			}
		finally
			{
				if (connection != null)
					{
						connection.disconnect();
					}
			}
		return returnStatus;	
	}
}
