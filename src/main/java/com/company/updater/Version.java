/*
 * Lazily reads the "Version" main attribute from the manifest this class loader finds, caching it
 * statically. Any failure, such as a non-URLClassLoader or no manifest, returns "1.0.0", also
 * cached.
 */
package com.company.updater;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Manifest;

public class Version {

    private static String version;

    public static String getVersion() {
        // A manifest without the attribute yields null, which is not cached, so each call reads
        // the manifest again.
        if (version == null) {
            version = getVersionFromJar();
        }
        return version;
    }

    private static String getVersionFromJar() {
        try {
            URL url = ((URLClassLoader) Version.class.getClassLoader()).findResource("META-INF/MANIFEST.MF");
            InputStream is = null;
            try {
                is = url.openStream();
                Manifest manifest = new Manifest(is);
                return manifest.getMainAttributes().getValue("Version");
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception e) {
            return "1.0.0";
        }
    }

}
