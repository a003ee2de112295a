/*
 * Part of the Tomcat stand-in's web application: its one class in WEB-INF/classes, loaded by the
 * web application's class loader when /greet is asked for.
 */
package stubs.tomcat.webapp;

public class Greeting {

    public static String greet(String name) {
        return "Hello, " + Shout.shout(name == null ? "world" : name);
    }
}
