/*
 * Stand-in for the Tomcat server the monitor runs in, whose build (with the attributes and
 * operations the monitor reads, such as maxStartTime, requestFailureCount, webappLoadedJars and
 * listResources) cannot be had. One HTTP connector on 127.0.0.1 serves one small web application,
 * laid out afresh in its docBase at each start: files, an image, WEB-INF/classes, a jar in
 * WEB-INF/lib and a file there that does not open as a jar. It registers the Server,
 * WebappClassLoader, GlobalRequestProcessor, ThreadPool and RequestProcessor MBeans under Catalina.
 */
package stubs.tomcat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.management.JMException;

public class TomcatStandIn {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Connector connector;

    private TomcatStandIn(Connector connector) {
        this.connector = connector;
    }

    public static TomcatStandIn start(int port, File docBase) throws IOException, JMException {
        layOut(docBase);
        WebappClassLoader webapp = new WebappClassLoader(docBase);
        BeanMBean.register(new Server(), "Catalina:type=Server");
        BeanMBean.register(webapp, "Catalina:type=WebappClassLoader,host=localhost,context=/");
        Connector connector = new Connector(port, docBase, webapp);
        connector.start();
        return new TomcatStandIn(connector);
    }

    public void stop() {
        connector.stop();
    }

    private static void layOut(File docBase) throws IOException {
        File lib = new File(docBase, "WEB-INF/lib");
        File classes = new File(docBase, "WEB-INF/classes/stubs/tomcat/webapp");
        lib.mkdirs();
        classes.mkdirs();
        new File(docBase, "images").mkdirs();
        write(new File(docBase, "index.html"), "<html><body><h1>Hello from the Tomcat stand-in</h1></body></html>\n");
        write(new File(docBase, "WEB-INF/web.xml"), "<web-app version=\"3.0\"><display-name>demo</display-name></web-app>\n");
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 2, Color.ORANGE.getRGB());
        ImageIO.write(image, "png", new File(docBase, "images/logo.png"));
        Files.write(new File(classes, "Greeting.class").toPath(), classBytes("Greeting"));
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "greeting-lib.jar")));
        try {
            jar.putNextEntry(new JarEntry("stubs/tomcat/webapp/Shout.class"));
            jar.write(classBytes("Shout"));
            jar.putNextEntry(new JarEntry("readme.txt"));
            jar.write("shouts a greeting\n".getBytes(UTF_8));
        } finally {
            jar.close();
        }
        write(new File(lib, "broken.jar"), "this is no jar\n");
    }

    private static byte[] classBytes(String simpleName) throws IOException {
        InputStream in = TomcatStandIn.class.getResourceAsStream("webapp/" + simpleName + ".class");
        return Connector.readAll(in);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    /** The Server MBean: what the stand-in says of itself. */
    public static class Server {

        public String getServerInfo() {
            return "Tomcat stand-in/7.0";
        }

        public String getServerBuilt() {
            return "stand-in build";
        }

        public String getServerNumber() {
            return "7.0.0.0";
        }

        public boolean isProductionMode() {
            return false;
        }
    }
}
