/*
 * Writes a file's bytes into JSON output as one quoted base64 string. appendJSON reads the file in
 * 8192-byte chunks and pushes each through a base64 encoder and a Latin1WriterOutputStream into a
 * buffered writer over the target Appendable, so the whole file is never held in memory.
 */
package com.oracle.determinations.web.restclient.data;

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

public final class Base64File implements JSONAppendable {
    private static final int BUFF_LEN = 8192;

    private final File base64File;

    public Base64File(File base64File) {
        // A null file fails here, at construction, rather than when appendJSON runs.
        this.base64File = Objects.requireNonNull(base64File);
    }

    @Override
    public void appendJSON(Appendable appender) throws IOException {
        AppendableWriter aw = new AppendableWriter(appender);
        BufferedWriter bos = new BufferedWriter(aw);
        Latin1WriterOutputStream latin1OS = new Latin1WriterOutputStream(bos);
        Base64EncoderOutputStream os = new Base64EncoderOutputStream(latin1OS);

        try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(base64File))) {
            byte[] bb = new byte[BUFF_LEN];

            // The opening quote goes straight to the writer that the encoder chain feeds, so it
            // comes before all encoded output.
            bos.write('"');

            for (int len = fis.read(bb); len >= 0; len = fis.read(bb)) {
                os.write(bb, 0, len);
            }
            // finish runs before the closing quote so the encoder's last output lands inside the
            // quotes.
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
