/*
 * Every Driver method forwards unchanged to one wrapped driver, built once in the constructor. The
 * constructor parses the host list into an ordered set of addresses, derives the initial routing
 * URI from the first entry, and installs a resolver over the whole set. Both shutdown and close
 * close the wrapped driver.
 */
package com.pb.spectrum.common.repository.driver;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.neo4j.driver.AuthToken;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Metrics;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.async.AsyncSession;
import org.neo4j.driver.net.ServerAddress;
import org.neo4j.driver.reactive.RxSession;
import org.neo4j.driver.types.TypeSystem;

/**
 * A driver over several repository hosts. It routes through {@code neo4j://} to the first host,
 * and its resolver offers every listed host, so the driver can reach whichever of them answers.
 */
public class MultiHostDriver implements Driver {

    private final Driver driver;

    /**
     * @param hosts comma-separated {@code host:port} list, as made by SeedAddressFactory
     * @param authToken the credentials for every host
     */
    public MultiHostDriver(String hosts, AuthToken authToken) {
        // Insertion order keeps the first listed host first, and a repeated host:port is kept
        // once: "a:1, a:1,b:2" yields two addresses.
        Set<ServerAddress> addresses = new LinkedHashSet<>();
        for (String host : hosts.split(",")) {
            String trimmed = host.trim();
            // Splitting at the last colon separates the port: "db1:7687" gives host db1 and port
            // 7687. A piece with no colon gives -1 and substring throws, and a non-numeric port
            // throws in parseInt.
            int colon = trimmed.lastIndexOf(':');
            addresses.add(ServerAddress.of(trimmed.substring(0, colon),
                    Integer.parseInt(trimmed.substring(colon + 1))));
        }
        // The set cannot be empty here, because split always returns at least one piece and any
        // piece that cannot be parsed has already thrown.
        ServerAddress first = addresses.iterator().next();
        Config config = Config.builder()
                .withResolver(address -> addresses)
                .build();
        driver = GraphDatabase.driver("neo4j://" + first.host() + ":" + first.port(), authToken, config);
    }

    /**
     * Closes the connections to every host.
     */
    public void shutdown() {
        driver.close();
    }

    @Override
    public boolean isEncrypted() {
        return driver.isEncrypted();
    }

    @Override
    public Session session() {
        return driver.session();
    }

    @Override
    public Session session(SessionConfig sessionConfig) {
        return driver.session(sessionConfig);
    }

    @Override
    public RxSession rxSession() {
        return driver.rxSession();
    }

    @Override
    public RxSession rxSession(SessionConfig sessionConfig) {
        return driver.rxSession(sessionConfig);
    }

    @Override
    public AsyncSession asyncSession() {
        return driver.asyncSession();
    }

    @Override
    public AsyncSession asyncSession(SessionConfig sessionConfig) {
        return driver.asyncSession(sessionConfig);
    }

    @Override
    public void close() {
        driver.close();
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        return driver.closeAsync();
    }

    @Override
    public Metrics metrics() {
        return driver.metrics();
    }

    @Override
    public boolean isMetricsEnabled() {
        return driver.isMetricsEnabled();
    }

    @Override
    public TypeSystem defaultTypeSystem() {
        return driver.defaultTypeSystem();
    }

    @Override
    public void verifyConnectivity() {
        driver.verifyConnectivity();
    }

    @Override
    public CompletionStage<Void> verifyConnectivityAsync() {
        return driver.verifyConnectivityAsync();
    }

    @Override
    public boolean supportsMultiDb() {
        return driver.supportsMultiDb();
    }

    @Override
    public CompletionStage<Boolean> supportsMultiDbAsync() {
        return driver.supportsMultiDbAsync();
    }
}
