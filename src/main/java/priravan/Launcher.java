/*
 * Starts an embedded Tomcat from command-line options, optionally merged with arguments read line
 * by line from a configuration URL, or sends a stop request to a running instance. The constructor
 * runs fixed setup steps in order: directory layout, users and roles, HTTP, HTTPS and AJP
 * connectors, realm and per-directory virtual hosts, control port, then the default host, before
 * starting Tomcat, adding a shutdown hook and blocking in await. Three layouts are supported: a
 * single webroot, a webapps directory fed by copied WAR files, or a hosts directory whose
 * sub-directories become virtual hosts. Files created for a run, the copied WARs and the .tmp work
 * directory, are collected in a static list that shutdown deletes.
 */
package priravan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.ExpandWar;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import priravan.cli.OptionsFactory;
import priravan.util.CommonLibJarScanner;

public class Launcher implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(Launcher.class);
    /**
     * Uses its own logger name so the banner output can be configured apart from the class logger.
     */
    private final static Logger logo = LoggerFactory.getLogger("logo");
    
    private final static String version = "1.8 - 20160422";
    
    private final static int DEFAULT_CONTROL_PORT = 8005;
    /**
     * Default webapps directory: .priravan/war under the JVM working directory (user.dir).
     */
    private final static String DEFAULT_WEBAPPDIR = String.format("%s/.priravan/war", System.getProperty("user.dir"));
    private final static CommandLineParser parser = new DefaultParser();

    /**
     * Static and shared: copied WAR files and work directories registered during setup, each
     * deleted by shutdown.
     */
    private final static List<File> shutdownDeleteList = new ArrayList<>();

    /**
     * Loads logo.txt and becomes the parent class loader of every deployed context.
     */
    private static ClassLoader parentClassLoader = Launcher.class.getClassLoader();

    private final CommandLine cmdLine;
    private final Tomcat tomcat = new Tomcat();
    /**
     * Set only in webroot mode; scanWebapp adds no scanned contexts while it is non-null.
     */
    private File webroot = null;
    private File webappsDir = null;
    /**
     * Context path to directory or WAR for the default host; in webroot mode it already holds the
     * prefix entry before scanning.
     */
    private Map<String, File> webapps = new HashMap<>();

    public static void main(String[] args) throws Exception {
        printLogo();
        Options options = OptionsFactory.getDefaultOptions();
        CommandLine cmdLine = parser.parse(options, args);

        // Lines from the configuration URL go ahead of the real arguments and the combined list is
        // parsed again; e.g. file lines A and B plus arguments C give A B C.
        if (cmdLine.hasOption("confUrl")) {
            List<String> fileArgs = readConfFile(cmdLine);
            fileArgs.addAll(Arrays.asList(args));
            args = fileArgs.toArray(args);
            log.debug("args:{}", Arrays.asList(args));
            cmdLine = parser.parse(options, args);
        }

        if (cmdLine.hasOption("stop")) {

            // The parsed controlPort value is treated as a Number and narrowed to int.
            if (cmdLine.getParsedOptionValue("controlPort") != null) {
                int port = ((Number) cmdLine.getParsedOptionValue("controlPort")).intValue();
                ShutdownHook.shutdown(port);
            } else {
                // A stop without a control port value sends the shutdown command to the default
                // control port 8005.
                ShutdownHook.shutdown(DEFAULT_CONTROL_PORT);
            }
        } else if (!cmdLine.hasOption("help") && (cmdLine.hasOption("webroot") || cmdLine.hasOption("warfile") || cmdLine.hasOption("webappsDir") || cmdLine.hasOption("hostsDir"))) {
            // Server startup needs help to be absent and at least one of the four layout options;
            // anything else falls through to the help text.
            LauncherListener listener = null;
            if (cmdLine.hasOption("launcherListener")) {
                // The listener class is loaded by name and built with its no-arg constructor;
                // failures here happen outside the try below and leave main.
                Class<LauncherListener> listenerClass = (Class<LauncherListener>) Class.forName(cmdLine.getOptionValue("launcherListener"));
                listener = listenerClass.newInstance();
            }
            try {
                if (listener != null) {
                    listener.beforeLauncher(cmdLine);
                }
                // The constructor blocks in the server's await until a shutdown command arrives,
                // so afterLauncher runs only after that point.
                Launcher launcher = new Launcher(cmdLine);
                if (listener != null) {
                    listener.afterLauncher(cmdLine, launcher.tomcat);
                }
            } catch (Throwable err) {
                // Any Throwable from the listener or from startup is logged, not rethrown.
                log.error("Launcher.ContainerStartupError", err);
            }
        } else {
            OptionsFactory.printHelp();
        }

    }

    private static void printLogo() {
        InputStream in = Launcher.parentClassLoader.getResourceAsStream("logo.txt");
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                String line = reader.readLine();
                while (line != null) {
                    // Each logo line is used as a format pattern with the version as its one
                    // argument; a read or format error silently ends the banner.
                    logo.info(String.format(line, version));
                    line = reader.readLine();
                }
            } catch (Exception e) {

            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void setParentClassLoader(ClassLoader parentClassLoader) {
        this.parentClassLoader = parentClassLoader;
    }

    private static List<String> readConfFile(CommandLine cmdLine) throws IOException, ParseException {
        // The confUrl option is parsed to a URL and read as a text stream.
        URL url = cmdLine.getParsedOptionValue("confUrl");
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        try {
            List<String> args = new ArrayList<>();
            String param = in.readLine();
            while (param != null) {
                // Blank lines are dropped; every other line becomes one argument as-is, so a line
                // "a b" is a single argument containing a space.
                if (param.length() > 0) {
                    args.add(param);
                }
                param = in.readLine();
            }
            return args;
        } finally {
            in.close();
        }

    }

    public Launcher(CommandLine cmdLine) throws Exception {

        // The steps depend on this order: initHost scans the webappsDir and webapps map filled by
        // initDirectory.
        this.cmdLine = cmdLine;
        initDirectory();
        initTomcat();
        initHttp();
        initHttps();
        initAjp();
        initEngine();
        initServer();
        initHost();
        // Tomcat is started before the shutdown hook is added, and await then holds this thread
        // until the server is told to stop.
        this.tomcat.start();
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        this.tomcat.getServer().await();

    }

    private void initDirectory() throws MalformedURLException, IOException, ParseException {
        String webrootPath = this.cmdLine.getOptionValue("webroot");
        String[] warfilePaths = this.cmdLine.getOptionValues("warfile");
        String webappsDirPath = this.cmdLine.getOptionValue("webappsDir");
        // When hostsDir is present, webroot, warfile and webappsDir are read but not used.
        if (!this.cmdLine.hasOption("hostsDir")) {
            if (webrootPath != null) {
                webroot = new File(webrootPath);
                // In webroot mode the work directory is created in webroot/WEB-INF, whose
                // sub-folders are not deployed as contexts.
                webappsDir = new File(webroot, "WEB-INF");

                // The prefix becomes the context path of the webroot; without the option it is "",
                // the root context, while a prefix of /site deploys it at /site.
                webapps.put(this.cmdLine.getOptionValue("prefix", ""), webroot);
            } else {
                // Created if absent so WAR copies and the work directory have a parent.
                webappsDirPath = webappsDirPath != null ? webappsDirPath : DEFAULT_WEBAPPDIR;
                webappsDir = new File(webappsDirPath);
                webappsDir.mkdirs();
                log.debug("webappsDir=>{}", webappsDir);
                if (warfilePaths != null && warfilePaths.length > 0) {

                    for (String warfilePath : warfilePaths) {
                        File warfile = new File(warfilePath);
                        log.debug("warUri=>{}", warfile.toURI());
                        // Each WAR is copied under its own file name, e.g. /tmp/shop.war becomes
                        // <webappsDir>/shop.war, later deployed as /shop, and the copy is queued
                        // for deletion.
                        File cloneWarFile = new File(webappsDir, warfile.getName());
                        ExpandWar.copy(warfile, cloneWarFile);
                        shutdownDeleteList.add(cloneWarFile);
                    }

                }
            }
            // The work directory is emptied before use so leftovers from an earlier run are not
            // reused; in webroot mode it lands at webroot/WEB-INF/.tmp.
            File workDir = new File(webappsDir, ".tmp");
            ExpandWar.delete(workDir);
            this.tomcat.setBaseDir(workDir.getAbsolutePath());
            shutdownDeleteList.add(workDir);
        } else {
            // In hostsDir mode the work directory sits directly under the hosts directory.
            File workDir = new File((File) this.cmdLine.getParsedOptionValue("hostsDir"), ".tmp");
            ExpandWar.delete(workDir);
            this.tomcat.setBaseDir(workDir.getAbsolutePath());
            shutdownDeleteList.add(workDir);
        }
    }

    private void initTomcat() throws ParseException, IOException, LifecycleException {
        // Sets the name of the default host used by initHost.
        if (this.cmdLine.hasOption("hostname")) {
            this.tomcat.setHostname(this.cmdLine.getOptionValue("hostname"));
        }
        if (this.cmdLine.hasOption("argumentsRealm.roles")) {
            String[] argRoles = this.cmdLine.getOptionValues("argumentsRealm.roles");
            // Values are read in pairs of user and comma-separated roles, e.g. ["user1", "admin,
            // dev"] gives roles admin and dev to user1, so the count must be even.
            for (int i = 0; i < argRoles.length; i += 2) {
                String[] roles = argRoles[i + 1].split("\\s*,\\s*");
                for (String role : roles) {
                    this.tomcat.addRole(argRoles[i], role);
                }
            }
        }
        if (this.cmdLine.hasOption("argumentsRealm.passwd")) {
            String[] argUserPwd = this.cmdLine.getOptionValues("argumentsRealm.passwd");
            // Values are read in pairs of user then password.
            for (int i = 0; i < argUserPwd.length; i += 2) {
                this.tomcat.addUser(argUserPwd[i], argUserPwd[i + 1]);
            }
        }
        // Users from the realm file are added first, then each of their roles.
        if (this.cmdLine.hasOption("fileRealm.configFile")) {
            File realmConfigFile = this.cmdLine.getParsedOptionValue("fileRealm.configFile");
            List<RealmConfig> realms = getRealmConfigFile(realmConfigFile);
            for (RealmConfig config : realms) {
                this.tomcat.addUser(config.getUser(), config.getPassword());
                for (String role : config.getRoles()) {
                    this.tomcat.addRole(config.getUser(), role);
                }
            }
        }
    }

    private void initHttp() throws LifecycleException, ParseException {
        // Applied to the default connector before its port is set or removed.
        tomcat.getConnector().setProperty("maxPostSize", "0");
        if (this.cmdLine.hasOption("httpPort")) {
            int port = ((Number) this.cmdLine.getParsedOptionValue("httpPort")).intValue();
            // A negative port destroys the default connector so no plain HTTP listener is used;
            // zero or positive sets the port.
            if (port < 0) {
                this.tomcat.getConnector().destroy();
            } else {
                this.tomcat.getConnector().setPort(port);
            }
        }
        // Key and value pairs run after httpPort, so a port pair here overrides httpPort; other
        // keys become connector properties.
        if (this.cmdLine.hasOption("http")) {
            String[] httpOptions = this.cmdLine.getOptionValues("http");
            for (int i = 0; i < httpOptions.length; i += 2) {
                if (httpOptions[i].equals("port")) {
                    int port = Integer.parseInt(httpOptions[i + 1]);
                    if (port < 0) {
                        this.tomcat.getConnector().destroy();
                    } else {
                        this.tomcat.getConnector().setPort(port);
                    }
                } else {
                    this.tomcat.getConnector().setProperty(httpOptions[i], httpOptions[i + 1]);
                }
            }
        }
    }

    private void initAjp() {
        if (this.cmdLine.hasOption("ajp")) {
            // Pairs set the port, parsed with Integer.parseInt so a non-numeric value throws up to
            // main, or other connector attributes; the connector joins the service only after all
            // pairs.
            Connector ajpConn = new Connector("AJP/1.3");
            String[] ajpOptions = this.cmdLine.getOptionValues("ajp");
            for (int i = 0; i < ajpOptions.length; i += 2) {
                if (ajpOptions[i].equals("port")) {
                    ajpConn.setPort(Integer.parseInt(ajpOptions[i + 1]));
                } else {
                    ajpConn.setAttribute(ajpOptions[i], ajpOptions[i + 1]);
                }
            }
            this.tomcat.getService().addConnector(ajpConn);
        }
    }

    private void initHttps() {
        if (this.cmdLine.hasOption("https")) {
            // The connector is marked as https, secure and SSL-enabled before user pairs, so a
            // pair can still override SSLEnabled.
            Connector httpsConn = new Connector("HTTP/1.1");
            httpsConn.setScheme("https");
            httpsConn.setSecure(true);
            httpsConn.setProperty("SSLEnabled", "true");
            String[] httpsOptions = this.cmdLine.getOptionValues("https");
            for (int i = 0; i < httpsOptions.length; i += 2) {
                if (httpsOptions[i].equals("port")) {
                    httpsConn.setPort(Integer.parseInt(httpsOptions[i + 1]));
                } else {
                    httpsConn.setProperty(httpsOptions[i], httpsOptions[i + 1]);
                }
            }
            this.tomcat.getService().addConnector(httpsConn);
        }
    }

    private void initEngine() throws InstantiationException, IllegalAccessException, ClassNotFoundException, ParseException {
        if (this.cmdLine.hasOption("realmClassName")) {
            String realmClassName = this.cmdLine.getOptionValue("realmClassName");
            // The named class needs a no-arg constructor and must implement Realm; set on the
            // engine, it applies to all hosts.
            this.tomcat.getEngine().setRealm((Realm) Class.forName(realmClassName).newInstance());
        }
        if (this.cmdLine.hasOption("hostsDir")) {
            File hostsDir = this.cmdLine.getParsedOptionValue("hostsDir");
            // A missing or non-directory path stops startup with an IllegalAccessException.
            if (!hostsDir.isDirectory()) {
                throw new IllegalAccessException(String.format("%s is not a directory", hostsDir));
            }
            // Each visible sub-directory becomes a virtual host named after it
            hostsDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // Hidden directories and plain files under hostsDir are skipped.
                    if (pathname.isDirectory() && !pathname.isHidden()) {
                        String hostname = pathname.getName();
                        log.debug("hostname:{}", hostname);
                        StandardHost host = new StandardHost();
                        host.setName(hostname);
                        host.setAppBase(pathname.getAbsolutePath());
                        // Contexts deploy at startup and on later changes, and WARs are served
                        // without unpacking.
                        host.setAutoDeploy(true);
                        host.setUnpackWARs(false);
                        host.setDeployOnStartup(true);
                        host.setParent(tomcat.getEngine());
                        try {
                            initAccessLog(host);
                            // Each host gets a fresh context map, and its own directory is scanned
                            // for contexts.
                            scanWebapp(cmdLine.getParsedOptionValue("commonLibFolder"), host, pathname, new HashMap<>());
                        } catch (Exception ex) {
                            // Checked exceptions are wrapped because accept cannot throw them;
                            // they leave listFiles and the constructor.
                            throw new RuntimeException(ex);
                        }
                        tomcat.getEngine().addChild(host);
                    }
                    // Returning false keeps the listing empty; the filter runs only for its side
                    // effects.
                    return false;
                }

            });
        }
    }

    private void initServer() throws ParseException {
        if (this.cmdLine.hasOption("controlPort")) {
            if (this.cmdLine.getParsedOptionValue("controlPort") != null) {
                // A positive value such as 8105 becomes the server's control port; zero or
                // negative leaves the port as Tomcat has it.
                int port = ((Number) this.cmdLine.getParsedOptionValue("controlPort")).intValue();
                if (port > 0) {
                    this.tomcat.getServer().setPort(port);
                }
            } else {
                this.tomcat.getServer().setPort(DEFAULT_CONTROL_PORT);
            }
        }
    }

    private void initHost() throws ParseException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Only without hostsDir; in that mode the virtual hosts were already built by initEngine.
        if (!this.cmdLine.hasOption("hostsDir")) {
            tomcat.getHost().setAutoDeploy(true);
            tomcat.getHost().setDeployOnStartup(true);
            ((StandardHost) tomcat.getHost()).setUnpackWARs(false);
            initAccessLog(tomcat.getHost());
            // Uses the webappsDir from initDirectory, WEB-INF in webroot mode, and the map that
            // may already hold the webroot entry.
            scanWebapp(this.cmdLine.getParsedOptionValue("commonLibFolder"), tomcat.getHost(), this.webappsDir, this.webapps);
        }
    }

    private void initAccessLog(Host host) throws InstantiationException, IllegalAccessException, ClassNotFoundException, ParseException {
        if (this.cmdLine.hasOption("accessLoggerClassName")) {
            String accessLoggerClassName = this.cmdLine.getOptionValue("accessLoggerClassName");
            // The class must be AccessLogValve or a subclass with a no-arg constructor; it is
            // added to the pipeline first and the options below set the same instance.
            AccessLogValve accessLog = (AccessLogValve) Class.forName(accessLoggerClassName).newInstance();
            host.getPipeline().addValve(accessLog);
            if (this.cmdLine.hasOption("accessLoggerPattern")) {
                accessLog.setPattern(this.cmdLine.getOptionValue("accessLoggerPattern"));
            }
            if (this.cmdLine.hasOption("accessLoggerDirectory")) {
                accessLog.setDirectory(this.cmdLine.getOptionValue("accessLoggerDirectory"));
            }
            if (this.cmdLine.hasOption("accessLoggerPrefix")) {
                accessLog.setPrefix(this.cmdLine.getOptionValue("accessLoggerPrefix"));
            }
            if (this.cmdLine.hasOption("accessLoggerSuffix")) {
                accessLog.setSuffix(this.cmdLine.getOptionValue("accessLoggerSuffix"));
            }
            if (this.cmdLine.hasOption("accessLoggerFileDateFormat")) {
                accessLog.setFileDateFormat(this.cmdLine.getOptionValue("accessLoggerFileDateFormat"));
            }

            if (this.cmdLine.hasOption("accessLoggerRotatable")) {
                accessLog.setRotatable(this.cmdLine.getParsedOptionValue("accessLoggerRotatable"));
            }
        }
    }

    private void scanWebapp(File commonLibFolder, Host host, File webappsDir, Map<String, File> webapps) {

        // The filter only collects directories and .war files as contexts, and none in webroot
        // mode, where webappsDir is WEB-INF.
        webappsDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Only directories and .war files that are not hidden count.
                if (webroot == null && (pathname.isDirectory() || pathname.getName().endsWith(".war")) && !pathname.isHidden()) {
                    // The context path is "/" plus the name without .war, e.g. shop.war gives
                    // /shop and a folder docs gives /docs.
                    String contextPath = "/" + pathname.getName().replaceAll("\\.war$", "");
                    // A folder and a WAR with the same base name share one key, and whichever
                    // listFiles visits last wins.
                    webapps.put(contextPath, pathname);
                }
                return false;
            }

        });
        log.debug("host:{},webapps:{}", host.getName(), webapps);
        for (Map.Entry<String, File> webapp : webapps.entrySet()) {
            String contextPath = webapp.getKey();
            File path = webapp.getValue();
            // Each context gets the shared parent loader and a jar scanner built on
            // commonLibFolder.
            Context context = tomcat.addWebapp(host, contextPath, path.getAbsolutePath());
            context.setParentClassLoader(parentClassLoader);
            context.setJarScanner(new CommonLibJarScanner(commonLibFolder));
        }
    }

    private List<RealmConfig> getRealmConfigFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            List<RealmConfig> realms = new ArrayList<>();
            String line = reader.readLine();
            while (line != null) {
                // Splits on "/" with surrounding spaces, at most three parts, e.g. "user1 / pw1 /
                // admin, dev" gives user1, pw1 and roles admin and dev; any further "/" stays in
                // the roles part.
                String[] token = line.split("\\s*\\/\\s*", 3);
                // Lines without two separators are skipped.
                if (token.length == 3) {
                    RealmConfig config = new RealmConfig();
                    config.setUser(token[0]);
                    config.setPassword(token[1]);
                    config.setRoles(Arrays.asList(token[2].split("\\s*,\\s*")));
                    realms.add(config);
                }
                line = reader.readLine();
            }
            return realms;
        } finally {
            // Errors on close are ignored so the parsed list is still returned.
            try {
                reader.close();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void run() {

    }

    public void shutdown() {
        try {
            // A stop failure is logged and deletion still goes ahead.
            tomcat.stop();
        } catch (Exception e) {
            log.info("Launcher.FailedShutdown", e);
        }
        for (File file : shutdownDeleteList) {
            // Each deletion result is logged beside its file.
            log.info("Delete file:{} => {}", file, ExpandWar.delete(file));
        }
        Thread.yield();
        log.info("Launcher.ShutdownOK");
    }

    /**
     * One user, password and role list read from a line of the realm file.
     */
    private static class RealmConfig {

        private String user;
        private String password;
        private List<String> roles = new ArrayList<>();

        public String getUser() {
            return this.user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return this.password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public List<String> getRoles() {
            return this.roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }

        public void addRole(String role) {
            this.roles.add(role);
        }
    }
}
