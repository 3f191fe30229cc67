/*
 * Stand-in for the Neo4j Enterprise cluster builder of the same name, which no public registry
 * serves. It is the community builder under the cluster name: the real embedded community engine
 * runs a single instance, with no clustering.
 */
package com.neo4j.dbms.api;

import java.nio.file.Path;

import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

public class ClusterDatabaseManagementServiceBuilder extends DatabaseManagementServiceBuilder {

    public ClusterDatabaseManagementServiceBuilder(Path homeDirectory) {
        super(homeDirectory);
    }
}
