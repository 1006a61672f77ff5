package com.oracle.determinations.remote.commandline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads command requests line by line, passes them to a {@link RemoteController}
 * and prints the XML responses.
 *
 *
 */
public final class Main {

	/** Markers that end a request and end the program */
	private static final String EOM = "<?OPM STOP?>";
	private static final String TERMINATE = "<?OPM BYE?>";

	/** Initial capacity of the request buffer */
	public static final int MAX_SIZE = 1024;

	/**
	 * Constructs Main class
	 */
	private Main() {
	}

	/**
	 * Starts an instance of Main
	 * 
	 * @param args Optional path of a file to read requests from instead of standard input
	 * @throws Exception if reading the input fails
	 */
	public static void main(String[] args) throws Exception {
		RemoteController controller = new RemoteController();
		// Requests are read as UTF-8 from standard input, or from the file if a path
		// is given.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		if (args.length > 0) {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		}
		while (true) {
			String line = "";
			StringBuilder input = new StringBuilder(Main.MAX_SIZE);
			// A request ends at a line exactly equal to EOM, and that line is not part of the
			// request.
			while (!EOM.equals(line = in.readLine())) {
				// End of input or a BYE line exits with status 0, dropping any partly read
				// request.
				if (line == null || TERMINATE.equals(line)) {
					System.exit(0);
				}
				// Lines are rejoined with '\n' and no trailing newline.
				if (input.length() > 0) {
					input.append('\n');
				}
				input.append(line);
			}
			try {
				StringWriter writer = new StringWriter();
				XMLOutputFactory xof = XMLOutputFactory.newInstance();
				XMLStreamWriter xw = xof.createXMLStreamWriter(writer);
				controller.parseAndExecute(input.toString(), xw);
				xw.close();
				writer.flush();
				writer.close();
				PrintStream ps = new PrintStream(System.out, true, "UTF-8");
				ps.println(writer.toString());
				// The EOM line after each response tells the caller where it ends.
				ps.println(EOM);
				ps.flush();
			} catch (Exception ex) {
				// Anything that escapes the controller ends the process with status -1.
				System.err.println("Error: " + ex.getMessage());
				System.exit(-1);
			}
		}
	}
}
