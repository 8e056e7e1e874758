/*
 * Declares the launcher's command-line vocabulary as Apache Commons CLI options and prints its
 * usage text. Every option is built by the option helper as a long-only option, so its key is its
 * long name. Arguments are declared in three ways: a single value (hasArg), any number of values
 * up to the next option (hasArgs, used for the key value pair options), or a value that may be
 * left out (controlPort). The description strings appear only in the help output.
 */
package priravan.cli;

import java.io.File;
import java.net.URL;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The command-line options that Launcher reads, each a long option so that both -name and --name
 * parse.
 */
public class OptionsFactory {

    public static Options getDefaultOptions() {
        Options options = new Options();
        // help and stop take no value, so their presence is tested with hasOption and they consume
        // no following token.
        options.addOption(option("help", "print this usage").get());
        options.addOption(option("stop", "send the shutdown command to the control port of a running launcher").get());
        // optionalArg lets --controlPort stand alone, giving a value of null. The Number type
        // makes the parsed value a Number rather than a String.
        options.addOption(option("controlPort", "shutdown port of the server (8005 when given without a value)").hasArg().optionalArg(true).type(Number.class).get());
        // The URL type makes the parsed value a java.net.URL, so a malformed value fails when the
        // option is parsed as that type.
        options.addOption(option("confUrl", "URL of a file whose non-empty lines are read as arguments before the command line's").hasArg().type(URL.class).get());
        options.addOption(option("webroot", "directory served as one web application").hasArg().get());
        options.addOption(option("prefix", "context path of the webroot (the root when absent)").hasArg().get());
        // hasArgs gathers every following token until the next option, so several WAR paths can
        // follow one --warfile.
        options.addOption(option("warfile", "WAR files copied into the webapps directory and served at /their-name").hasArgs().get());
        options.addOption(option("webappsDir", "directory whose sub-directories and WAR files are served (default ./.priravan/war)").hasArg().get());
        options.addOption(option("hostsDir", "directory whose sub-directories are virtual hosts named after them").hasArg().type(File.class).get());
        options.addOption(option("launcherListener", "class name of a LauncherListener called before and after the launcher").hasArg().get());
        options.addOption(option("commonLibFolder", "directory whose jars are scanned for every webapp").hasArg().type(File.class).get());
        options.addOption(option("hostname", "name of the default host").hasArg().get());
        options.addOption(option("httpPort", "port of the HTTP connector (negative: no HTTP connector)").hasArg().type(Number.class).get());
        // The connector options take a flat list read as alternating keys and values: "--http port
        // 8080 server X" gives two pairs.
        options.addOption(option("http", "HTTP connector properties as key value pairs (port or any connector property)").hasArgs().get());
        options.addOption(option("https", "HTTPS connector properties as key value pairs (port, keystoreFile, keystorePass, ...)").hasArgs().get());
        options.addOption(option("ajp", "AJP connector properties as key value pairs (port or any connector attribute)").hasArgs().get());
        options.addOption(option("argumentsRealm.passwd", "users and passwords as user password pairs").hasArgs().get());
        options.addOption(option("argumentsRealm.roles", "users and their roles as user \"role1, role2\" pairs").hasArgs().get());
        options.addOption(option("fileRealm.configFile", "file of users, one \"user / password / role1, role2\" a line").hasArg().type(File.class).get());
        options.addOption(option("realmClassName", "class name of the realm the engine authenticates through").hasArg().get());
        options.addOption(option("accessLoggerClassName", "class name of the access log valve (an AccessLogValve)").hasArg().get());
        options.addOption(option("accessLoggerPattern", "pattern of the access log").hasArg().get());
        options.addOption(option("accessLoggerDirectory", "directory of the access log").hasArg().get());
        options.addOption(option("accessLoggerPrefix", "file name prefix of the access log").hasArg().get());
        options.addOption(option("accessLoggerSuffix", "file name suffix of the access log").hasArg().get());
        options.addOption(option("accessLoggerFileDateFormat", "date format in the access log's file name").hasArg().get());
        // Boolean.valueOf yields true only for "true" in any case, and false for every other text,
        // including typos.
        options.addOption(option("accessLoggerRotatable", "whether the access log rotates (true or false)").hasArg().converter(Boolean::valueOf).get());
        return options;
    }

    /**
     * HelpFormatter writes the block starting with "usage: priravan" and one line per option to
     * standard output.
     */
    public static void printHelp() {
        new HelpFormatter().printHelp("priravan", getDefaultOptions());
    }

    /**
     * The builder has no short name, only the long one, and is returned unbuilt so that callers
     * can chain hasArg, type or converter before get.
     */
    private static Option.Builder option(String name, String description) {
        return Option.builder().longOpt(name).desc(description);
    }
}
