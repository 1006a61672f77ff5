/*
 * Checks that DBScriptUtil.splitStatements cuts a SQL script at its current delimiter, drops line
 * and block comments, and ignores delimiters inside quoted text.
 */
package com.oracle.determinations.util.dbscript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DBScriptUtilTest {

    @Test
    void splitsAtDelimitersOutsideQuotesAndComments() throws IOException {
        // The DELIMITER lines switch the terminator to // and back, so the semicolons in the
        // procedure body stay inside it. A lone / line also ends a statement, and the last
        // statement needs no terminator.
        String script = "-- create the tables\n"
                + "CREATE TABLE A (id INT); # trailing comment\n"
                + "/* block\n ; comment */\n"
                + "INSERT INTO A VALUES ('x;y', \"it\\'s\");\n"
                + "DELIMITER //\n"
                + "CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END//\n"
                + "DELIMITER ;\n"
                + "UPDATE A SET id = 2\n"
                + "/\n"
                + "SELECT '--not a comment' FROM A";
        assertEquals(Arrays.asList(
                "CREATE TABLE A (id INT)",
                "INSERT INTO A VALUES ('x;y', \"it\\'s\")",
                "CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END",
                "UPDATE A SET id = 2",
                "SELECT '--not a comment' FROM A"),
                DBScriptUtil.splitStatements(new BufferedReader(new StringReader(script))));
    }
}
