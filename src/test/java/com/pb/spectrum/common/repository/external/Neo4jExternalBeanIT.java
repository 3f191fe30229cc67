/*
 * Checks that start creates the output log, then calls stop and waits until nothing accepts
 * connections on the bean's port.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.repository.driver.MultiHostDriver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.AuthTokens;

/**
 * Starts and stops the repository in a child JVM from the home that the build lays out.
 */
class Neo4jExternalBeanIT {

    @Test
    void startLaunchesTheRepositoryAndStopEndsIt() throws Exception {
        int port = Neo4jExternalBeanTest.freePort();
        File home = Neo4jAdapterIT.BUILT_HOME;
        Neo4jExternalBean bean = Neo4jExternalBeanTest.bean(home, port, "127.0.0.1");
        bean.setBackupPort(6362);
        bean.setNodeId("1");
        bean.setTimeout(120);
        bean.setDriver(new MultiHostDriver("127.0.0.1:" + port, AuthTokens.none()));

        File output = new File(home, "logs/neo4j_output.log");
        // Deleting any old log first means exists() proves that this start wrote it.
        output.delete();

        bean.start();
        assertTrue(output.exists());

        bean.stop();
        // Polls every 500 ms, giving the port up to 10 s after stop returns to stop accepting
        // connections.
        long deadline = System.currentTimeMillis() + 10_000;
        while (listening(port) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertFalse(listening(port));
    }

    private static boolean listening(int port) {
        // The port counts as listening when a TCP connect to loopback succeeds within one second.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
