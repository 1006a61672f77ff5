/*
 * Runs the batch processor end to end by calling CmdLine.main with command-line arguments, then
 * checks what it printed and the CSV files or database rows it produced. model() zips the test
 * model folder into the temporary directory for --rulebase, run() captures standard output around
 * the call, and lines() reads result CSVs with any leading byte-order mark removed. The database
 * tests use a local PostgreSQL and are aborted, not failed, when it cannot be reached. validate()
 * drives the argument parser and validator directly, with no job run, to check the refusal
 * messages.
 */
package com.oracle.determinations.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.DeterminationsBatchConfigurationParser;
import com.oracle.determinations.batch.config.StringArrayConfigurationParser;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableType;
import com.oracle.determinations.batch.dataset.parser.NumberValueFormatter;
import com.oracle.determinations.batch.dbset.DbDataInterface;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.engine.Uncertain;

/**
 * The batch processor's jobs, run through CmdLine.main on the model, CSV files and configuration
 * under src/test/resources/batch.
 */
public class CmdLineTest {

    /**
     * The same URL is given to CmdLine for both the case database and the analysis database, so
     * both runs in the database test read and write one server.
     */
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * JUnit gives each test method its own temporary directory and deletes it afterwards. Every
     * zipped model and output folder lives under it, so tests never see each other's files.
     */
    @TempDir
    Path tmp;

    private static Path resource(String name) throws Exception {
        // The resource URI is converted to a file-system path because the tests walk and read
        // these resources as ordinary folders and files.
        return Paths.get(CmdLineTest.class.getResource("/batch/" + name).toURI());
    }

    /**
     * Builds the zip that --rulebase takes from the unpacked model folder. Each call rewrites
     * tmp/m.zip.
     */
    private Path model() throws Exception {
        Path dir = resource("model");
        Path zip = tmp.resolve("m.zip");
        // The try-with-resources block closes the ZipOutputStream, which writes the zip's central
        // directory. Without that close, the archive could not be read as a rulebase.
        try (Stream<Path> walk = Files.walk(dir);
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Only regular files get entries; folders show up only as prefixes in the entry names.
            for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the model folder and always use '/', whatever the
                // platform separator. For example, a file stored under a\b.xml on Windows becomes
                // the entry a/b.xml. putNextEntry closes the previous entry, so no closeEntry call
                // is needed.
                out.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
            }
        }
        return zip;
    }

    /** Runs CmdLine.main and returns what it printed. */
    private static String run(String... args) {
        // System.out is JVM-wide, so it is swapped for a buffer only for the length of the call.
        // The finally block puts it back even when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes each println into the byte buffer as it is written, so nothing is left
        // pending when the buffer is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            CmdLine.main(args);
        } finally {
            System.setOut(old);
        }
        // The captured bytes are decoded with the platform default charset.
        String printed = bytes.toString();
        // Echoes the captured text to the real standard output, so it still shows up in the test
        // log.
        old.print(printed);
        return printed;
    }

    private static List<String> lines(Path file) throws IOException {
        // The lines are copied into an ArrayList so that set() is allowed on the list. An empty
        // file would make get(0) throw.
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        // Removes a U+FEFF byte-order mark from the header, so it compares equal whether or not
        // the writer emits one.
        lines.set(0, lines.get(0).replace("\uFEFF", ""));
        return lines;
    }

    private void assertCsvOutcomes(Path out) throws IOException {
        // The input cells come back exactly as read; for example, row 2's visit keeps its space
        // separator. Each bracketed column holds an outcome. Case 3's income is not a number, so
        // all of its outcome columns are empty; that is the one ignored case. Case 4 has empty
        // visit and start cells, and its last two outcomes are empty as well.
        assertEquals(List.of("#,a_income,d_birth,dt_visit,tm_start,(b_eligible),(b_born_before_2000),(a_child_count),(b_after_2020),(b_morning)",
                             "1,1500,1990-05-01,2021-03-04T10:20:30,09:30:00,true,true,2,true,true",
                             "2,500,2005-01-01,2019-12-31 23:59:59,13:00:00,false,false,1,false,false",
                             "3,abc,1980-01-01,,,,,,,",
                             "4,2000,1999-12-31,,,true,true,0,,"), lines(out.resolve("global.csv")));
        // Child rows point to their global case through the parent column: cases 1 and 2 have
        // children, and cases 3 and 4 have none.
        assertEquals(List.of("#,parent,c_name,c_age,(b_minor)",
                             "10,1,Ann,10,true",
                             "11,1,Bob,20,false",
                             "12,2,Cid,5,true"), lines(out.resolve("child.csv")));
    }

    @Test
    public void csvCasesGetTheirOutcomesAndABadValueIgnoresOnlyItsCase() throws Exception {
        Path out = tmp.resolve("out");
        String printed = run("--rulebase", model().toString(), "--csv", resource("csv").toString(),
                             "--output", out.toString(), "--processors", "1");
        // Three processed and one ignored means four global rows, of which only case 3 is
        // rejected. The other three still get outcomes.
        assertTrue(printed.contains("Total cases processed: 3. Total cases ignored: 1."), printed);
        assertCsvOutcomes(out);
    }

    @Test
    public void csvFilesWithCarriageReturnLineEndsAreRead() throws Exception {
        Path in = Files.createDirectory(tmp.resolve("in"));
        for (String table : List.of("global.csv", "child.csv")) {
            // Replaces every newline with a lone carriage return. The expected output is
            // unchanged, so the reader must treat a bare CR as a line end.
            Files.writeString(in.resolve(table), Files.readString(resource("csv/" + table)).replace('\n', '\r'));
        }
        Path out = tmp.resolve("out");
        String printed = run("--rulebase", model().toString(), "--csv", in.toString(), "--output", out.toString(), "--processors", "1");
        assertTrue(printed.contains("Total cases processed: 3. Total cases ignored: 1."), printed);
        assertCsvOutcomes(out);
    }

    @Test
    public void theRunLogGetsTheCaseErrors() throws Exception {
        Path log = tmp.resolve("wia.log");
        // The root logger belongs to the shared Log4j context, so its level is recorded here and
        // restored afterwards.
        LoggerConfig root = LoggerContext.getContext(false).getConfiguration().getRootLogger();
        Level level = root.getLevel();
        try {
            run("--rulebase", model().toString(), "--csv", resource("csv").toString(), "--output", tmp.resolve("out").toString(),
                "--processors", "1", "--wialog", log.toString());
            // Case 3 is the row with the non-numeric income; its error must reach the file given
            // by --wialog.
            assertTrue(Files.readString(log).contains("ERROR - Case '3' ignored due to error"), Files.readString(log));
        } finally {
            // The finally block removes the fileappender appender and restores the recorded level.
            // updateLoggers makes the existing loggers pick up the restored configuration, so
            // later tests stop writing to this temporary log.
            root.removeAppender("fileappender");
            root.setLevel(level);
            LoggerContext.getContext(false).updateLoggers();
        }
    }

    @Test
    public void numbersWithAnExponentOrSurroundingSpacesKeepTheirValue() {
        NumberValueFormatter formatter = new NumberValueFormatter();
        // parseStringValue takes the text first, then the table and attribute names. Exponent form
        // 1.5e3 and the space-padded " 1500 " must both give 1500.0.
        assertEquals(1500.0, formatter.parseStringValue("1.5e3", "global", "a_income"));
        assertEquals(1500.0, formatter.parseStringValue(" 1500 ", "global", "a_income"));
    }

    @Test
    public void configurationFileMapsColumnsAndFormatsBooleans() throws Exception {
        // the file names the CSV folder (its own, relative to it); its rulebase and output give way
        // to the command line
        Path out = tmp.resolve("out");
        run("--rulebase", model().toString(), "--config", resource("mapped/config.xml").toString(), "--output", out.toString());
        // The table and column names come from the mapping in config.xml (person, kid, income and
        // so on), booleans are written as Y/N, and row 2's visit is written with a T separator.
        assertEquals(List.of("id,income,birth,visit,(eligible),(children)",
                             "1,1500,1990-05-01,2021-03-04T10:20:30,Y,2",
                             "2,500,2005-01-01,2019-12-31T23:59:59,N,1",
                             "3,2000,1999-12-31,,Y,0"), lines(out.resolve("person.csv")));
        assertEquals(List.of("kid_id,person,age,(minor)", "10,1,10,Y", "11,1,20,N", "12,2,5,Y"), lines(out.resolve("kid.csv")));
    }

    @Test
    public void workerProcessesShareTheCasesAndTheirOutputIsMerged() throws Exception {
        // workers are started with java.class.path: give them the classes this test runs with
        String classPath = System.getProperty("java.class.path");
        // Under a URLClassLoader, the test classes may be missing from java.class.path, so the
        // loader's URLs are put in front of the existing value. Elsewhere the property is left
        // unchanged.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            StringBuilder cp = new StringBuilder();
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                // Each URL becomes a file path followed by the path separator. The old class path
                // then follows the last separator.
                cp.append(Paths.get(url.toURI())).append(File.pathSeparator);
            }
            System.setProperty("java.class.path", cp + classPath);
        }
        try {
            Path out = tmp.resolve("out");
            // Three processors share the four cases, yet the summary line and the merged CSV files
            // must match the single-processor run exactly, row order included.
            String printed = run("--rulebase", model().toString(), "--csv", resource("csv").toString(),
                                 "--output", out.toString(), "--processors", "3");
            assertTrue(printed.contains("Total cases processed: 3. Total cases ignored: 1."), printed);
            assertCsvOutcomes(out);
        } finally {
            // java.class.path is JVM-wide, so it is restored even when the run or an assertion
            // fails.
            System.setProperty("java.class.path", classPath);
        }
    }

    @Test
    public void databaseRowsAreUpdatedAndAnalysisRowsWritten() throws Exception {
        Connection connection = postgres();
        // --driversrc gets the file-system location of the jar or folder that this test's own
        // PostgreSQL driver class was loaded from.
        String driverJar = Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        try (Statement st = connection.createStatement()) {
            // The child table is dropped before the person table, and any tables left by an
            // earlier run are cleared.
            st.execute("drop table if exists rb_child");
            st.execute("drop table if exists rb_person");
            st.execute("drop table if exists analysis_detail");
            // The outcome columns start empty. eligible and before_2000 are text columns, while
            // after_2020 and morning are boolean columns, so writing is checked for both kinds.
            st.execute("create table rb_person (id integer primary key, income numeric, birth date, visit timestamp, start_time time,"
                       + " eligible varchar(10), before_2000 varchar(10), child_count numeric, after_2020 boolean, morning boolean)");
            st.execute("create table rb_child (id integer primary key, person_id integer, age numeric, minor varchar(10))");
            // Person 3 has a null visit and start_time; the assertion below expects its after_2020
            // and morning to stay null.
            st.execute("insert into rb_person (id, income, birth, visit, start_time) values (1,1500,'1990-05-01','2021-03-04 10:20:30','09:30:00'),"
                       + "(2,500,'2005-01-01','2019-12-31 23:59:59','13:00:00'),(3,2000,'1999-12-31',null,null)");
            st.execute("insert into rb_child (id, person_id, age) values (10,1,10),(11,1,20),(12,2,5)");
            // Each analysis row has one value column per type. Only the boolean and number columns
            // are checked here, chosen by attribute_type.
            st.execute("create table analysis_detail (analysis_run_id integer, entity_name varchar(255), attribute_name varchar(255),"
                       + " analysis_label varchar(255), global_record_id varchar(255), child_record_id varchar(255), attribute_type smallint,"
                       + " boolean_value boolean, number_value numeric, text_value varchar(4000), date_value date, time_value time,"
                       + " datetime_value timestamp, other_value varchar(4000), is_inferred boolean, is_user_set boolean)");

            String config = resource("db-config.xml").toString();
            String rulebase = model().toString();
            // --dboutput sends the outcomes back into the input rows of the tables and columns
            // named by db-config.xml.
            String printed = run("--rulebase", rulebase, "--config", config, "--database", PG_URL, "--driver", "org.postgresql.Driver",
                                 "--driversrc", driverJar, "--userid", "postgres", "--dboutput", "--processors", "1");
            // None are ignored here, unlike the CSV runs, because the three database rows hold no
            // bad value.
            assertTrue(printed.contains("Total cases processed: 3. Total cases ignored: 0."), printed);
            // booleans go to text columns as true/false, to boolean columns as booleans; unknown as null
            assertEquals("1:true:true:2:t:t|2:false:false:1:f:f|3:true:true:0:null:null|",
                         query(st, "select id, eligible, before_2000, child_count, after_2020, morning from rb_person order by id"));
            assertEquals("10:true|11:false|12:true|", query(st, "select id, minor from rb_child order by id"));

            // This second run has no --dboutput. Instead, --analysisid 7 and the analysis database
            // options make it write analysis rows to analysis_detail.
            run("--rulebase", rulebase, "--config", config, "--database", PG_URL, "--driver", "org.postgresql.Driver",
                "--userid", "postgres", "--analysisid", "7", "--analysis-db", PG_URL, "--analysis-driver", "org.postgresql.Driver",
                "--analysis-uid", "postgres", "--processors", "1");
            // Each case gives two rows: eligible with a boolean value and children with a number.
            // Ordering by attribute_type puts eligible first, so its type code is the lower one.
            assertEquals("7:1:eligible:t:null|7:1:children:null:2|7:2:eligible:f:null|7:2:children:null:1|7:3:eligible:t:null|7:3:children:null:0|",
                         query(st, "select analysis_run_id, global_record_id, analysis_label, boolean_value, number_value from analysis_detail"
                                   + " order by global_record_id, attribute_type"));
            st.execute("drop table rb_child");
            st.execute("drop table rb_person");
            st.execute("drop table analysis_detail");
        } finally {
            connection.close();
        }
    }

    @Test
    public void aLookUpWhoseOnlyKeyIsUncertainFindsNoRows() throws Exception {
        Connection connection = postgres();
        try (Statement st = connection.createStatement()) {
            st.execute("drop table if exists rb_lookup");
            st.execute("create table rb_lookup (id integer primary key)");
            st.execute("insert into rb_lookup (id) values (1)");
            DataTable table = new DataTable("lookup", "rb_lookup", DataTableType.TABLE, 0, null, false);
            DbDataInterface data = new DbDataInterface(connection);
            // A key set holding only Uncertain.INSTANCE matches no rows, even though id 1 exists.
            // Adding 1 finds that row, so the uncertain key is passed over rather than failing the
            // lookup.
            assertEquals(0, data.lookupMultiRows(table, "id", new HashSet<Object>(List.of(Uncertain.INSTANCE))).size());
            assertEquals(1, data.lookupMultiRows(table, "id", new HashSet<Object>(List.of(Uncertain.INSTANCE, 1))).size());
            st.execute("drop table rb_lookup");
        } finally {
            connection.close();
        }
    }

    /** A connection to the machine's PostgreSQL; the test is skipped when it is not reachable. */
    private static Connection postgres() {
        try {
            return DriverManager.getConnection(PG_URL, "postgres", "");
        } catch (SQLException ex) {
            // Assumptions.abort always throws, so the return is never reached. It marks the test
            // as aborted rather than failed.
            return Assumptions.abort("PostgreSQL is not reachable: " + ex.getMessage());
        }
    }

    /**
     * Flattens a result into one string: columns are joined by ':' and each row ends with '|'.
     * BigDecimal values lose trailing zeros and are printed without an exponent; for example, 1500
     * becomes 1.5E+3 after stripping and then "1500" again. Booleans become t/f, and SQL null
     * prints as null.
     */
    private static String query(Statement st, String sql) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof java.math.BigDecimal) {
                        value = ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
                    } else if (value instanceof Boolean) {
                        value = ((Boolean) value) ? "t" : "f";
                    }
                    result.append(value).append(i < columns ? ":" : "|");
                }
            }
        }
        return result.toString();
    }

    @Test
    public void helpVersionAndTheMissingRulebaseError() throws Exception {
        // Only a fragment of the printed text is checked for --version and for --help.
        assertTrue(run("--version").contains("Batch Processor v12.2.19.436"));
        String help = run("--help");
        assertTrue(help.contains("command line options") && help.contains("--rulebase"), help);

        // With no --rulebase, main does not throw out to the test; its output reports the
        // exception instead.
        String printed = run("--csv", resource("csv").toString(), "--output", tmp.resolve("out").toString());
        assertTrue(printed.contains("Exception caught during processing"), printed);
        DeterminationsBatchConfiguration configuration = new DeterminationsBatchConfiguration();
        // The parser only fills the configuration. The missing rulebase is reported by
        // validateConfiguration, with this exact message.
        new StringArrayConfigurationParser(configuration, new String[] {"--csv", "in"}).getConfigurationOptions();
        ConfigurationException ex = assertThrows(ConfigurationException.class,
                () -> DeterminationsBatchConfigurationParser.validateConfiguration(configuration));
        assertEquals("No rulebase specified", ex.getMessage());
    }

    @Test
    public void conflictingOptionsAreRefused() {
        // CSV input together with database input counts as two inputs.
        assertEquals("Only one input can be defined",
                     validate("--rulebase", "m.zip", "--csv", "in", "--database", "jdbc:x", "--driver", "D"));
        assertEquals("Only one type of output can be defined",
                     validate("--rulebase", "m.zip", "--output", "out", "--dboutput", "--database", "jdbc:x", "--driver", "D", "--config", "c.xml"));
        // --limit is refused when no --database input is given.
        assertEquals("--limit can only be used with Database input", validate("--rulebase", "m.zip", "--limit", "5"));
        assertEquals("CSV output cannot be written to the CSV input location. Please revise the input and output configuration options.",
                     validate("--rulebase", "m.zip", "--csv", "data", "--output", "data"));
    }

    @Test
    public void csvOutputIntoTheInputFolderNamedOtherwiseIsRefused() {
        // "./data" and "data" name the same folder, so the check must compare the folders
        // themselves, not the raw argument strings.
        assertEquals("CSV output cannot be written to the CSV input location. Please revise the input and output configuration options.",
                     validate("--rulebase", "m.zip", "--csv", "data", "--output", "./data"));
    }

    /**
     * Parses the arguments into a fresh configuration and returns the message of the
     * ConfigurationException thrown by validation. The test fails if validation passes.
     */
    private static String validate(String... args) {
        DeterminationsBatchConfiguration configuration = new DeterminationsBatchConfiguration();
        new StringArrayConfigurationParser(configuration, args).getConfigurationOptions();
        return assertThrows(ConfigurationException.class,
                () -> DeterminationsBatchConfigurationParser.validateConfiguration(configuration)).getMessage();
    }
}
