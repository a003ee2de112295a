/*
 * Part of the Tomcat stand-in's web application: the class of its WEB-INF/lib/greeting-lib.jar.
 */
package stubs.tomcat.webapp;

public class Shout {

    public static String shout(String text) {
        return text.toUpperCase() + "!";
    }
}
