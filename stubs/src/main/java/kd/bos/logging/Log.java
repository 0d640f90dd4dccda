/*
 * Stand-in for the platform's logger, so the project runs here.
 */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable t);
}
