package online.lanvavex.app;

import org.junit.After;
import org.junit.Before;

import standin.backend.BackendServer;

/** A test against its own stand-in backend: started, with the app pointed at it, before each test and stopped after it. */
public abstract class StandinBackendTest {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = StandinBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
