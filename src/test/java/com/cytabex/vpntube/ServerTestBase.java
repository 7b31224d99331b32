package com.cytabex.vpntube;

import com.cytabex.vpntube.stubs.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs the API stand-in for a test class: App.onCreate reaches it before every test.
 */
public abstract class ServerTestBase {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
