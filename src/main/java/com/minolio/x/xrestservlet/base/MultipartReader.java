/*
 * Parses a whole multipart/form-data body into a list of named text parts. The constructor drains
 * the stream and decodes it as UTF-8. It then walks from one delimiter to the next, taking each
 * part's name from its Content-Disposition header and its value from the text between the blank
 * line and the next delimiter. getParts hands out the list that was filled.
 */
package com.minolio.x.xrestservlet.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data body into its parts. A null boundary is taken from the body's
 * first line ("--" + boundary). The parts end at the closing "--boundary--"; a malformed body
 * gives the parts read before the fault.
 */
public class MultipartReader {

    /**
     * Case-insensitive and line-anchored; requiring the semicolon and optional spaces right before
     * name= keeps a filename="..." attribute from matching.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?im)^content-disposition:.*?;\\s*name=\"([^\"]*)\"");

    private List<Part> parts = new ArrayList<>();

    public MultipartReader(String boundary, InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int c;
        // The stream is read to its end but not closed here.
        while ((c = is.read(buf)) != -1) {
            baos.write(buf, 0, c);
        }
        String body = baos.toString("UTF-8");

        // The boundary is the first line minus its leading "--"; a body without that prefix or
        // without any CRLF gives no parts.
        if ( boundary == null ) {
            int eol = body.indexOf("\r\n");
            if ( ! body.startsWith("--") || eol < 0 ) return;
            boundary = body.substring(2, eol);
        }
        String delimiter = "\r\n--" + boundary;
        // The added CRLF lets the first boundary, which has nothing before it, match the same
        // delimiter as the later ones.
        body = "\r\n" + body;
        int pos = body.indexOf(delimiter);
        while ( pos >= 0 ) {
            int start = pos + delimiter.length();
            // "--" closes the body; anything but a line end after the delimiter is malformed
            if ( ! body.startsWith("\r\n", start) ) break;
            int next = body.indexOf(delimiter, start);
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if ( next < 0 || headersEnd < 0 || headersEnd > next ) break;
            Matcher m = NAME.matcher(body.substring(start, headersEnd));
            // A part whose headers carry no name is skipped, but reading goes on; parts with a
            // repeated name are all kept, in order.
            if ( m.find() ) {
                Part part = new Part();
                part.name = m.group(1);
                // The CRLF before the next delimiter belongs to that delimiter, so it is left out:
                // "\r\n\r\nfirst\r\n--xyz" gives "first".
                part.value = body.substring(headersEnd + 4, next);
                parts.add(part);
            }
            pos = next;
        }
    }

    public List<Part> getParts() {
        return parts;
    }

    public static class Part {

        String name;

        private String value;

        public String getValue() {
            return value;
        }

    }

}
