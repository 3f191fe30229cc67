/*
 * Checks two things about JavaProcessBuilder: its command line comes out in one fixed order
 * however its methods are called, and a child whose output goes to a bare file name writes into
 * the current directory.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaProcessBuilderTest {

    @Test
    void commandLineKeepsItsFixedOrderWhateverTheCallOrder(@TempDir Path dir) throws Exception {
        // Only the line "-Xmx64m -Xss1m" reaches the expected command line; the comment line and
        // the blank line add nothing.
        Path argFile = Files.writeString(dir.resolve("vmargs"), "# a comment\n\n-Xmx64m -Xss1m\n");

        JavaProcessBuilder builder = new JavaProcessBuilder("repo")
                .addParam("home")
                .javaClass("a.Main")
                .debug(5006, true)
                .argFile(argFile.toString())
                .argFile(dir.resolve("missing").toString())
                .addArg("-Dx=1")
                .server()
                .classpathEntry("one")
                .classpathEntry("two")
                .addParam("props");

        String launcher = new File(System.getProperty("java.home"), "bin/java").getCanonicalPath();
        // The expected order is: launcher, -D with the builder's name, the classpath joined by the
        // platform separator, -server, the jdwp agent (suspend=y comes from debug(5006, true)),
        // the arg-file options, the addArg options, the main class, and then the params in call
        // order, each followed by a space.
        assertEquals(launcher + " -Drepo -cp one" + File.pathSeparator + "two -server"
                + " -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5006"
                + " -Xmx64m -Xss1m -Dx=1 a.Main home props ", builder.getCommandline());
    }

    @Test
    void outputRedirectedToABareFileNameLandsInTheCurrentDirectory() throws Exception {
        File output = new File("java-process-builder-test.log");
        try {
            Process process = new JavaProcessBuilder("repo")
                    .classpathEntry(System.getProperty("java.class.path"))
                    .javaClass(Hello.class.getName())
                    .redirectOutput(output)
                    .start();
            assertEquals(0, process.waitFor());
            assertTrue(Files.readString(output.toPath()).contains("hello"));
        } finally {
            Files.deleteIfExists(output.toPath());
        }
    }

    static class Hello {
        public static void main(String[] args) {
            System.out.println("hello");
        }
    }
}
