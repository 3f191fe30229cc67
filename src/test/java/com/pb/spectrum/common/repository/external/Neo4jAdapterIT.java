/*
 * Each test gets a fresh temporary home that holds the template and a filtered copy of the
 * property file. runUntilAnswered starts the child, polls over Bolt until it names its database,
 * ends the child, and returns the conf/neo4j.conf it wrote. The tests then search that file for
 * the mode and the listen addresses.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.repository.driver.MultiHostDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Session;
import org.neo4j.driver.exceptions.ServiceUnavailableException;

/**
 * Runs Neo4jAdapter in a child JVM on the jars of the home that the build lays out.
 */
class Neo4jAdapterIT {

    /**
     * The path is relative, so it resolves against the directory the tests run in.
     */
    static final File BUILT_HOME = new File("target/repository");

    private static JavaProcessBuilder adapter(Path home) throws Exception {
        return new JavaProcessBuilder("adapter-it")
                .workingDir(home.toFile())
                .classpathEntry(new File(BUILT_HOME, "lib").getCanonicalPath() + File.separator + "*")
                .argFile(new File(BUILT_HOME, "spectrum.vmargs").getPath())
                .redirectOutput(home.resolve("logs/neo4j_output.log").toFile())
                .javaClass(Neo4jAdapter.class.getName());
    }

    /** A home made from the built home's files, its property file without the lines that start with drop. */
    private static Path home(Path dir, String drop) throws Exception {
        // Files.copy throws if the target already exists, so each call needs a fresh directory.
        Files.copy(new File(BUILT_HOME, "neo4j.template").toPath(), dir.resolve("neo4j.template"));
        Files.createDirectory(dir.resolve("conf"));
        StringBuilder properties = new StringBuilder();
        for (String line : Files.readAllLines(new File(BUILT_HOME, "repository.properties").toPath())) {
            // Lines that start with drop are skipped. Passing "#" strips the comments, and passing
            // "spectrum.repository.port=" strips the port setting, so the child must fall back to
            // its default.
            if (!line.startsWith(drop)) properties.append(line).append('\n');
        }
        Files.writeString(dir.resolve("repository.properties"), properties);
        return dir;
    }

    /** Waits for the repository to answer a Bolt query and returns the name of its database. */
    private static String awaitDatabaseName(int port, Process process) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        try (MultiHostDriver driver = new MultiHostDriver("127.0.0.1:" + port, AuthTokens.none())) {
            while (true) {
                try (Session session = driver.session()) {
                    return session.run("CALL db.info() YIELD name RETURN name").single().get(0).asString();
                } catch (ServiceUnavailableException e) {
                    // Only ServiceUnavailableException is retried, once a second for up to two
                    // minutes. The assertion fails the test with the driver's message once the
                    // child has died or the deadline has passed, and any other error propagates.
                    assertTrue(process.isAlive() && System.currentTimeMillis() < deadline, e.getMessage());
                    Thread.sleep(1000);
                }
            }
        }
    }

    private static String runUntilAnswered(Path home, int port, String... args) throws Exception {
        JavaProcessBuilder builder = adapter(home);
        for (String arg : args) builder.addArg(arg);
        Process process = builder
                .addParam(home.toString())
                .addParam(home.resolve("repository.properties").toString())
                .start();
        try {
            assertEquals("graphdb", awaitDatabaseName(port, process));
        } finally {
            // The child is ended, with up to a minute allowed for it to exit, before its conf file
            // is read.
            process.destroy();
            process.waitFor(60, TimeUnit.SECONDS);
        }
        return Files.readString(home.resolve("conf/neo4j.conf"));
    }

    @Test
    void wrongArgumentCountExitsWithStatusTwoAndItsOutputLandsInANewFolder(@TempDir Path home) throws Exception {
        // No positional parameters are given, so the adapter exits with status 2.
        Process process = adapter(home).start();

        assertEquals(2, process.waitFor());
        assertTrue(Files.readString(home.resolve("logs/neo4j_output.log")).contains("Must provide two positional arguments"));
    }

    @Test
    void singleInstanceTakesPropertiesAndSystemOverrides(@TempDir Path dir) throws Exception {
        int port = Neo4jExternalBeanTest.freePort();
        // The property file keeps its port line, yet the -D override with a free port must win, as
        // the listen-address assertion shows.
        String conf = runUntilAnswered(home(dir, "#"), port, "-Dspectrum.repository.port=" + port);

        assertTrue(conf.contains("dbms.mode=SINGLE"));
        assertTrue(conf.contains("dbms.connector.bolt.listen_address=127.0.0.1:" + port));
        assertTrue(conf.contains("dbms.backup.listen_address=127.0.0.1:6362"));
    }

    @Test
    void clusterFlagRunsCoreModeOnTheDefaultPort(@TempDir Path dir) throws Exception {
        // The port is fixed at 7687, so this test needs that port free on the machine.
        String conf = runUntilAnswered(home(dir, "spectrum.repository.port="), 7687,
                "-Dspectrum.cluster.enabled=true");

        assertTrue(conf.contains("dbms.mode=CORE"));
        assertTrue(conf.contains("dbms.connector.bolt.listen_address=127.0.0.1:7687"));
    }
}
