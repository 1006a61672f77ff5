/*
 * Streams a file's bytes into JSON output as one base64-encoded string without loading the whole
 * file into memory. appendJSON reads the file in 8192-byte chunks and pushes them through a base64
 * encoder. The encoder's characters pass through Latin1WriterOutputStream into the same
 * BufferedWriter that receives the surrounding quotes.
 */
package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.util.io.AppendableWriter;
import com.oracle.determinations.util.io.Base64EncoderOutputStream;
import com.oracle.determinations.util.io.Latin1WriterOutputStream;
import com.oracle.determinations.util.json.JSONAppendable;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * JSON appendable base 64 file data
 */
public final class Base64File implements JSONAppendable {

    private static final int BUFF_LEN = 8192;

    private final File base64File;

    public Base64File(File fileValue) {

        // A null file is rejected here rather than when the JSON is appended.
        base64File = Objects.requireNonNull(fileValue);
    }

    @Override
    public void appendJSON(Appendable appender) throws IOException {

        final AppendableWriter aw = new AppendableWriter(appender);
        final BufferedWriter bos = new BufferedWriter(aw);

        final Latin1WriterOutputStream latin1OS = new Latin1WriterOutputStream(bos);
        final Base64EncoderOutputStream os = new Base64EncoderOutputStream(latin1OS);
        try (final BufferedInputStream fis = new BufferedInputStream(new FileInputStream(base64File))) {

            final byte[] bb = new byte[BUFF_LEN] ;

            // The quotes and the encoded text share the BufferedWriter bos, so they reach the
            // appender in write order.
            bos.write('"');
            int len = fis.read(bb);
            // read returns -1 at end of file, which ends the loop; the try block closes the file
            // stream.
            while (len >= 0) {
                os.write(bb,0,len);
                len = fis.read(bb);
            }
            // The encoder is finished before the closing quote is written, so its remaining output
            // lands inside the string.
            os.finish();
            bos.write('"');
            os.close();
        }
    }

    @Override
    public String toString() {

        return "Base64File { " + base64File.toString() + '}';
    }
}
