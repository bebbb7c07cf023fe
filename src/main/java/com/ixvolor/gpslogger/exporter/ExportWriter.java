/*
 * Lets exporters build text by chaining append calls for strings, numbers and single characters on
 * one buffered writer. It must be finished with close so that buffered text reaches the stream.
 */
package com.ixvolor.gpslogger.exporter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Buffered UTF-8 text writer over an OutputStream. Write failures in the append methods are
 * rethrown unchecked; other IOExceptions are swallowed.
 */
public class ExportWriter {
    /**
     * Set only by the constructor. It wraps the caller's stream, so closing it also closes that
     * stream.
     */
    private Writer out;

    public ExportWriter(OutputStream out) {
        super();
        try {
            this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        } catch (UnsupportedEncodingException ex1) {
            // UTF-8 is always supported
        }
    }

    public ExportWriter append(String csq) {
        try {
            out.write(csq);
        } catch (IOException ex1) {
            throw new RuntimeException(ex1);
        }
        return this;
    }

    public ExportWriter append(int ci) {
        try {
            out.write(Integer.toString(ci));
        } catch (IOException ex1) {
            throw new RuntimeException(ex1);
        }
        return this;
    }

    /**
     * Numbers are written in their toString form: 1.5f becomes "1.5", while 1.0E7 keeps the
     * exponent notation.
     */
    public ExportWriter append(float ci) {
        try {
            out.write(Float.toString(ci));
        } catch (IOException ex1) {
            throw new RuntimeException(ex1);
        }
        return this;
    }

    public ExportWriter append(double ci) {
        try {
            out.write(Double.toString(ci));
        } catch (IOException ex1) {
            throw new RuntimeException(ex1);
        }
        return this;
    }

    public ExportWriter append(char ci) {
        try {
            out.write(new char[] {
                ci
            });
        } catch (IOException ex1) {
            throw new RuntimeException(ex1);
        }
        return this;
    }

    /**
     * Flush and close are tried separately, so a failing flush does not skip close, and neither
     * failure reaches the caller.
     */
    public void close() {
        try {
            out.flush();
        } catch (IOException ex1) {
            // Nothing should happen here
        }
        try {
            out.close();
        } catch (IOException ex) {
            // Nothing should happen here
        }
    }

    /**
     * Pushes buffered text to the stream without closing it, so appends can continue afterwards.
     */
    public void flush() {
        try {
            out.flush();
        } catch (IOException ex1) {
            // Nothing should happen here
        }
    }

}
