/*
 * Resets one shared PostgreSQL schema for each test that asks. It drops and recreates public, runs
 * a Liquibase changelog over the same JDBC connection and returns a DBI on the database. Every
 * call wipes all data at that URL, so tests using it must not run at the same time against it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.skife.jdbi.v2.DBI;

/**
 * Test database: the PostgreSQL named by the system property test.db.url (role fedmon/fedmon),
 * emptied and migrated with a Liquibase changelog from the classpath.
 */
public final class TestDb {
    /**
     * Can be set with -Dtest.db.url; otherwise a local fedmon_test database.
     */
    public static final String URL = System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/fedmon_test");
    public static final String USER = "fedmon";
    public static final String PASSWORD = "fedmon";

    private TestDb() {
    }

    /** Drops and recreates the public schema, applies migrations.xml and returns a DBI on it. */
    public static DBI fresh() {
        return fresh("migrations.xml");
    }

    /** The same, with the given changelog (e.g. "all-migrations.xml"). */
    public static DBI fresh(String changeLog) {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            try (Statement s = c.createStatement()) {
                // CASCADE also removes sequences and Liquibase's own tracking tables, so update
                // runs every changeset again.
                s.execute("DROP SCHEMA IF EXISTS public CASCADE");
                s.execute("CREATE SCHEMA public");
            }
            Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(c));
            // Empty Contexts apply no context filter.
            new Liquibase(changeLog, new ClassLoaderResourceAccessor(), db).update(new Contexts());
        } catch (SQLException | LiquibaseException e) {
            throw new RuntimeException("Cannot prepare test database " + URL, e);
        }
        // The migration connection is closed by the try; the DBI opens its own connections when
        // used.
        return new DBI(URL, USER, PASSWORD);
    }
}
