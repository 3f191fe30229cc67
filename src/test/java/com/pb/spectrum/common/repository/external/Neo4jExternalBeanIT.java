package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.repository.driver.MultiHostDriver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.AuthTokens;

/**
 * Starts and stops the repository in a child JVM from the home that the build lays out.
 */
class Neo4jExternalBeanIT {

    @Test
    void startLaunchesTheRepositoryAndStopEndsIt() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File home = Neo4jAdapterIT.BUILT_HOME;
        Neo4jExternalBean bean = new Neo4jExternalBean();
        bean.setDbPath(home);
        bean.setPropertyFile(new File(home, "repository.properties"));
        bean.setAddress("127.0.0.1");
        bean.setBindAddress("127.0.0.1");
        bean.setPort(port);
        bean.setBackupPort(6362);
        bean.setNodeId("1");
        bean.setSeeds("127.0.0.1");
        bean.setProcessName("repository-it");
        bean.setTimeout(120);
        bean.setDriver(new MultiHostDriver("127.0.0.1:" + port, AuthTokens.none()));

        bean.start();
        assertTrue(new File(home, "logs/neo4j_output.log").exists());

        bean.stop();
        long deadline = System.currentTimeMillis() + 10_000;
        while (listening(port) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertFalse(listening(port));
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
