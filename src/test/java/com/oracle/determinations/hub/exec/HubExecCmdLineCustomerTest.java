package com.oracle.determinations.hub.exec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The private-cloud installer's console menu: "Create OPA Hub Database" asks for the database type,
 * deployment name, connection and admin password, shows the summary and, on enter, creates the
 * MariaDB database opa_hub_custtest with the hub's schema and the admin user.
 */
class HubExecCmdLineCustomerTest {

    @Test
    void menuCreatesTheHubDatabase(@TempDir Path dir) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS opa_hub_custtest");
        }
        // action 2, MySQL (the default), name, server, user, empty password, admin password twice, proceed
        String out = HubExecCmdLineTest.exec(HubExecCmdLineCustomer.class, dir.resolve("opa_hub.key"),
            "2\n\ncusttest\n127.0.0.1:3306\nroot\n\nCust-Passw0rd1\nCust-Passw0rd1\n\n", 0, "-no-ssl");
        assertTrue(out.contains("Action: Create Database"), out);
        assertTrue(out.contains("Database was successfully created for custtest"), out);
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/opa_hub_custtest", "root", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM AUTHENTICATION_PWD")) {
            assertTrue(rs.next() && rs.getInt(1) == 1);
        }
    }
}
