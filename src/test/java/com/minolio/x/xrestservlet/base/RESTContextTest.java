/*
 * Checks RESTContext's routing and parameter building through its public calls. route builds a
 * context for a path under "/api" with the two nested classes as candidate services. request also
 * feeds the context a content type, servlet values and a UTF-8 body. Each test then compares
 * service, servicePath, getParams, getBody or response against expected values. Map comparisons
 * ignore insertion order, since map equality does.
 */
package com.minolio.x.xrestservlet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RESTContextTest {

    public static class Users {
    }

    /**
     * The private constructor makes reflective instantiation fail, which drives the error path.
     */
    public static class Broken {
        private Broken() {
        }
    }

    private static final Class[] CLASSES = { Users.class, Broken.class };

    private static RESTContext route(String path, Map<String,Object> priority, Map<String,Object> renderers)
            throws IOException {
        return new RESTContext(path, "/api", priority, renderers, CLASSES);
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values; an odd count runs past the
     * array, and a non-String key fails the cast.
     */
    private static Map<String,Object> map(Object... kv) {
        Map<String,Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String)kv[i], kv[i + 1]);
        }
        return m;
    }

    private static RESTContext request(String contentType, Map<String,Object> values, String body)
            throws IOException {
        RESTContext ctx = route("/x/api/Users", null, null);
        ctx.initParameters(contentType, "UTF-8", values,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return ctx;
    }

    @Test
    public void routesToPriorityRendererThenRendererThenClass() throws IOException {
        Object first = new Object(), second = new Object();
        // The priority map wins over the renderers; the first segment after "api/" is the service
        // path, and everything before "api/" is the URL base.
        RESTContext ctx = route("/x/api/users/1", map("users", first), map("users", second));
        assertSame(first, ctx.service());
        assertEquals("users", ctx.servicePath());
        assertEquals("/x/", ctx.getUrlBase());

        // A null priority entry falls through to the renderer of the same name.
        ctx = route("/x/api/users", map("users", null), map("users", second));
        assertSame(second, ctx.service());

        // The renderer keyed "users" is not chosen for "Users"; the path resolves to the class
        // with that simple name, and a new instance is made.
        ctx = route("/x/api/Users/7", null, map("users", second));
        assertTrue(ctx.service() instanceof Users);
        assertEquals("Users", ctx.servicePath());
        assertSame(Users.class, ctx.serviceClass());

        // A segment that only begins with a known name matches nothing.
        ctx = route("/x/api/usersList", map("users", first), map("users", second));
        assertNull(ctx.service());
        assertNull(ctx.servicePath());
    }

    @Test
    public void classThatCannotBeInstantiatedLeavesItsError() throws IOException {
        RESTContext ctx = route("/x/api/Broken", null, null);
        assertNull(ctx.service());
        assertSame(Broken.class, ctx.serviceClass());
        // The response error keeps the text of the reflection failure.
        assertTrue(ctx.response().getError().toString().contains("IllegalAccessException"));
    }

    @Test
    public void multipartPartsBecomeParameters() throws IOException {
        String body = "--xyz\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfirst\r\n"
                + "--xyz\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline 1\r\nline 2 \u00e9\r\n"
                + "--xyz\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nsecond\r\n--xyz--\r\n";
        RESTContext ctx = request("multipart/form-data; boundary=xyz", map("q", "1"), body);
        // The second "a" replaces the first, and the file part keeps its inner CRLF and its
        // non-ASCII text. The servlet value q stays.
        assertEquals(map("a", "second", "f", "line 1\r\nline 2 \u00e9", "q", "1"), ctx.getParams());

        // With no boundary in the content type and no "--" line in the body, no parts are read.
        ctx = request("multipart/form-data", map("q", "1"), "no boundary line");
        assertEquals(map("q", "1"), ctx.getParams());
    }

    @Test
    public void formValuesAreRebuiltAsTypedJson() throws IOException {
        RESTContext ctx = request("application/x-www-form-urlencoded+json",
                map("n", "12.5", "b", "TRUE", "s", "a \"b\"", "arr", new String[] { "1", "x" },
                        "Content-Type", "application/json", "o", "{\"k\":null}", "zip", "01234"), "");
        // Numbers and booleans in any case are typed, and quoted text stays text. A String[]
        // becomes a typed list and JSON text is parsed. "01234" stays a string for its leading
        // zero, and the Content-Type value is dropped.
        assertEquals(map("n", 12.5, "b", true, "s", "a \"b\"", "arr", Arrays.asList(1, "x"),
                "o", Collections.singletonMap("k", null), "zip", "01234"), ctx.getParams());
    }

    @Test
    public void csvValueBecomesArrayOfObjects() throws IOException {
        String csv = "csv:\"name\",Latitude,lon,when,ok\r\n"
                + "# comment\r\n"
                + "a,1.5,-2,\"1970-01-01 00:00:01\",true\r\n"
                + "short,1\r\n"
                + "\r\n"
                + "b,3,+4,later,FALSE\n";
        // Comment, blank and short rows are dropped. Latitude and lon are renamed lat and lng, and
        // "1970-01-01 00:00:01" becomes 1000. "+4" and "later" stay text, and the last row may end
        // in LF alone.
        RESTContext ctx = request("form json", map("rows", csv), "");
        List rows = (List)ctx.getParams().get("rows");
        assertEquals(2, rows.size());
        assertEquals(map("name", "a", "lat", 1.5, "lng", -2, "when", 1000, "ok", true), rows.get(0));
        assertEquals(map("name", "b", "lat", 3, "lng", "+4", "when", "later", "ok", false), rows.get(1));
    }

    @Test
    public void jsonBodyFieldsAreMergedWithServletValues() throws IOException {
        RESTContext ctx = request("application/json", map("b", "servlet"), "{\"a\":[1,2],\"b\":\"body\"}");
        // On a clash, the servlet value replaces the body's field.
        assertEquals(map("a", Arrays.asList(1, 2), "b", "servlet"), ctx.getParams());

        ctx = request("application/json", map("q", "1"), "{not json");
        // An unparsable body is kept only as raw text.
        assertEquals("{not json", ctx.getBody());
        assertEquals(map("q", "1"), ctx.getParams());
    }

    @Test
    public void successAndFailureFillTheResponse() throws IOException {
        RESTContext ctx = route("/x/api/Users", null, null);
        ctx.setSuccess("done", "200");
        assertEquals("done", ctx.response().getResult());
        assertEquals("200", ctx.response().getStatus());

        RESTError error = new RESTError();
        // The error object is stored as given, not converted to text.
        ctx.setFailure(error, "500");
        assertSame(error, ctx.response().getError());
        assertEquals("500", ctx.response().getStatus());
    }

}
