/*
 * Covers the start paths that launch nothing or fail early: a missing home, a port already in use,
 * blank seeds, and a child that never answers. The bean and freePort helpers are shared with the
 * integration tests.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.repository.driver.MultiHostDriver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.driver.AuthTokens;

class Neo4jExternalBeanTest {

    /**
     * Builds a bean on loopback with the given home, port and seeds, its property file at
     * home/repository.properties, and timeout 1; callers set the driver themselves.
     */
    static Neo4jExternalBean bean(File home, int port, String seeds) {
        Neo4jExternalBean bean = new Neo4jExternalBean();
        bean.setDbPath(home);
        bean.setPropertyFile(new File(home, "repository.properties"));
        bean.setAddress("127.0.0.1");
        bean.setBindAddress("127.0.0.1");
        bean.setPort(port);
        bean.setSeeds(seeds);
        bean.setProcessName("repository-test");
        bean.setTimeout(1);
        return bean;
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port, which is read and then released on close.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void missingHomeStartsNothing(@TempDir Path dir) throws Exception {
        File home = dir.resolve("absent").toFile();
        bean(home, freePort(), "127.0.0.1").start();
        // start returns without creating the missing home.
        assertFalse(home.exists());
    }

    @Test
    void somethingListeningAlreadyLaunchesNothing(@TempDir Path home) throws Exception {
        // The open socket holds the port, so start finds something listening and no logs folder
        // appears.
        try (ServerSocket running = new ServerSocket(0)) {
            bean(home.toFile(), running.getLocalPort(), "127.0.0.1").start();
        }
        assertFalse(Files.exists(home.resolve("logs")));
    }

    @Test
    void blankSeedsThrowBeforeLaunching(@TempDir Path home) {
        // Blank seeds throw before any launch, as the absent logs folder shows.
        assertThrows(IllegalStateException.class, () -> bean(home.toFile(), freePort(), " ").start());
        assertFalse(Files.exists(home.resolve("logs")));
    }

    @Test
    void childThatCannotComeUpEndsInTimeout(@TempDir Path home) throws Exception {
        // With an empty property file and timeout 1, start gives up with the timeout message, and
        // the child's log still mentions Neo4jAdapter.
        Files.writeString(home.resolve("repository.properties"), "");
        int port = freePort();
        Neo4jExternalBean bean = bean(home.toFile(), port, "127.0.0.1");
        try (MultiHostDriver driver = new MultiHostDriver("127.0.0.1:" + port, AuthTokens.none())) {
            bean.setDriver(driver);
            RuntimeException error = assertThrows(RuntimeException.class, bean::start);
            assertEquals("Timeout waiting for external Repository instance to start", error.getMessage());
        }
        assertTrue(Files.readString(home.resolve("logs/neo4j_output.log")).contains("Neo4jAdapter"));
    }
}
