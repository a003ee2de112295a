/*
 * Part of the Tomcat stand-in (see TomcatStandIn): the WebappClassLoader MBean of its one web
 * application, read from the files the application really holds. Its loader sees WEB-INF/classes
 * and every jar of WEB-INF/lib that opens as a jar; the others are the unloaded jars.
 */
package stubs.tomcat;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

public class WebappClassLoader {

    private final File docBase;

    private final File classes;

    private final List<File> loadedJars = new ArrayList<File>();

    private final List<File> unloadedJars = new ArrayList<File>();

    private final Loader loader;

    WebappClassLoader(File docBase) throws IOException {
        this.docBase = docBase.getCanonicalFile();
        this.classes = new File(this.docBase, "WEB-INF/classes");
        List<URL> urls = new ArrayList<URL>();
        urls.add(classes.toURI().toURL());
        File[] jars = new File(this.docBase, "WEB-INF/lib").listFiles();
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                new JarFile(jar).close();
                loadedJars.add(jar);
                urls.add(jar.toURI().toURL());
            } catch (IOException notAJar) {
                unloadedJars.add(jar);
            }
        }
        // no parent: the application's classes come from the application alone
        loader = new Loader(urls.toArray(new URL[urls.size()]));
    }

    Class<?> loadClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    public String[] getWebappLoadedJars() {
        return paths(loadedJars);
    }

    public String[] getWebappUnloadedJars() {
        return paths(unloadedJars);
    }

    /** the jars of the container's sar, under -Dpandora_path */
    public String[] getPandoraJars() {
        List<File> jars = new ArrayList<File>();
        String pandoraPath = System.getProperty("pandora_path");
        if (pandoraPath != null) {
            collectJars(new File(pandoraPath), jars);
        }
        return paths(jars);
    }

    public URL[] getURLs() {
        return loader.getURLs();
    }

    /** where the loader finds the class's file */
    public String[] getClassLocations(String className) throws IOException {
        List<String> locations = new ArrayList<String>();
        for (Enumeration<URL> urls = loader.findResources(className.replace('.', '/') + ".class"); urls
                .hasMoreElements();) {
            locations.add(urls.nextElement().toString());
        }
        return locations.toArray(new String[locations.size()]);
    }

    /** the jars, loaded or not, whose name holds jarName */
    public String[] getJarLocations(String jarName) {
        List<File> jars = new ArrayList<File>(loadedJars);
        jars.addAll(unloadedJars);
        List<File> found = new ArrayList<File>();
        for (File jar : jars) {
            if (jar.getName().contains(jarName)) {
                found.add(jar);
            }
        }
        return paths(found);
    }

    /**
     * The entries of a directory of the application, each with its last modification, whether the
     * loader loaded it and whether it is a file; null when the path is a file.
     */
    public Map<String, Object[]> listResources(String path) throws IOException {
        File dir = new File(docBase, path);
        if (dir.isFile()) {
            return null;
        }
        Map<String, Object[]> resources = new TreeMap<String, Object[]>();
        File[] files = dir.listFiles();
        if (files == null) {
            return resources;
        }
        for (File file : files) {
            resources.put(file.getName(), new Object[] {file.lastModified(), isLoaded(file), file.isFile()});
        }
        return resources;
    }

    /** A file of the application, or an entry of one of its jars as lib/a.jar!/entry. */
    public byte[] getContent(String path) throws IOException {
        int bang = path.indexOf("!/");
        if (bang < 0) {
            return Files.readAllBytes(new File(docBase, path).toPath());
        }
        JarFile jar = new JarFile(new File(docBase, path.substring(0, bang)));
        try {
            return Connector.readAll(jar.getInputStream(jar.getJarEntry(path.substring(bang + 2))));
        } finally {
            jar.close();
        }
    }

    private boolean isLoaded(File file) throws IOException {
        if (loadedJars.contains(file)) {
            return true;
        }
        String path = file.getCanonicalPath();
        String root = classes.getPath() + File.separator;
        if (!path.startsWith(root) || !path.endsWith(".class")) {
            return false;
        }
        String className = path.substring(root.length(), path.length() - ".class".length())
                .replace(File.separatorChar, '.');
        return loader.isLoaded(className);
    }

    private static void collectJars(File dir, List<File> jars) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collectJars(file, jars);
            } else if (file.getName().endsWith(".jar")) {
                jars.add(file);
            }
        }
    }

    private static String[] paths(List<File> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getPath();
        }
        return paths;
    }

    private static class Loader extends URLClassLoader {

        Loader(URL[] urls) throws MalformedURLException {
            super(urls, null);
        }

        boolean isLoaded(String className) {
            return findLoadedClass(className) != null;
        }
    }
}
