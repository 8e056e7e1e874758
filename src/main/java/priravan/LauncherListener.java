/*
 * Callbacks main invokes before creating the Launcher and after its constructor returns.
 */
package priravan;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.cli.CommandLine;

public interface LauncherListener {

    void beforeLauncher(CommandLine cmd);

    void afterLauncher(CommandLine cmd, Tomcat tomcat);

}
