/*
 * Stand-in for the platform's log factory, so the project runs here: errors go to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return (message, t) -> {
            System.err.println("ERROR " + owner.getName() + " - " + message);
            if (t != null) {
                t.printStackTrace();
            }
        };
    }
}
