/* Stands in for IAIK-JCE's iaik.utils.Base64OutputStream, written over java.util.Base64. */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** Writes Base64 in lines of 64 characters; flush() writes out all that is pending, padding included. */
public class Base64OutputStream extends FilterOutputStream {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) {
        pending.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (pending.size() > 0) {
            out.write(Base64.getMimeEncoder(64, "\r\n".getBytes()).encode(pending.toByteArray()));
            pending.reset();
        }
        out.flush();
    }
}
