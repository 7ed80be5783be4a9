/*
 * Resolves which service object a request path addresses, then gathers the request body and
 * parameters for it. The constructor searches three sources in order, stopping at the first hit:
 * priority renderer instances, plain renderer instances, and renderer classes instantiated by
 * simple name. Each candidate name is matched as basePath + "/" + name. initParameters fills body,
 * json and params from multipart parts, from form values rebuilt as JSON text, or from the raw
 * stream, and parses JSON with the shared Jackson mapper. Results, errors and status go into the
 * RESTResponse held in response.
 */
package com.minolio.x.xrestservlet.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.codehaus.jackson.io.JsonStringEncoder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class RESTContext {

    /**
     * One mapper shared by all instances, used only to parse the body into a Map.
     */
    static ObjectMapper mapper = new ObjectMapper();

    /**
     * The JSON number form. Other text that Double.parseDouble accepts (01234, +5, 1f, NaN) is
     * kept as a string.
     */
    private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    // target service
    Class serviceClass; // service class
    Object service;  // service instance
    String servicePath;  // path in the url

    private String contentType;
    private String encoding;
    private String body;
    /**
     * Set only when the content type mentions json and the body parses. It stays null otherwise.
     */
    private Object json;
    private String urlBase;
    /**
     * Insertion-ordered. A later put for the same key replaces the earlier value, so sources
     * written later win.
     */
    private Map<String,Object> params = new LinkedHashMap<>();

    /**
     * createServiceInstance writes an error here during construction, before any handler runs.
     */
    RESTResponse response = new RESTResponse(); // response data

    public RESTContext(String fullPath, String basePath,
                       Map<String, Object> priorityRenderers,
                       Map<String, Object> renderers,
                       Class[] rendererClasses ) throws IOException {

        // Keeps fullPath up to and including the first character of basePath. For example,
        // fullPath "/app/rest/Foo" with basePath "/rest" gives indexOf 4, so the result is
        // "/app/". If basePath is absent, indexOf is -1 and the result is "".
        urlBase = fullPath.substring( 0, fullPath.indexOf(basePath) + 1 );
        if ( priorityRenderers != null ) {
            for (String n : priorityRenderers.keySet()) {
                String sn = basePath + "/" + n;
                if ( fullPath.contains(sn) ) {
                    String rest = fullPath.substring( fullPath.indexOf(sn) + sn.length() );
                    // The name must end the path or be followed by "/". So "Foo" does not match
                    // "/rest/FooBar".
                    if ( rest.isEmpty() || rest.startsWith("/") ) {
                        service = priorityRenderers.get(n);
                        if (service != null) {
                            serviceClass = service.getClass();
                            servicePath = n;
                        }
                        // The loop stops even when the mapped value is null. service then stays
                        // null and the next stage is tried.
                        break;
                    }
                }
            }
        }
        if (service == null && renderers != null ) {
            for (String n : renderers.keySet()) {
                String sn = basePath + "/" + n;
                if ( fullPath.contains(sn) ) {
                    String rest = fullPath.substring( fullPath.indexOf(sn) + sn.length() );
                    if ( rest.isEmpty() || rest.startsWith("/") ) {
                        service = renderers.get(n);
                        if (service != null) {
                            serviceClass = service.getClass();
                            servicePath = n;
                        }
                        break;
                    }
                }
            }
        }

        if ( service == null ) {
            // Reached whenever neither map supplied an instance, so rendererClasses must be
            // non-null then.
            for (Class c : rendererClasses) {
                String sn = basePath + "/" + c.getSimpleName();
                if ( fullPath.contains(sn) ) {
                    String rest = fullPath.substring( fullPath.indexOf(sn) + sn.length() );
                    if ( rest.isEmpty() || rest.startsWith("/") ) {
                        serviceClass = c;
                        // May return null after recording the error in response. serviceClass and
                        // servicePath are still set.
                        service = createServiceInstance(c);
                        servicePath = c.getSimpleName();
                        break;
                    }
                }
            }
        }

    }

    public Class serviceClass() { return serviceClass; }

    public Object service() { return service; }

    public String servicePath() { return servicePath; }

    public RESTResponse response() { return response; }

    public void initParameters(
            String contentType,
            String encoding, Map<String,Object> values,
            InputStream is ) throws IOException {

        // Cleared only on the form-to-JSON path, where the servlet values are already folded into
        // the JSON body.
        boolean checkParameters = true;

        try {
            this.contentType = contentType; this.encoding = encoding;
            StringBuilder sb = new StringBuilder();

            // Each multipart part goes straight into params by name. No body text is built, so
            // body becomes "".
            if ( contentType != null && contentType.contains("multipart/form-data") && is != null ) {
                MultipartReader mpr = new MultipartReader(null, is);
                for (MultipartReader.Part part : mpr.getParts()) {
                    getParams().put(part.name, part.getValue());
                }
            }
            else if ( contentType != null && contentType.contains("form") && contentType.contains("json") ) {
                // build JSON from the form values so that value types are detected

                checkParameters = false;

                sb.append("{");
                boolean first = true;
                for (Map.Entry<String,Object> entry : values.entrySet()) {

                    String pn = entry.getKey();
                    String pv = entry.getValue() instanceof String ? (String)entry.getValue() : null;
                    String[] pvs = entry.getValue() instanceof String[] ? (String[])entry.getValue() : null;

                    // Changes only the local contentType, which decides the JSON parse below. The
                    // field set above keeps the original header.
                    if ( "Content-Type".equals(pn) ) {
                        contentType = pv;
                        continue;
                    }

                    if ( ! first ) sb.append(",");
                    sb.append('"').append(escapeJson(pn)).append("\":");

                    // For example, values {a:"1", b:["x","2"]} build {"a":1,"b":["x", 2]}.
                    if ( pvs != null ) {
                        sb.append("[");
                        for (int i = 0; i < pvs.length; i++) {
                            if ( i > 0 ) sb.append(", ");
                            addValueToJSON(sb, pvs[i]);
                        }
                        sb.append("]");
                    }
                    else {
                        addValueToJSON(sb, pv);
                    }

                    first = false;
                }
                sb.append("}");
            }
            else if ( is != null ) {
                try {
                    int c = 0;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte buf[] = new byte[1024];
                    while ((c = is.read(buf)) != -1) {
                        baos.write(buf, 0, c);
                    }
                    baos.close();

                    try {
                        sb.append(baos.toString("UTF-8"));
                    }
                    catch (Throwable th) {
                    }
                }
                catch ( Throwable th ) {
                }
            }
            setBody( sb.toString() );
            if ( contentType != null && contentType.toLowerCase().contains("json") ) {
                // Parse errors, including an empty body, are IOExceptions and jump to the catch
                // below. In that case json stays null and no fields are copied, but the body is
                // already set.
                setJson( mapper.readValue( sb.toString(), Map.class ) );
            }

            // copy top level JSON fields into the parameters
            if ( getJson() instanceof Map) {
                Map map = (Map)getJson();
                for (Object k : map.keySet()) {
                    getParams().put( k.toString(), map.get(k) );
                }
            }
            else if ( getJson() instanceof ObjectNode) {
                ObjectNode node = (ObjectNode)getJson();
                Iterator<String> it = node.getFieldNames();
                while( it.hasNext() ) {
                    String fn = it.next();
                    getParams().put( fn, node.get(fn) );
                }
            }
        }
        catch (IOException iox) {
        }

        // if we have values in servlet get values - we
        // would have data from normal http param extraction.
        if ( checkParameters && ( values != null && ! values.isEmpty() || getParams().isEmpty() ) ) {
            getParams().putAll( values );
        }

    }

    /**
     * Appends pv as one JSON value. Text starting with null, [ or { is copied raw, "csv:" text
     * becomes an array of row objects, and anything else becomes a number, boolean or string.
     */
    public void addValueToJSON(StringBuilder sb, String pv) {
        if ( "null".equals(pv.trim() ) ) {
            sb.append(pv);
        }
        else if ( pv.trim().startsWith("[") ) {
            sb.append(pv);
        }
        else if ( pv.trim().startsWith("{") ) {
            sb.append(pv);
        }
        else if ( pv.trim().startsWith("csv:") ) {
            // For example, "csv:name,lat\nA,1.5" yields [{"name":"A","lat":1.5}]. Here "A" fails
            // the number, date and boolean checks and becomes a string.
            sb.append("[");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            pv = pv.substring(4);
            // CRLF is normalised first so each row splits cleanly. The first line is always taken
            // as the header row.
            String[] lines = pv.replace("\r\n","\n").split("\n");
            String[] headers = lines[0].split(",");
            for (int i = 0; i < headers.length; i++) {
                String header = headers[i].trim();
                if ( header.startsWith("\"") ) header = header.substring(1);
                if ( header.endsWith("\"") ) header = header.substring(0,header.length()-1);
                headers[i] = header;
            }
            // Renames coordinate headers, so latitude becomes lat, and longitude or lon becomes
            // lng.
            for (int i = 0; i < headers.length; i++) {
                if ( "latitude".equalsIgnoreCase(headers[i]) ) {
                    headers[i] = "lat";
                }
                else if ( "longitude".equalsIgnoreCase(headers[i]) || "lon".equalsIgnoreCase(headers[i]) ) {
                    headers[i] = "lng";
                }
            }
            boolean firstLine = true;
            if ( lines.length > 1 ) {
                for (int i = 1; i < lines.length; i++) {
                    String s = lines[i];
                    if ( s.trim().isEmpty() ) continue;
                    // The # test is applied to the untrimmed row, so an indented # line is not
                    // treated as a comment.
                    if ( s.startsWith("#") ) continue;
                    String[] fields = s.split(",");
                    // Fields are split on every comma, with no quote handling. A row is kept only
                    // when its field count equals the header count, so rows with extra commas are
                    // dropped silently.
                    if ( fields.length == headers.length ) {
                        try {
                            StringBuilder sbb = new StringBuilder();
                            // Separators go only between emitted objects, so a skipped row leaves
                            // no stray comma.
                            if ( ! firstLine ) {
                                sbb.append(",");
                            }
                            sbb.append("{");
                            boolean firstFld = true;
                            for (int j = 0; j < headers.length; j++) {
                                if ( ! firstFld ) sbb.append(",");
                                sbb.append('"').append(escapeJson(headers[j])).append("\":");
                                try {
                                    // A value in JSON number form is copied as typed.
                                    if ( ! JSON_NUMBER.matcher(fields[j].trim()).matches() ) throw new NumberFormatException(fields[j]);
                                    sbb.append(fields[j]);
                                } catch ( Throwable th ) {
                                    try {
                                        // Drops the first and last characters, typically quotes,
                                        // and parses "yyyy-MM-dd HH:mm:ss" as UTC. A successful
                                        // parse emits epoch milliseconds as a number.
                                        Date d = df.parse(fields[j].substring(1,fields[j].length()-1));
                                        sbb.append(d.getTime());
                                    } catch (Throwable th1) {
                                        try {
                                            if ( fields[j].equalsIgnoreCase("true") || fields[j].equalsIgnoreCase("false") ) {
                                                sbb.append(Boolean.parseBoolean(fields[j]));
                                            }
                                            else {
                                                sbb.append('"').append(escapeJson(fields[j])).append('"');
                                            }
                                        } catch (Throwable th2) {
                                            sbb.append('"').append(escapeJson(fields[j])).append('"');
                                        }
                                    }
                                }
                                firstFld = false;
                            }
                            sbb.append("}");
                            // The row is built in sbb and appended only once complete, so a
                            // failing row adds nothing partial.
                            sb.append(sbb.toString());
                            firstLine = false;
                        }
                        catch (Throwable th) {
                            System.out.println( "Ignore line[" + i + "] '" + s + "'. Error:" + th );
                        }
                    }
                }
            }
            sb.append("]");
        }
        else {
            // JSON numbers and true/false are emitted bare, and anything else as an escaped JSON
            // string.
            try {
                // For example, "42" gives 42 and "01234" gives "\"01234\"", since a leading zero
                // fails the JSON number form.
                if ( ! JSON_NUMBER.matcher(pv.trim()).matches() ) throw new NumberFormatException(pv);
                sb.append(pv);
            } catch ( Throwable th ) {
                try {
                    // The boolean test is case-insensitive but does not trim. "TRUE" becomes true,
                    // while " true" stays a quoted string.
                    if ( pv.equalsIgnoreCase("true") || pv.equalsIgnoreCase("false") ) {
                        sb.append(Boolean.parseBoolean(pv));
                    }
                    else {
                        sb.append('"').append(escapeJson(pv)).append('"');
                    }
                } catch (Throwable th1) {
                    sb.append('"').append(escapeJson(pv)).append('"');
                }
            }
        }
    }

    private static String escapeJson(String s) {
        // Returns the escaped content without surrounding quotes, so callers add the quotes
        // themselves.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }

    Object createServiceInstance(Class clazz ) {
        try {
            // Needs an accessible no-argument constructor. Any failure stores the throwable's text
            // as the response error and returns null.
            return clazz.newInstance();
        }
        catch (Throwable th) {
            response.setError("" + th);
        }
        return null;
    }

    public void setSuccess( Object result, String status ) {
        // Sets only result and status. An error recorded earlier, for example by
        // createServiceInstance, is left in place.
        response().setResult( result );
        response().setStatus( status );
    }

    public void setFailure( Object error, String status ) {
        // Sets only error and status. Any earlier result remains in the response.
        response().setError( error );
        response().setStatus( status );
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getBody() {
        return body;
    }

    public Object getJson() {
        return json;
    }

    public String getUrlBase() { return urlBase; }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setJson(Object json) {
        this.json = json;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    public void setParams(Map<String, Object> params) {
        // Replaces the map outright, so a later initParameters call writes into the new map.
        this.params = params;
    }

}
