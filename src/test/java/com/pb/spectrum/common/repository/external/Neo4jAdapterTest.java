/*
 * Runs Neo4jAdapter.main in-process on a home that has a conf folder and a property file but no
 * neo4j.template, and expects an IllegalStateException.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Neo4jAdapterTest {

    @Test
    void missingTemplateThrows(@TempDir Path home) throws Exception {
        Files.createDirectory(home.resolve("conf"));
        Path properties = Files.writeString(home.resolve("repository.properties"), "spectrum.repository.port=7687\n");

        assertThrows(IllegalStateException.class,
                () -> Neo4jAdapter.main(new String[] {home.toString(), properties.toString()}));
    }
}
