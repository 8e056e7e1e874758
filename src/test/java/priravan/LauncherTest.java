/*
 * Starts Launcher's main class in a child JVM through launch, with the temporary folder as its
 * working directory and its merged output appended to out.log, which output reads back. Server
 * tests pick free ports, wait until a port accepts connections, probe it with HttpURLConnection or
 * raw sockets, and end the child in a finally block: stop sends the shutdown command and kills the
 * process if it does not exit. Checks on the access log, deleted files and listener output come
 * after the child has ended. The helpers webapp, write and jar build sites, config files and
 * archives on disk.
 */
package priravan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.cli.CommandLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher as a user does, in a child JVM on free loopback ports, and stops it through
 * its control port.
 */
public class LauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpIsPrintedWhenAskedOrWithoutAModeAndNothingStarts() throws Exception {
        // There are two cases, no arguments at all and --help given together with a mode; each
        // must print the usage text and exit without starting a service.
        for (String[] args : new String[][] { {}, { "--help", "--webroot", "site" } }) {
            // launch appends to out.log, so deleting it keeps the second case from matching text
            // left by the first.
            new File(tmp.getRoot(), "out.log").delete();
            // waitFor with a timeout returns false if the child is still running after 60 s, so
            // this asserts that the launcher exits by itself.
            assertTrue(launch(args).waitFor(60, SECONDS));
            assertTrue(output().contains("usage: priravan"));
            assertTrue(output().contains("--fileRealm.configFile"));
            assertFalse(output().contains("Starting service"));
        }
    }

    @Test
    public void webrootFromConfFileServesConnectorsRealmsAccessLogListenerCommonLibAndHostname() throws Exception {
        File site = webapp(tmp.newFolder("site"));
        write(new File(site, "tag.jsp"), "<%@ taglib uri=\"urn:priravan-test\" prefix=\"t\" %><t:hi/>");
        write(new File(site, "name.jsp"), "<%= application.getVirtualServerName() %>");
        write(new File(site, "WEB-INF/lib/private.txt"), "private");
        // The conf file yields --webroot <site> --prefix /p ahead of the command line. The empty
        // line in it checks that blank lines are not read as arguments.
        File conf = write(tmp.newFile("launcher.conf"), "--webroot\n" + site + "\n\n--prefix\n/p\n");
        // The second line has a single '/', and a later request as bad:x checks that the line is
        // skipped.
        File users = write(tmp.newFile("users.txt"), "fuser / fpw / r1, r2\nbad / x\n");
        File lib = tmp.newFolder("lib");
        // The TLD and the tag file go into the common lib folder rather than the site's
        // WEB-INF/lib, so tag.jsp renders "from tag" only if jars in that folder are scanned for
        // the webapp.
        jar(new File(lib, "tags.jar"), "META-INF/t.tld", "<taglib version=\"2.1\"><tlib-version>1.0</tlib-version><short-name>t</short-name><uri>urn:priravan-test</uri>"
                + "<tag-file><name>hi</name><path>/META-INF/tags/hi.tag</path></tag-file></taglib>", "META-INF/tags/hi.tag", "from tag");
        File keystore = new File(tmp.getRoot(), "keystore.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "t", "-keyalg", "RSA",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start().waitFor());
        File logs = tmp.newFolder("logs");
        int http = freePort(), https = freePort(), ajp = freePort(), control = freePort();
        // This mixes "--" and single "-" forms (-ajp). Each hasArgs option collects key value
        // pairs up to the next option token.
        Process process = launch("--confUrl", conf.toURI().toString(), "--http", "port", "" + http, "server", "PriravanTest",
                "--https", "port", "" + https, "keystoreFile", keystore.getPath(), "keystorePass", "secret",
                "-ajp", "port", "" + ajp, "secretRequired", "false", "--controlPort", "" + control,
                "--argumentsRealm.passwd", "auser", "apw", "other", "opw", "--argumentsRealm.roles", "auser", "r1, r2", "other", "r3",
                "--fileRealm.configFile", users.getPath(), "--accessLoggerClassName", "org.apache.catalina.valves.AccessLogValve",
                "--accessLoggerPattern", "%r %s", "--accessLoggerDirectory", logs.getPath(), "--accessLoggerPrefix", "access",
                "--accessLoggerSuffix", ".log", "--accessLoggerRotatable", "false", "--launcherListener", Listener.class.getName(),
                "--commonLibFolder", lib.getPath(), "--hostname", "myhost");
        try {
            // /p comes from the conf file's --prefix, not from the command line.
            String base = "http://127.0.0.1:" + http + "/p/";
            waitForPort(http);
            assertEquals("200 hello", get(base + "index.html", null));
            assertTrue(new File(site, "WEB-INF/.tmp").isDirectory());
            assertEquals("WEB-INF/lib is no context", 404, code(get("http://127.0.0.1:" + http + "/lib/private.txt", null)));
            // The Server header echoes the "server" pair given to --http.
            assertEquals("PriravanTest", new URL(base).openConnection().getHeaderField("Server"));

            // The trust store is the keystore the server uses, so its self-signed certificate is
            // trusted. Key managers are null because no client certificate is sent.
            KeyStore trusted = KeyStore.getInstance(keystore, "secret".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection secure = (HttpsURLConnection) new URL("https://127.0.0.1:" + https + "/p/index.html").openConnection();
            secure.setSSLSocketFactory(ssl.getSocketFactory());
            assertEquals(200, secure.getResponseCode());

            assertCPong(ajp);

            assertEquals("200 auser r2=true", get(base + "secure/roles.jsp", "auser:apw"));
            assertEquals(401, code(get(base + "secure/roles.jsp", "auser:wrong")));
            assertEquals(403, code(get(base + "secure/roles.jsp", "other:opw")));
            // fuser, a user from the file realm, is accepted alongside the arguments realm's
            // users.
            assertEquals("200 fuser r2=true", get(base + "secure/roles.jsp", "fuser:fpw"));
            assertEquals("a line without two '/' is skipped", 401, code(get(base + "secure/roles.jsp", "bad:x")));

            assertEquals("200 from tag", get(base + "tag.jsp", null));
            // getVirtualServerName answers "Tomcat/" followed by the default host's name, so this
            // checks --hostname.
            assertEquals("200 Tomcat/myhost", get(base + "name.jsp", null));
        } finally {
            // stop runs in finally so the child is ended even when an assertion above fails.
            stop(process, control);
        }
        // The log is read only after the child has exited. The pattern "%r %s" gives the request
        // line and the status. The expected file name is prefix plus suffix with no date part,
        // given --accessLoggerRotatable false.
        assertTrue(Files.readAllLines(new File(logs, "access.log").toPath()).contains("GET /p/index.html HTTP/1.1 200"));
        // (?s) lets . span line breaks. beforeLauncher must precede afterLauncher, which carries
        // the host name from --hostname.
        assertTrue(output().matches("(?s).*beforeLauncher.*afterLauncher myhost.*"));
    }

    @Test
    public void warfilesAndWebappsDirAreServedThroughACustomRealm() throws Exception {
        File apps = tmp.newFolder("apps");
        webapp(new File(apps, "docs"));
        write(new File(apps, ".hidden/index.html"), "hidden");
        File war = jar(new File(tmp.getRoot(), "shop.war"), "index.html", "shop");
        int http = freePort(), control = freePort();
        Process process = launch("--warfile", war.getPath(), "--webappsDir", apps.getPath(), "--httpPort", "" + http,
                "--controlPort", "" + control, "--realmClassName", CustomRealm.class.getName());
        try {
            String base = "http://127.0.0.1:" + http + "/";
            waitForPort(http);
            assertEquals("200 shop", get(base + "shop/index.html", null));
            // --warfile copies the archive into the webapps directory, where it is then served at
            // /shop.
            assertTrue(new File(apps, "shop.war").isFile());
            assertEquals("200 hello", get(base + "docs/index.html", null));
            // A directory whose name starts with '.' is not deployed, so its file gives 404.
            assertEquals(404, code(get(base + ".hidden/index.html", null)));
            // CustomRealm grants only r1, so the constraint passes while isUserInRole("r2") is
            // false.
            assertEquals("200 custom r2=false", get(base + "docs/secure/roles.jsp", "custom:cpw"));
        } finally {
            stop(process, control);
        }
        // Both deletions are checked after shutdown, when the copied WAR and the .tmp work
        // directory under --webappsDir must be gone.
        assertFalse("copied WAR deleted", new File(apps, "shop.war").exists());
        assertFalse("work dir deleted", new File(apps, ".tmp").exists());
        assertTrue("banner, bare", output().contains("\npriravan 1.8 - 20160422\n"));
        assertTrue("Tomcat through SLF4J", output().matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO  org\\.apache\\.catalina\\.core\\.StandardService - Starting service.*"));
    }

    @Test
    public void virtualHostsAnswerByHostHeaderAndStopFromASecondProcess() throws Exception {
        write(new File(tmp.getRoot(), "hosts/alpha/app/index.html"), "alpha");
        write(new File(tmp.getRoot(), "hosts/beta/app/index.html"), "beta");
        int http = freePort(), control = freePort();
        // "hosts" is relative, resolved against the child's working directory, which is the
        // temporary folder.
        Process process = launch("--hostsDir", "hosts", "--httpPort", "" + http, "--controlPort", "" + control);
        try {
            waitForPort(http);
            for (String host : new String[] { "alpha", "beta" }) {
                try (Socket socket = new Socket("127.0.0.1", http)) {
                    // HTTP/1.0 makes the server close the connection after replying, so
                    // readAllBytes returns. The Host header alone picks the virtual host, and the
                    // body follows the blank line checked by endsWith.
                    socket.getOutputStream().write(("GET /app/index.html HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(UTF_8));
                    String response = new String(socket.getInputStream().readAllBytes(), UTF_8);
                    assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("\r\n\r\n" + host));
                }
            }
            // A second launcher run with --stop sends the shutdown command to the first one and
            // must exit with 0.
            assertEquals(0, launch("--stop", "--controlPort", "" + control).waitFor());
            assertTrue(process.waitFor(60, SECONDS));
        } finally {
            // destroyForcibly has no effect on a process that has already exited, and it ends one
            // that did not.
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    public void negativeHttpPortLeavesOnlyAjp() throws Exception {
        int ajp = freePort(), control = freePort();
        // A negative --httpPort suppresses the HTTP connector, so the AJP port is the one waited
        // on.
        Process process = launch("--webroot", webapp(tmp.newFolder("site")).getPath(), "--httpPort", "-1", "--ajp", "port", "" + ajp,
                "secretRequired", "false", "--controlPort", "" + control);
        try {
            waitForPort(ajp);
            assertCPong(ajp);
        } finally {
            stop(process, control);
        }
        assertFalse(output().contains("Starting ProtocolHandler [\"http-nio"));
    }

    @Test
    public void aStartupErrorIsLoggedAndTheProcessEnds() throws Exception {
        // A plain file given as --hostsDir makes startup fail. No control port is given because
        // the process must end without being stopped.
        Process process = launch("--hostsDir", tmp.newFile("plain").getPath(), "--httpPort", "" + freePort());
        assertTrue(process.waitFor(60, SECONDS));
        assertTrue(output().contains("ERROR priravan.Launcher - Launcher.ContainerStartupError"));
    }

    /**
     * The listener prints to standard output, which launch sends to out.log for the ordering
     * check.
     */
    public static class Listener implements LauncherListener {

        @Override
        public void beforeLauncher(CommandLine cmd) {
            System.out.println("beforeLauncher");
        }

        @Override
        public void afterLauncher(CommandLine cmd, Tomcat tomcat) {
            System.out.println("afterLauncher " + tomcat.getHost().getName());
        }
    }

    /**
     * The realm accepts only user custom with password cpw. getPassword returns null for any other
     * name, so their logins fail.
     */
    public static class CustomRealm extends RealmBase {

        @Override
        protected String getName() {
            return "CustomRealm";
        }

        @Override
        protected String getPassword(String username) {
            return "custom".equals(username) ? "cpw" : null;
        }

        @Override
        protected Principal getPrincipal(String username) {
            // Every principal it builds carries the single role r1.
            return new GenericPrincipal(username, getPassword(username), Arrays.asList("r1"));
        }
    }

    /** A webapp whose /secure/* needs role r1 through BASIC auth. */
    static File webapp(File dir) throws IOException {
        write(new File(dir, "index.html"), "hello");
        // roles.jsp prints the remote user and whether that user has r2, which is how the tests
        // tell realms and role mappings apart.
        write(new File(dir, "secure/roles.jsp"), "<%= request.getRemoteUser() %> r2=<%= request.isUserInRole(\"r2\") %>");
        write(new File(dir, "WEB-INF/web.xml"), "<web-app version=\"3.1\"><security-constraint><web-resource-collection>"
                + "<web-resource-name>s</web-resource-name><url-pattern>/secure/*</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>r1</role-name></auth-constraint></security-constraint>"
                + "<login-config><auth-method>BASIC</auth-method></login-config></web-app>");
        return dir;
    }

    static File write(File file, String text) throws IOException {
        // Parent directories are created first, so nested paths such as "secure/roles.jsp" can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    /** Writes a zip of name, content pairs. */
    static File jar(File file, String... entries) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            // Entries are taken two at a time as name and content. An odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new JarEntry(entries[i]));
                jar.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        return file;
    }

    Process launch(String... args) throws IOException {
        // The child uses the same java binary and class path as the test JVM, so test classes such
        // as Listener and CustomRealm can be loaded by name.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Launcher.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, and appending lets several launches in
        // one test, such as the --stop run, share out.log.
        return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File(tmp.getRoot(), "out.log"))).start();
    }

    String output() throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out.log").toPath()), UTF_8);
    }

    /** Sends the shutdown command once the control port listens, and waits for the process to end. */
    static void stop(Process process, int controlPort) throws Exception {
        try {
            waitForPort(controlPort);
            ShutdownHook.shutdown(controlPort);
            assertTrue(process.waitFor(60, SECONDS));
        } finally {
            process.destroyForcibly().waitFor();
        }
    }

    static void waitForPort(int port) throws Exception {
        // Connection attempts are retried 200 ms apart, and the ConnectException is rethrown after
        // 300 failed retries, about 60 s in total.
        for (int i = 0;; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (ConnectException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** An AJP CPing is answered with a CPong. */
    static void assertCPong(int ajpPort) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", ajpPort)) {
            // readNBytes blocks until five bytes arrive or the stream ends, so a shorter reply
            // fails the array comparison.
            socket.getOutputStream().write(new byte[] { 0x12, 0x34, 0, 1, 10 });
            assertArrayEquals(new byte[] { 'A', 'B', 0, 1, 9 }, socket.getInputStream().readNBytes(5));
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed before returning, so the child
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The status code, a space and the trimmed body. */
    static String get(String url, String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(UTF_8)));
        }
        int code = connection.getResponseCode();
        // Status codes of 400 and above have their body in the error stream, which may be null,
        // and that case gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8).trim());
    }

    static int code(String response) {
        // Reads the status back from get's result, so "404 Not Found" gives 404.
        return Integer.parseInt(response.substring(0, 3));
    }
}
