/*
 * Starts the stand-in site (SiteStandIn) once per test JVM. Each Robolectric sandbox loads its own copy
 * of classes, so the "started" flag is the system property standin.started; a taken port means it is already up.
 */
package app.selviren.standin;

import java.net.BindException;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        synchronized (System.class) {
            if (System.getProperty("standin.started") != null) return;
            // start from a daemon thread, so the server's own threads are daemons and never keep the JVM alive
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try {
                    SiteStandIn.start();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null && !(failure[0] instanceof BindException)) throw failure[0];
            System.setProperty("standin.started", "true");
        }
    }
}
