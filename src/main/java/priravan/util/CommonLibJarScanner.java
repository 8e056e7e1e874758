package priravan.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletContext;

import org.apache.tomcat.JarScanType;
import org.apache.tomcat.JarScannerCallback;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Scans what the standard scanner scans, then each jar directly in the common lib folder as a
 * shared jar, so that its TLDs, tag files and web fragments are found by every webapp.
 */
public class CommonLibJarScanner extends StandardJarScanner {

    private final File commonLibFolder;

    public CommonLibJarScanner(File commonLibFolder) {
        this.commonLibFolder = commonLibFolder;
    }

    @Override
    public void scan(JarScanType scanType, ServletContext context, JarScannerCallback callback) {
        super.scan(scanType, context, callback);
        if (commonLibFolder == null) {
            return;
        }
        for (File jar : commonLibFolder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                process(scanType, callback, jar.toURI().toURL(), null, false, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
