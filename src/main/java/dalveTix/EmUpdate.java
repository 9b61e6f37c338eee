/*
 * Command-line updater that compares the component list in the local Update.xml with the server's
 * copy and, when asked, downloads newer components. main passes its first argument as the action
 * to updateExe, which builds server URLs from the OS name and the installed version, finds the
 * install folder from where its own class was loaded, and parses both XML files into ordered
 * key-value maps through XmlParse. It then walks the maps with compareVersion to collect component
 * keys to replace and to note whether a restart flag applies, and for the Update action hands that
 * list to DownloadJar before replacing the local XML.
 */
package dalveTix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class EmUpdate
	{

		/**
		 * Handles three actions: "version" prints the first local value and stops when the map has
		 * an entry, "checkUpdate" reports how many components are newer, and "Update" downloads
		 * them; any other action still reads both files and prints the comparison without acting
		 * on it.
		 */
		public void updateExe(String action)
			{
				System.out.println("Update started");
				
				String localLib;
				String localPath;
				String libURL;
				String serverUrl="";

				String os= System.getProperty("os.name");
				// The server folder is chosen by the version installed now, so version "2.0" on
				// Windows reads from .../Windows/version2.0/.
				String updatedVersion = getVersionNumber();

				if (os.startsWith( "Windows" ))
				{
					libURL ="https://updates.vendor.example/updates/Windows/version"+updatedVersion+"/lib/";
					serverUrl="https://updates.vendor.example/updates/Windows/version"+updatedVersion+"/update.xml";

				}
				else if ( os.startsWith( "Mac" ) )
				{
					libURL ="https://updates.vendor.example/updates/Mac/version"+updatedVersion+"/lib/";
					serverUrl="https://updates.vendor.example/updates/Mac/version"+updatedVersion+"/update.xml";


				}
				else
				{
					libURL ="https://updates.vendor.example/updates/Linux/version"+updatedVersion+"/lib/";
					serverUrl ="https://updates.vendor.example/updates/Linux/version"+updatedVersion+"/update.xml";


				}
				System.out.println(libURL);
				System.out.println(serverUrl);
				
				// Spaces encoded as %20 in the resource URL are turned back into spaces so the
				// derived folder matches the file system path.
				String classURL = EmUpdate.class.getResource("EmUpdate.class").toString().replaceAll("%20", " ");
				System.out.println("classURL " +classURL);
				
				int emSignerIndex =0;
				
				System.out.println("emSignerIndex " +emSignerIndex);
				if (os.startsWith( "Windows" ))
				{
					// Position just past the last '/' before "!/", i.e. the folder holding the
					// jar; with "jar:file:/C:/App/Update.jar!/dalveTix/EmUpdate.class" the
					// substring from index 10 is "C:/App/".
					int i= classURL.lastIndexOf('/', classURL.lastIndexOf("!/"))+1;
					System.out.println("emSignerIndex " +i);
					String installFolder =classURL.substring(10, i);
					localLib = installFolder+"lib/";
					localPath = installFolder+"Update.xml";
		
				}
				else if ( os.startsWith( "Mac" ) )
				{
					// Cuts at the jar file name instead, so "jar:file:/opt/app/Update.jar!/..."
					// gives "opt/app/" and the "/" dropped with the prefix is added back below; if
					// "Update.jar" is absent the index is -1 and substring throws
					// StringIndexOutOfBoundsException.
					int i= classURL.lastIndexOf("Update.jar");
					System.out.println("emSignerIndex " +i);
					String installFolder =classURL.substring(10, i);
					localLib = "/"+installFolder+"lib/";
					localPath = "/"+installFolder+"Update.xml";

				}
				else
				{
					int i= classURL.lastIndexOf("Update.jar");
					System.out.println("emSignerIndex " +i);
					String installFolder =classURL.substring(10, i);
					localLib = "/"+installFolder+"lib/";
					localPath = "/"+installFolder+"Update.xml";
				}
				System.out.println("localLib: "+localLib);
				System.out.println("localPath: "+localPath);
			
				byte [] xmlData = null;
				boolean restart = false;
				Iterator it = null;
				
				LinkedHashMap clientMap = null;
				LinkedHashMap serverMap = null;
				
				XmlParse xmlParse = new XmlParse();
				DownloadJar downloadJar = new DownloadJar();
				
				
				try
				{
					// Without a local Update.xml there is nothing to compare against, so the
					// method stops before any network call.
					File ff = new File(localPath);
					if (!ff.exists())
					{
						System.out.println("Client Xml file not found.");
						return;
					}
					System.out.println("Reading client xml file");
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setNamespaceAware(true);
					// These features stop the parser from loading external entities or DTDs that
					// the file refers to.
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

					DocumentBuilder db = dbFactory.newDocumentBuilder();
					Document doc = db.parse(new FileInputStream(localPath));
					clientMap = xmlParse.getXmlDetail(doc);
					System.out.println("clientMap-------"+clientMap);
					
					// The first map entry is taken as the installed version, which relies on that
					// element coming first in Update.xml because the map keeps document order.
					if(action.equals("version"))
					{
					  it = clientMap.entrySet().iterator();
					  if (it.hasNext()) {
					        Map.Entry pair = (Map.Entry)it.next();
					        System.out.println("current-emSigner-version: "+pair.getValue());
							return;
					  }
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("Error in reading client xml file");
					return;
				}
				
				try
				{
					System.out.println("Reading server xml file");
						System.out.println("serverUrl " +serverUrl);
						// serverUrl is always built with an https prefix above, so this branch
						// always runs and xmlData is set before its length is read.
						if (serverUrl.startsWith("http:/") || serverUrl.startsWith("https:/")) 
							{
								System.out.println("Loading xml from server location");
								// DownloadSource ends every line with '\r', which the parser
								// accepts as whitespace between markup; getBytes encodes with the
								// platform default charset.
								String response=HttpsConnection.DownloadSource(serverUrl);
								xmlData = response.getBytes();
								
							}
						System.out.println("serverXml Data Length " +xmlData.length);
						System.out.println("Generating final xml document from server xml bytes");
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						dbFactory.setNamespaceAware(true);
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
						DocumentBuilder db = dbFactory.newDocumentBuilder();
						InputStream inputStream = new ByteArrayInputStream(xmlData);
						Document doc = db.parse(inputStream);
						
						serverMap=xmlParse.getXmlDetail(doc);
						System.out.println("serverMap-------"+serverMap);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("Error in reading server xml file.");
					return;
				}
					System.out.println("clientMap length"+clientMap.size());
					System.out.println("serverMap length"+serverMap.size());

					// Equal sizes are compared entry by entry from the client side, a larger
					// server map is walked from the server side so new keys are seen, and a larger
					// client map is reported as corrupted.
					if((clientMap != null) && (serverMap != null) && clientMap.size() == serverMap.size()){
					
					Iterator<Entry<String, String>> iterator = clientMap.entrySet().iterator();
					Vector versionToChange = new Vector();
					// set after a component was queued, so its following "-rm" entry applies to it
					int j=0;
					while (iterator.hasNext()) 
					{
						Entry<String, String> entry = iterator.next();
						boolean status = false;
						
						String clientValue = entry.getValue();
						String serverValue= (String) serverMap.get(entry.getKey());
						
						status =clientValue.equals(serverValue);
						System.out.println(entry.getKey() +" "+clientValue +" "+ serverValue +" "+status);
						
						if(entry.getKey().equals("emSigner-version"))
						{
							System.out.println("updated-emSigner-version: "+serverValue);
							// Matching main versions end the walk at once, so no component is
							// queued even if its own entry differs; when the main version differs
							// the loop goes on.
							if (compareVersion(serverValue, clientValue) == 0) 
							{
								break; 
							}
						}
						else if(entry.getKey().endsWith("-version"))
						{
							// Only a strictly newer server value queues the key, e.g. server "2.1"
							// against client "2.0.5"; an older or equal one is skipped.
							if (compareVersion(serverValue, clientValue) > 0) 
							{
								versionToChange.add(entry.getKey());
								j=1;
							}
						}
						else
						{
							// Example: entries core-version (newer on the server) then core-rm =
							// "true" set restart; had core-version not been newer, j would be 0
							// and the -rm value ignored.
							if(entry.getKey().endsWith("-rm") && j==1 && serverValue.equals("true") )
							{
								restart=true;
							}
							// Any entry that is not a version key clears the flag, so an -rm value
							// is only weighed right after a queued version.
							j=0;
						}
					}
					
					System.out.println("versionToChange "+versionToChange);
					System.out.println("restartStatus: "+restart);
					System.out.println("versionToChange Length: "+versionToChange.size());
					
					if(action.equals("checkUpdate"))
					{
						if(versionToChange.size()>0)
						{
							System.out.println(versionToChange.size()+" "+"New updates found");
						}
						else
						{
							System.out.println("Updates not found");
						}
						System.out.println("stopping update exe");
						return;
					}
					if (action.equals("Update"))
					{
						if(versionToChange.size()>0)
						{
							// Components are downloaded first and Update.xml replaced only after
							// all succeed, so a partial download leaves the old versions recorded
							// locally and a later run queues them again.
							boolean downloadStatus = downloadJar.getDownload(versionToChange, libURL, localLib);
							System.out.println("downloadStatus: "+downloadStatus);
							if(downloadStatus)
							{
								boolean updateXmlStatus =  downloadJar.updateXml(localPath, serverUrl, versionToChange);
								System.out.println("updateXmlStatus: "+updateXmlStatus);
								if(updateXmlStatus)
								{
									
									if (restart == true)
									{
										System.out.println("-------emSigner updated, Restarting---------");		
										
										System.out.println("restart now");
										
									}
									else
									{
										System.out.println("emSigner updated, restart not required.");
									}
								}
								else
								{
									System.out.println("Error in updating Xml");
								}
							}
							else
							{
								System.out.println("Error in downloading jar");
							}
						}
						else
						{
							System.out.println("Your emSigner is already updated");
						}
					}
				}
				else if(serverMap.size()>clientMap.size())
				{
					System.out.println("New entry found in server xml");
					
					Iterator<Entry<String,String>> iterator = serverMap.entrySet().iterator();
					Vector versionToChange = new Vector();
					int j=0;
					while (iterator.hasNext()) 
					{
						Entry<String, String> entry = iterator.next();
						boolean status = false;
						
						String serverValue = entry.getValue();
						String clientValue= (String) clientMap.get(entry.getKey());
						
						status =serverValue.equals(clientValue);
						System.out.println(entry.getKey() +" "+serverValue +" "+ clientValue +" "+status);
						
						if(entry.getKey().equals("emSigner-version"))
						{
							System.out.println("updated-emSigner-version: "+serverValue);
							// The arguments are in the opposite order to the branch above, but
							// only equality is tested, which does not depend on order.
							if (compareVersion(clientValue, serverValue) == 0) 
							{
								break; 
							}
						}
						else if(entry.getKey().endsWith("-version"))
						{
							if(clientValue !=null)
							{
								if (compareVersion(serverValue, clientValue) > 0) 
								{
									versionToChange.add(entry.getKey());
									j=1;
								}
							}
							else
							{
								// A component with no local entry is always queued, with no
								// version check.
								versionToChange.add(entry.getKey());
								j=1;
							}
						}
						else
						{
							if(entry.getKey().endsWith("-rm") && j==1 && serverValue.equals("true") )
							{
								restart=true;
								
							}
							j=0;
						}
					}
					System.out.println("versionToChange "+versionToChange);
					System.out.println("restartStatus: "+restart);
					System.out.println("versionToChange Length: "+versionToChange.size());
					
					if(action.equals("checkUpdate"))
					{
						if(versionToChange.size()>0)
						{
							System.out.println(versionToChange.size()+" "+"New updates found");
						}
						else
						{
							System.out.println("Updates not found");
						}
						System.out.println("stopping update exe");
						return;
					}
					if (action.equals("Update"))
					{
						if(versionToChange.size()>0)
						{
							boolean downloadStatus = downloadJar.getDownload(versionToChange, libURL, localLib);
							System.out.println("downloadStatus: "+downloadStatus);
							if(downloadStatus)
							{
								boolean updateXmlStatus =  downloadJar.updateXml(localPath, serverUrl, versionToChange);
								System.out.println("updateXmlStatus: "+updateXmlStatus);
								if(updateXmlStatus)
								{
									
									if (restart == true)
									{
										System.out.println("-------emSigner updated, Restarting---------");		
										
										System.out.println("restart now");
										
									}
									else
									{
										System.out.println("emSigner updated, restart not required.");
									}
								}
								else
								{
									System.out.println("Error in updating Xml");
								}
							}
							else
							{
								System.out.println("Error in downloading jar");
							}
						}
						else
						{
							System.out.println("Your emSigner is already updated");
						}
					}
				}
				else
				{
					System.out.println("Corrupted xml found at local system");
				}
				
			}
		
		/**
		 * Returns the value of the first entry in the local Update.xml, or an empty string when
		 * the file is missing, cannot be parsed or yields no entries.
		 */
		public String getVersionNumber()
		{
			String localLib;
			String localPath;
			
			String classURL = EmUpdate.class.getResource("EmUpdate.class").toString().replaceAll("%20", " ");
			System.out.println("classURL " +classURL);
			
			int emSignerIndex =0;
			
			System.out.println("emSignerIndex " +emSignerIndex);
				// Finds the install folder as updateExe does on Windows, by cutting before the
				// last '/' that precedes "!/", but then always prefixes "/" whatever the OS.
				int i= classURL.lastIndexOf('/', classURL.lastIndexOf("!/"))+1;
				System.out.println("emSignerIndex " +i);
				// skip the "jar:file:/" prefix of the class URL
				String installFolder =classURL.substring(10, i);
				localLib = "/"+installFolder+"lib/";
				localPath = "/"+installFolder+"Update.xml";
			
			System.out.println("localLib: "+localLib);
			System.out.println("localPath: "+localPath);
			
			// Reads the client version from the local xml
			XmlParse xmlParse = new XmlParse();
			
			String clientVersion = "";
			LinkedHashMap clientMap = null;
			Iterator it = null;
			
			try
			{
				File ff = new File(localPath);
				if (!ff.exists())
				{
					System.out.println("Client Xml file not found.");
					return clientVersion;
				}
				System.out.println("Reading client xml file");
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setNamespaceAware(true);
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder db = dbFactory.newDocumentBuilder();
				Document doc = db.parse(new FileInputStream(localPath));
				clientMap = xmlParse.getXmlDetail(doc);
				System.out.println("clientMap-------"+clientMap);
				
				  it = clientMap.entrySet().iterator();
				  if (it.hasNext()) {
				        Map.Entry pair = (Map.Entry)it.next();
				        System.out.println("current-emSigner-version: "+pair.getValue());
				        clientVersion =(String) pair.getValue();
					}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("Error in reading client xml file");
			}
			return clientVersion;
		}

		// compares dotted versions number by number, so 1.10 is newer than 1.9
		static int compareVersion(String first, String second)
		{
			// Missing trailing parts count as 0, so "2" equals "2.0"; a non-numeric part such as
			// "2a" throws NumberFormatException. Example: "2.1" against "2.0.5" stops at the
			// second part with 1 versus 0 and returns a positive value, which callers read as
			// first being newer.
			String[] a = first.split("\\.");
			String[] b = second.split("\\.");
			for (int k = 0; k < Math.max(a.length, b.length); k++)
			{
				int diff = Integer.compare(k < a.length ? Integer.parseInt(a[k]) : 0, k < b.length ? Integer.parseInt(b[k]) : 0);
				if (diff != 0)
				{
					return diff;
				}
			}
			return 0;
		}

		/**
		 * Needs the action as its first argument; with none, args[0] throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static void main(String[] args)
			{
				
				String updateForm = args[0];
				System.out.println("updateForm: "+updateForm);
				
				System.out.println("setting ssl 1.2 property");
				// Set before updateExe runs so the property is in place before the first HTTPS
				// connection is opened.
				System.setProperty("https.protocols", "TLSv1.2");

				EmUpdate obj = new EmUpdate();
				
				obj.updateExe(updateForm);
			}
		
	}
