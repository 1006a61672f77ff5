package com.oracle.determinations.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SQLUpdateTest {

    /** A connection that records the prepared SQL and the bound parameters, and updates one row. */
    private static Connection recordingConnection(List<String> log) {
        return (Connection) Proxy.newProxyInstance(SQLUpdateTest.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")) {
                        log.add((String) args[0]);
                        return Proxy.newProxyInstance(SQLUpdateTest.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                                (p, m, a) -> {
                                    if (m.getName().startsWith("set"))
                                        log.add(a[0] + "=" + a[1]);
                                    return m.getName().equals("executeUpdate") ? 1 : null;
                                });
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    void optionalNullColumnsAreLeftOutAndWhereParametersComeLast() throws SQLException {
        List<String> log = new ArrayList<String>();
        try (SQLContext ctx = new SQLContext(recordingConnection(log))) {
            int rows = new SQLUpdate("MODULE")
                    .optColumn("module_name", null)
                    .addColumn("is_draft", true)
                    .addColumn("definition", "{}")
                    .where("module_id=? AND version=?", 7, 2)
                    .execute(ctx);
            assertEquals(1, rows);
        }
        assertEquals("UPDATE MODULE SET is_draft=?, definition=? WHERE module_id=? AND version=?", log.get(0));
        assertEquals(List.of("1=true", "2={}", "3=7", "4=2"), log.subList(1, 5));
    }
}
