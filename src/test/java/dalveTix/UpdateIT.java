/*
 * Integration tests that copy the built Update.jar into a fresh install folder, run it as a child
 * JVM and check its combined stdout and stderr. startServer runs once before all tests: it
 * launches UpdateServer on a folder that serve fills with manifests and components, then waits
 * until port 443 accepts connections; stopServer ends that process after all tests. Each test
 * calls install, then updater or run, which give the child JVM stubs/hosts and the test trust
 * store so its HTTPS requests reach the local server.
 */
package dalveTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs target/Update.jar from a temporary install folder against stubs/UpdateServer.java.
// Each test uses its own installed version, so its manifest has a folder of its own on the server.
class UpdateIT
	{
		/**
		 * The working directory when the class loads, taken as the project root: target/Update.jar
		 * and the stubs files resolve against it, and UpdateServer inherits it for its relative
		 * stubs/update-server.p12 path.
		 */
		static final Path ROOT = Path.of("").toAbsolutePath();
		// the main version's element, as EmUpdate names it
		static final String MAIN = "emSigner-version";

		@TempDir
		static Path temp;
		/**
		 * Root folder that UpdateServer serves; serve writes under it.
		 */
		static Path server;
		static Process stub;

		@BeforeAll
		static void startServer() throws Exception
			{
				server = Files.createDirectory(temp.resolve("server"));
				stub = new ProcessBuilder("java", "stubs/UpdateServer.java", server.toString())
						.redirectErrorStream(true).redirectOutput(temp.resolve("server.log").toFile()).start();
				// Opens a TCP connection every 100 ms and returns on the first success; after 300
				// failed tries (about 30 s), or once the server process has exited, the assertion
				// fails and shows the server log.
				for (int tries = 0; ; tries++)
				{
					try (Socket socket = new Socket("127.0.0.1", 443))
					{
						return;
					}
					catch (Exception e)
					{
						assertTrue(tries < 300 && stub.isAlive(), "stand-in did not start: " + Files.readString(temp.resolve("server.log")));
						Thread.sleep(100);
					}
				}
			}

		@AfterAll
		static void stopServer()
			{
				stub.destroy();
			}

		// <update> with one leaf element a name/value pair
		static String xml(String... pairs)
			{
				// pairs[i] is the tag and pairs[i + 1] its text, one tab-indented line each, so an
				// odd count throws ArrayIndexOutOfBoundsException; xml("x", "1") gives the
				// declaration, <update>, a tab and <x>1</x>, then </update>, each line ending in
				// \n.
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<update>\n");
				for (int i = 0; i < pairs.length; i += 2)
				{
					sb.append("\t<").append(pairs[i]).append('>').append(pairs[i + 1]).append("</").append(pairs[i]).append(">\n");
				}
				return sb.append("</update>\n").toString();
			}

		/**
		 * Parent folders are created first; writing the same path again overwrites it, which is
		 * why each test uses its own version folder.
		 */
		static void serve(String path, String content) throws Exception
			{
				Path file = server.resolve(path);
				Files.createDirectories(file.getParent());
				Files.writeString(file, content);
			}

		/**
		 * Each call makes a new app* folder under temp holding an empty lib folder and a copy of
		 * the jar; a null updateXml leaves Update.xml absent, as errorPaths needs.
		 */
		static Path install(String updateXml) throws Exception
			{
				Path app = Files.createTempDirectory(temp, "app");
				Files.createDirectory(app.resolve("lib"));
				Files.copy(ROOT.resolve("target/Update.jar"), app.resolve("Update.jar"));
				if (updateXml != null)
				{
					Files.writeString(app.resolve("Update.xml"), updateXml);
				}
				return app;
			}

		static String run(Path directory, String... args) throws Exception
			{
				// The trust store and hosts-file properties come before args, so they hold whether
				// args then name a -jar or a -cp main class.
				List<String> command = new ArrayList<>(List.of("java",
						"-Djdk.net.hosts.file=" + ROOT.resolve("stubs/hosts"),
						"-Djavax.net.ssl.trustStore=" + ROOT.resolve("stubs/update-server.p12"),
						"-Djavax.net.ssl.trustStorePassword=changeit"));
				command.addAll(List.of(args));
				Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
				// Output is read to end of stream before waitFor, so a child that writes more than
				// the pipe buffer holds cannot block; the exit code is never checked, so tests
				// judge only by the text.
				String output = new String(process.getInputStream().readAllBytes());
				process.waitFor();
				return output;
			}

		static String updater(Path app, String action) throws Exception
			{
				// The child's working directory is ROOT, not app; only the jar path points at the
				// install folder.
				return run(ROOT, "-jar", app.resolve("Update.jar").toString(), action);
			}

		@Test
		void versionPrintsTheFirstEntryOfUpdateXml() throws Exception
			{
				Path app = install(xml(MAIN, "3.0", "a.jar-version", "1.0", "a.jar-rm", "false"));
				assertTrue(updater(app, "version").contains("-version: 3.0"));
			}

		@Test
		void checkUpdateCountsNewerComponents() throws Exception
			{
				// both files list the same entries; a newer component with its -rm true asks for a restart
				serve("updates/Linux/version4.0/update.xml", xml(MAIN, "4.1", "a.jar-version", "1.1", "a.jar-rm", "true", "b.jar-version", "1.0", "b.jar-rm", "true"));
				// The installed main version 4.0 selects the server folder version4.0; only a.jar
				// goes from 1.0 to 1.1, and its -rm true gives restartStatus true.
				String out = updater(install(xml(MAIN, "4.0", "a.jar-version", "1.0", "a.jar-rm", "true", "b.jar-version", "1.0", "b.jar-rm", "true")), "checkUpdate");
				assertTrue(out.contains("1 New updates found") && out.contains("restartStatus: true"), out);

				// the server lists an entry more: it counts as new
				serve("updates/Linux/version5.0/update.xml", xml(MAIN, "5.1", "a.jar-version", "1.0", "a.jar-rm", "true", "c.jar-version", "1.0", "c.jar-rm", "false"));
				// a.jar is unchanged and c.jar is missing locally, so c.jar is the one update, and
				// its -rm false gives restartStatus false.
				out = updater(install(xml(MAIN, "5.0", "a.jar-version", "1.0", "a.jar-rm", "true")), "checkUpdate");
				assertTrue(out.contains("New entry found in server xml") && out.contains("updated-" + MAIN + ": 5.1"), out);
				assertTrue(out.contains("1 New updates found") && out.contains("restartStatus: false"), out);

				// the same main version: nothing past it is compared
				serve("updates/Linux/version6.0/update.xml", xml(MAIN, "6.0", "a.jar-version", "2.0", "a.jar-rm", "false"));
				// Equal main versions give "Updates not found" even though a.jar is 2.0 on the
				// server.
				out = updater(install(xml(MAIN, "6.0", "a.jar-version", "1.0", "a.jar-rm", "false")), "checkUpdate");
				assertTrue(out.contains("Updates not found"), out);

				// versions compare number by number (13.10 is not 13.1, and 1.10 is newer than 1.9); the server's -rm counts
				serve("updates/Linux/version13.1/update.xml", xml(MAIN, "13.10", "a.jar-version", "1.10", "a.jar-rm", "true"));
				// 13.10 against 13.1 compares 13 with 13, then 10 with 1, so it is newer; a.jar's
				// 1.10 beats 1.9, and the server's -rm true gives restartStatus true although the
				// local one is false.
				out = updater(install(xml(MAIN, "13.1", "a.jar-version", "1.9", "a.jar-rm", "false")), "checkUpdate");
				assertTrue(out.contains("1 New updates found") && out.contains("restartStatus: true"), out);
				serve("updates/Linux/version14.1/update.xml", xml(MAIN, "14.10", "a.jar-version", "1.10", "a.jar-rm", "false", "c.jar-version", "1.0", "c.jar-rm", "false"));
				// a.jar is newer (1.10 against 1.9) and c.jar is new, so two updates are counted.
				out = updater(install(xml(MAIN, "14.1", "a.jar-version", "1.9", "a.jar-rm", "false")), "checkUpdate");
				assertTrue(out.contains("2 New updates found"), out);
			}

		@Test
		void updateDownloadsComponentsAndReplacesUpdateXml() throws Exception
			{
				String manifest = xml(MAIN, "7.1", "a.jar-version", "1.1", "a.jar-rm", "false", "Update.exe-version", "1.1", "Update.exe-rm", "false");
				// a.jar is served under lib/ and Update.exe at the version folder's top, matching
				// where the assertions below read them in the install folder.
				serve("updates/Linux/version7.0/update.xml", manifest);
				serve("updates/Linux/version7.0/lib/a.jar", "new a.jar");
				serve("updates/Linux/version7.0/Update.exe", "new Update.exe");
				// installed under a folder named lib: only the last lib/ is left for the files above it
				Path app = Files.move(install(xml(MAIN, "7.0", "a.jar-version", "1.0", "a.jar-rm", "false", "Update.exe-version", "1.0", "Update.exe-rm", "false")),
						Files.createDirectories(temp.resolve("lib")).resolve("app"));

				assertTrue(updater(app, "Update").contains("updated, restart not required."));
				assertEquals("new a.jar", Files.readString(app.resolve("lib/a.jar")));
				assertEquals("new Update.exe", Files.readString(app.resolve("Update.exe")));
				// After the update, Update.xml holds exactly the server's manifest text.
				assertEquals(manifest, Files.readString(app.resolve("Update.xml")));
			}

		@Test
		void httpsConnectionPrintsTheMacManifest() throws Exception
			{
				serve("updates/Mac/version2.0/update.xml", xml(MAIN, "2.1"));
				// Runs HttpsConnection's main from the jar with no Update.xml installed; the
				// expected text has \r where the served manifest has \n.
				String out = run(ROOT, "-cp", install(null).resolve("Update.jar").toString(), "dalveTix.HttpsConnection");
				assertTrue(out.contains("<update>\r\t<" + MAIN + ">2.1</" + MAIN + ">\r</update>"), out);
			}

		@Test
		void windowsFindsItsInstallFolderFromUpdateExe() throws Exception
			{
				Path app = install(xml(MAIN, "11.0"));
				// Renamed so the class path, and with it the class URL, names Update.exe.
				Files.move(app.resolve("Update.jar"), app.resolve("Update.exe"));
				// from "/", updateExe's Windows path without a leading "/" reaches the install folder too
				String out = run(Path.of("/"), "-Dos.name=Windows 10", "-cp", app.resolve("Update.exe").toString(), "dalveTix.EmUpdate", "version");
				assertTrue(out.contains("-version: 11.0") && out.contains("https://updates.vendor.example/updates/Windows/version11.0/update.xml"), out);

				// on Windows from Update.jar, as the class URL names no Update.exe
				Files.move(app.resolve("Update.exe"), app.resolve("Update.jar"));
				out = run(Path.of("/"), "-Dos.name=Windows 10", "-jar", app.resolve("Update.jar").toString(), "version");
				// updateExe prints it last, after getVersionNumber
				assertTrue(out.strip().endsWith("-version: 11.0"), out);
			}

		@Test
		void errorPaths() throws Exception
			{
				// With no Update.xml installed, checkUpdate reports the local file missing.
				assertTrue(updater(install(null), "checkUpdate").contains("Client Xml file not found."));

				// no manifest on the server for version 8.0
				assertTrue(updater(install(xml(MAIN, "8.0")), "checkUpdate").contains("Error in reading server xml file."));

				// a newer component that the server does not hold: Update.xml is kept
				serve("updates/Linux/version9.0/update.xml", xml(MAIN, "9.1", "a.jar-version", "1.1", "a.jar-rm", "false"));
				String local = xml(MAIN, "9.0", "a.jar-version", "1.0", "a.jar-rm", "false");
				Path app = install(local);
				assertTrue(updater(app, "Update").contains("Error in downloading jar"));
				// The failed download leaves the installed Update.xml as it was.
				assertEquals(local, Files.readString(app.resolve("Update.xml")));

				// This server manifest has no a.jar-rm entry; the check then reports a corrupted
				// xml at the local system.
				serve("updates/Linux/version10.0/update.xml", xml(MAIN, "10.1", "a.jar-version", "1.0"));
				String out = updater(install(xml(MAIN, "10.0", "a.jar-version", "1.0", "a.jar-rm", "false")), "checkUpdate");
				assertTrue(out.contains("Corrupted xml found at local system"), out);
			}
	}
