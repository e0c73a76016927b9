/*
 * Stand-in for the app's back-end (see BackendServer): starts it on its own, under Robolectric (its
 * SQLite reads the transit database), on 127.0.0.1 and the port of -Dgarvotia.backend.port (8080
 * by default), and keeps it running until the process is stopped. Not matched by surefire's *Test
 * pattern; README.md gives the command.
 */
package net.garvotia.backend;

import net.garvotia.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class RunBackendServer {
    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("garvotia.backend.port", 8080);
        try (BackendServer backend = BackendServer.start(port, null)) {
            System.out.println("back-end stand-in listening at " + backend.url() + " (stop with Ctrl-C)");
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
