/*
 * Stand-in for the Neo4j Enterprise builder of the same name, which no public registry serves.
 * It is the community builder under the enterprise name, so the real embedded community engine
 * does the work.
 */
package com.neo4j.dbms.api;

import java.nio.file.Path;

import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

public class EnterpriseDatabaseManagementServiceBuilder extends DatabaseManagementServiceBuilder {

    public EnterpriseDatabaseManagementServiceBuilder(Path homeDirectory) {
        super(homeDirectory);
    }
}
