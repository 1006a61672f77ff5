/*
 * Splits character input into records of string fields on a configurable delimiter, with
 * double-quoted fields in which a doubled quote stands for one quote. readLine reads fields
 * through readField; both pull characters through getChar and hand one back with putback, a
 * one-character lookahead held in putbackChar and hasPutback. Records end at \n, \r\n, a lone \r
 * or end of input.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.exceptions.ReaderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class CSVReader {
    private Reader reader;
    private char delimiter;
    /**
     * Last character read, or -1 at end of input; putback makes getChar return it once more, one
     * character deep.
     */
    private int putbackChar;
    private boolean hasPutback = false;
    private int row = 1;

    public CSVReader(Reader reader, char delimiter) {
        this.reader = new BufferedReader(reader);
        this.delimiter = delimiter;
    }

    public void close() throws IOException {
        reader.close();
    }

    public String[] readLine() throws IOException {
        // A final line break yields no extra empty record, since end of input is seen first; a
        // blank line in the middle yields one empty field.
        if (isEOF()) {
            return null;
        }

        ArrayList<String> fields = new ArrayList<String>();
        fields.add(readField());

        int ch;
        // Each delimiter starts another field, so a,b, gives three fields, the last one empty.
        while (delimiter == (ch = getChar())) {
            fields.add(readField());
        }

        // A leftover character other than a line end can only follow a closing quote, so "ab"x
        // throws ReaderException.
        if (ch == 13) {
            // \r, optionally followed by \n
            ch = getChar();
            if (ch != 10) {
                // lone \r, keep the next character for the next row
                putback();
            }
        } else if (ch != 10 && ch != -1) {
            // anything other than \n or EOF ends the row illegally
            throw new ReaderException("Invalid character in CSV file on row " + row);
        }

        row++;

        int count = fields.size();
        String[] result = new String[count];
        for (int idx = 0; idx < count; idx++) {
            result[idx] = fields.get(idx);
        }
        return result;
    }

    private String readField() throws IOException {
        StringBuffer buffer = new StringBuffer();
        int ch = getChar();
        if (ch == '"') {
            while (true) {
                ch = getChar();
                // An unclosed quote runs to end of input and keeps what was read; -1 is pushed
                // back so readLine ends the record.
                if (ch == -1) {
                    // EOF
                    putback();
                    break;
                } else if (ch == '"') {
                    ch = getChar();
                    if (ch == '"') {
                        buffer.append('"');
                    } else {
                        // quoted field end
                        putback();
                        break;
                    }
                } else {
                    buffer.append((char)ch);
                }
            }
        } else {
            // The first character is handed back so the loop reads it again, and the terminator is
            // handed back afterwards for readLine.
            putback();
            while (true) {
                ch = getChar();
                if (ch == delimiter || ch == -1 || ch == 13 || ch == 10) {
                    break;
                }
                buffer.append((char)ch);
            }
            putback();
        }
        return buffer.toString();
    }

    private boolean isEOF() throws IOException {
        if (hasPutback) {
            return (putbackChar == -1);
        } else {
            int ch = getChar();
            putback();
            return (ch == -1);
        }
    }

    private int getChar() throws IOException {
        if (hasPutback) {
            hasPutback = false;
            return putbackChar;
        } else {
            putbackChar = reader.read();
            return putbackChar;
        }
    }

    private void putback() {
        hasPutback = true;
    }
}
