/*
 * The tests start the command-line remote host and the test worker as separate JVMs on this test's
 * class path and talk to them over standard input and output. The host takes text requests, each
 * ended by a STOP line, and its replies are read back as the text between STOP lines. The worker
 * exchanges binary WorkerMessage frames instead. Each test builds its own zip of the batch test
 * model in the JUnit temp directory, optionally restamped with another product version or with
 * files replaced or added. A load-rulebase request must come before assess, and its session id is
 * echoed back by each assess reply.
 */
package com.oracle.determinations.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.determinations.remote.worker.Ack;
import com.oracle.determinations.remote.worker.CaseResult;
import com.oracle.determinations.remote.worker.RulebasePath;
import com.oracle.determinations.remote.worker.Script;
import com.oracle.determinations.remote.worker.ScriptOutcomeEntity;
import com.oracle.determinations.remote.worker.ScriptOutcomes;
import com.oracle.determinations.remote.worker.ScriptResult;
import com.oracle.determinations.remote.worker.WorkerMessage;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;

/**
 * The remote host (commandline.Main) and the test worker (worker.WorkerEngine), each started as a
 * process and driven over its standard input and output, on the model in
 * src/test/resources/batch/model.
 */
public class RemoteHostTest {

    /**
     * Marker that ends each request and each reply; remote() treats a line as a separator only
     * when it equals this text exactly.
     */
    private static final String STOP = "<?OPM STOP?>";

    /**
     * One global instance with income 1500, a 2005 birth date and two children aged 10 and 30; the
     * assertions expect eligible true, born-before-2000 false, a child count of 2.0, and child c2
     * not a minor.
     */
    private static final String CASE = "<session-data><entity id=\"global\"><instance id=\"global\">"
            + "<attribute id=\"a_income\" type=\"number\"><number-val>1500</number-val></attribute>"
            + "<attribute id=\"d_birth\" type=\"date\"><date-val>2005-05-01</date-val></attribute>"
            + "<entity id=\"child\"><instance id=\"c1\"><attribute id=\"c_age\" type=\"number\"><number-val>10</number-val></attribute></instance>"
            + "<instance id=\"c2\"><attribute id=\"c_age\" type=\"number\"><number-val>30</number-val></attribute></instance></entity>"
            + "</instance></entity></session-data>";

    /**
     * JUnit injects a fresh directory for each test, so model zips, the PDF and the extracted
     * fields never leak between tests.
     */
    @TempDir
    Path tmp;

    private Path model() throws Exception {
        return model("12.2.19.0", new java.util.HashMap<>());
    }

    /** The model with the product version given in its rulebase.xml and version.xml, and the given entries (name to content) replaced or added. */
    private Path model(String version, java.util.Map<String, byte[]> entries) throws Exception {
        // The model directory is found through its rulebase.xml on the class path, which needs the
        // resources as plain files; every regular file under it is zipped.
        Path dir = Paths.get(RemoteHostTest.class.getResource("/batch/model/rulebase.xml").toURI()).getParent();
        // The version is part of the zip name, so models of different versions in one test do not
        // overwrite each other.
        Path zip = tmp.resolve("m" + version + ".zip");
        try (Stream<Path> walk = Files.walk(dir);
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Zip entry names use forward slashes whatever the platform separator is.
                String name = dir.relativize(f).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(name));
                out.write(entries.containsKey(name) ? entries.remove(name) : new String(Files.readAllBytes(f), StandardCharsets.UTF_8)
                        .replace("product-version=\"12.2.19.0\"", "product-version=\"" + version + "\"").getBytes(StandardCharsets.UTF_8));
            }
            // What is left are new files, such as a workbook under interview-theme/resources.
            for (java.util.Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return zip;
    }

    /**
     * Launches the java binary of the running JVM. Standard error is inherited so that child
     * failures show in the test output, while standard output stays a pipe for the protocol.
     */
    private static Process start(String mainClass) throws Exception {
        StringBuilder cp = new StringBuilder();
        // Some runners load test classes through a URLClassLoader not reflected in
        // java.class.path; its file URLs go first so the child sees the same classes.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                cp.append(Paths.get(url.toURI())).append(File.pathSeparator);
            }
        }
        cp.append(System.getProperty("java.class.path"));
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(), mainClass)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Sends the requests to Main and returns its responses (the text before each STOP line). */
    private static List<String> remote(String... requests) throws Exception {
        // Each call starts a new host, so every test begins with no rulebase loaded.
        Process p = start("com.oracle.determinations.remote.commandline.Main");
        try (OutputStream in = p.getOutputStream()) {
            for (String request : requests) {
                in.write((request + "\n" + STOP + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // The get-version after BYE checks that the host stops reading at BYE; closing the
            // stream at the end of this block then gives it end of input.
            in.write("<?OPM BYE?>\ncommand=get-version\n".getBytes(StandardCharsets.UTF_8));
        }
        List<String> responses = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            // Lines are joined without newlines, so multi-line replies are compared as one string.
            // Text after the last STOP is dropped.
            for (String line; (line = out.readLine()) != null;) {
                if (STOP.equals(line)) {
                    responses.add(response.toString());
                    response.setLength(0);
                } else {
                    response.append(line);
                }
            }
        }
        // Waits only after all output has been read, and requires exit code 0 even though some
        // requests failed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return responses;
    }

    @Test
    public void remoteHostLoadsAModelAssessesCasesAndChecksValues() throws Exception {
        Path pdf = tmp.resolve("form.pdf");
        // A minimal PDF with one text field: /T is the name, /TU the tooltip and /V the value;
        // ISO-8859-1 maps each character to one byte.
        Files.write(pdf, ("%PDF-1.4\n1 0 obj << /FT /Tx /T (applicant_name) /TU (Name of applicant) /V (Ann) >> endobj\n"
                          + "trailer << >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        Path fields = tmp.resolve("fields.xml");
        List<String> r = remote("command=get-version",
                                "command=load-rulebase&path=" + model(),
                                "command=assess&data=" + CASE,
                                "command=assess&data=<session-data><entity id=\"global\"><instance id=\"global\">"
                                + "<attribute id=\"a_income\" type=\"number\"><text-val>lots</text-val></attribute></instance></entity></session-data>",
                                "command=validate-datetime&datetime=2020-02-03T10:00:00&timezone=GMT",
                                "command=validate-datetime&datetime=2020-02-30T10:00:00&timezone=GMT",
                                "command=extract-form-fields&pdf-path=" + pdf + "&result-path=" + fields,
                                "command=extract-form-fields&pdf-path=" + tmp.resolve("none.pdf") + "&result-path=" + fields);
        // the line after BYE is not answered
        assertEquals(8, r.size(), r.toString());
        assertTrue(r.get(0).matches("<session-data version=\"12\\.2\\.[0-9.]+\"></session-data>"), r.get(0));
        // The id is the text between the first and last quote; for a 36-character UUID that is the
        // whole attribute value.
        assertTrue(r.get(1).matches("<session-data id=\"[-0-9a-f]{36}\"></session-data>"), r.get(1));
        String uuid = r.get(1).substring(r.get(1).indexOf('"') + 1, r.get(1).lastIndexOf('"'));

        String assessed = r.get(2);
        assertTrue(assessed.startsWith("<assess-response><session-data id=\"" + uuid + "\""), assessed);
        assertTrue(assessed.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"), assessed);
        assertTrue(assessed.contains("<attribute id=\"b_born_before_2000\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>false</boolean-val>"), assessed);
        // The count is inferred from the two child instances, so it reads 2.0.
        assertTrue(assessed.contains("<attribute id=\"a_child_count\" type=\"number\" inferred=\"true\" changed=\"true\"><number-val>2.0</number-val>"), assessed);
        assertTrue(assessed.contains("<instance id=\"c2\"><attribute id=\"b_minor\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>false</boolean-val>"), assessed);
        assertTrue(assessed.contains("<error-set></error-set>"), assessed);

        // A text value for a number attribute is reported inside the reply's error-set, not as a
        // top-level error.
        assertTrue(r.get(3).contains("<error-set><error message=\"Cannot set value of attribute 'a_income'."), r.get(3));
        assertEquals("<result val=\"2020-02-03T10:00:00\" notInTimeZone=\"false\" outOfRange=\"false\"></result>", r.get(4));
        // February 30 does not exist; the host reports it as notInTimeZone, not outOfRange.
        assertEquals("<result val=\"2020-02-30T10:00:00\" notInTimeZone=\"true\" outOfRange=\"false\"></result>", r.get(5));
        // Code 0 means the fields were written to the result path; a missing PDF gives code -2
        // below.
        assertEquals("<result code=\"0\"></result>", r.get(6));
        String extracted = new String(Files.readAllBytes(fields), StandardCharsets.UTF_8);
        assertTrue(extracted.contains("<form-field name=\"applicant_name\"><property name=\"value\" value=\"Ann\"></property>"
                                      + "<property name=\"tooltip\" value=\"Name of applicant\">"), extracted);
        assertEquals("<result code=\"-2\"></result>", r.get(7));
    }

    @Test
    public void remoteHostUpgradesAndLoadsA12_1Model() throws Exception {
        List<String> r = remote("command=load-rulebase&path=" + model("12.1.0.0", new java.util.HashMap<>()), "command=assess&data=" + CASE);
        assertTrue(r.get(0).matches("<session-data id=\"[-0-9a-f]{36}\"></session-data>"), r.get(0));
        assertTrue(r.get(1).contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"), r.get(1));
        assertTrue(r.get(1).contains("<attribute id=\"a_child_count\" type=\"number\" inferred=\"true\" changed=\"true\"><number-val>2.0</number-val>"), r.get(1));
    }

    @Test
    public void remoteHostReportsRequestsItCannotServe() throws Exception {
        // The reply to the successful load is not checked; the last assess names a session id that
        // does not match the loaded one.
        List<String> r = remote("command=assess&data=" + CASE,
                                "command=load-rulebase&path=" + tmp.resolve("missing.zip"),
                                "command=launch",
                                "command=load-rulebase&path=" + model(),
                                "command=assess&data=<session-data id=\"other\"/>");
        assertEquals("<error message=\"A rulebase must be loaded before you can make an assess request\"></error>", r.get(0));
        assertTrue(r.get(1).startsWith("<error message=\"Policy model file '"), r.get(1));
        assertEquals("<error message=\"Unrecognised command launch\"></error>", r.get(2));
        assertEquals("<error message=\"Session UUID does not match\"></error>", r.get(4));
    }

    @Test
    public void aFailedLoadLeavesNoModelToRun() throws Exception {
        java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
        // A connector mapping whose workbook is not a valid spreadsheet makes the load fail.
        entries.put("rulebase-mapping.xml", Files.readAllBytes(Paths.get(RemoteHostTest.class.getResource("/connector/excel-query-mapping.xml").toURI())));
        entries.put("interview-theme/resources/TestConnectorData.xlsx", "not a workbook".getBytes(StandardCharsets.UTF_8));
        List<String> r = remote("command=load-rulebase&path=" + model("12.2.19.0", entries), "command=assess&data=" + CASE);
        assertTrue(r.get(0).startsWith("<error message=\"Can not load policy model '"), r.get(0));
        // After a failed load, assess fails as if no model had ever been loaded.
        assertEquals("<error message=\"A rulebase must be loaded before you can make an assess request\"></error>", r.get(1));

        // the test worker answers a script sent before any model with an error, and goes on
        Process p = start("com.oracle.determinations.remote.worker.WorkerEngine");
        // The names follow the worker: in is its standard input, out its standard output.
        BinaryOutputStream in = new BinaryOutputStream(p.getOutputStream());
        BinaryInputStream out = new BinaryInputStream(p.getInputStream());
        // A script sent without a RulebasePath first, so the worker has no model to run it on.
        Script script = new Script();
        script.outcomes = new ScriptOutcomes();
        script.cases.add(CASE);
        WorkerMessage.write(in, script);
        WorkerMessage.writeEnd(in);
        in.flush();
        assertTrue(WorkerMessage.read(out) instanceof String);
        // The error is a String reply; after the end marker the worker answers null and exits.
        assertNull(WorkerMessage.read(out));
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void childrenLoadedExternallyComeFromTheModelsTestConnectorData() throws Exception {
        java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
        Path dir = Paths.get(RemoteHostTest.class.getResource("/batch/model/rulebase.xml").toURI()).getParent();
        // Marking the child entity as loadable externally makes the engine fetch children through
        // the mapping, from the model's TestConnectorData workbook.
        entries.put("rulebase.xml", new String(Files.readAllBytes(dir.resolve("rulebase.xml")), StandardCharsets.UTF_8)
            .replace("<entity name=\"child\" identifying-attribute-name=\"c_name\">",
                     "<entity name=\"child\" identifying-attribute-name=\"c_name\" can-load-externally=\"true\">").getBytes(StandardCharsets.UTF_8));
        entries.put("rulebase-mapping.xml", Files.readAllBytes(Paths.get(RemoteHostTest.class.getResource("/connector/excel-query-mapping.xml").toURI())));
        // The workbook is built in memory: sheet Child, a header row Key and Age, then two rows
        // with numeric ages.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             ByteArrayOutputStream xlsx = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Child");
            Object[][] rows = {{"Key", "Age"}, {"Kim", 12.0}, {"Lee", 40.0}};
            for (int r = 0; r < rows.length; r++) {
                sheet.createRow(r).createCell(0).setCellValue((String) rows[r][0]);
                // Only the header row holds text in the second column; the casts must match the
                // cell types in rows.
                if (r == 0)
                    sheet.getRow(r).createCell(1).setCellValue((String) rows[r][1]);
                else
                    sheet.getRow(r).createCell(1).setCellValue((Double) rows[r][1]);
            }
            wb.write(xlsx);
            entries.put("interview-theme/resources/TestConnectorData.xlsx", xlsx.toByteArray());
        }
        // The case gives no children, so every child comes from the workbook.
        List<String> r = remote("command=load-rulebase&path=" + model("12.2.19.0", entries),
                                "command=assess&data=<session-data><entity id=\"global\"><instance id=\"global\">"
                                + "<attribute id=\"a_income\" type=\"number\"><number-val>1500</number-val></attribute></instance></entity></session-data>");
        String assessed = r.get(1);
        // the two rows of the workbook's Child sheet are the children, with their ages
        assertTrue(assessed.contains("<attribute id=\"a_child_count\" type=\"number\" inferred=\"true\" changed=\"true\"><number-val>2.0</number-val>"), assessed);
        // Kim, aged 12, is a minor; Lee's age of 40 appears with inferred false, as supplied data
        // rather than a rule result.
        assertTrue(assessed.contains("<attribute id=\"b_minor\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val><question></question></attribute>"
                                     + "<attribute id=\"c_name\" type=\"text\" inferred=\"true\" changed=\"true\"><text-val>Kim</text-val>"), assessed);
        assertTrue(assessed.contains("<text-val>Lee</text-val><question></question></attribute><attribute id=\"c_age\" type=\"number\" inferred=\"false\" changed=\"true\"><number-val>40.0</number-val>"), assessed);
    }

    @Test
    public void workerRunsATestScriptAgainstTheRulebaseItWasGiven() throws Exception {
        Process p = start("com.oracle.determinations.remote.worker.WorkerEngine");
        BinaryOutputStream in = new BinaryOutputStream(p.getOutputStream());
        BinaryInputStream out = new BinaryInputStream(p.getInputStream());

        // A model path that cannot be loaded gets a String error, and the worker keeps reading.
        WorkerMessage.write(in, new RulebasePath(tmp.resolve("missing.zip").toString()));
        in.flush();
        assertTrue(WorkerMessage.read(out) instanceof String, "a model that cannot be loaded gives an error");

        WorkerMessage.write(in, new RulebasePath(model().toString()));
        in.flush();
        assertEquals(Ack.INSTANCE, WorkerMessage.read(out));

        Script script = new Script();
        script.outcomes = new ScriptOutcomes();
        // Coverage is requested, with global b_eligible as the outcome to report.
        script.outcomes.wantCoverage = true;
        ScriptOutcomeEntity global = new ScriptOutcomeEntity("global");
        global.attributes.add("b_eligible");
        script.outcomes.entities.add(global);
        script.cases.add(CASE);
        // A truncated XML case that cannot be read: it gets its own case result with an error, but
        // is not counted in coverage.
        script.cases.add("<session-data><entity");
        WorkerMessage.write(in, script);
        in.flush();
        ScriptResult result = (ScriptResult) WorkerMessage.read(out);
        // coverage of the goal, over the case that could be read
        assertEquals(1, result.coverage.size());
        // The session count of 1 reflects only the readable case.
        assertEquals(1, result.coverage.get(0).getSessionCount());
        assertEquals(2, result.caseResults.size());
        CaseResult first = (CaseResult) result.caseResults.get(0);
        assertNull(first.errorMessage);
        assertTrue(first.resultXML.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"),
                   first.resultXML);
        assertTrue(((CaseResult) result.caseResults.get(1)).errorMessage != null);

        // The end marker makes the worker answer null and exit.
        WorkerMessage.writeEnd(in);
        in.flush();
        assertNull(WorkerMessage.read(out));
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // Once the worker has exited, any bytes still on its standard output would be output that
        // is not a reply.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        p.getInputStream().transferTo(rest);
        assertEquals(0, rest.size(), "the worker writes nothing but replies to standard output");
    }
}
