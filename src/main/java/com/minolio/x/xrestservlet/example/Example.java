/*
 * Runs one request from the command line. It builds form values from the arguments and routes the
 * path through RESTContext under "/api", with one renderer and one service class, and reads the
 * body from standard input. It then prints the service path and the response as JSON.
 */
package com.minolio.x.xrestservlet.example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import com.minolio.x.xrestservlet.base.RESTContext;

/**
 * Does a servlet's part for one request: args are the path, the content type and name=value
 * form values; the body is read from standard input.
 */
public class Example {

    /**
     * A service registered by class; RESTContext instantiates it when the path names it.
     */
    public static class Echo {
    }

    public static void main(String[] args) throws IOException {
        if ( args.length == 0 ) {
            System.err.println("usage: Example path [content-type [name=value ...]]");
            return;
        }
        String contentType = args.length > 1 ? args[1] : null;
        Map<String,List<String>> form = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] nv = args[i].split("=", 2);
            // Splitting with a limit of 2 keeps later "=" signs in the value, so "a=b=c" gives a
            // the value "b=c"; a bare "a" gets an empty value.
            form.computeIfAbsent(nv[0], k -> new ArrayList<>()).add(nv.length > 1 ? nv[1] : "");
        }
        // as in a servlet's parameter map, a name given twice holds a String[]
        Map<String,Object> values = new LinkedHashMap<>();
        for (Map.Entry<String,List<String>> e : form.entrySet()) {
            List<String> vs = e.getValue();
            values.put(e.getKey(), vs.size() == 1 ? vs.get(0) : vs.toArray(new String[0]));
        }

        Map<String,Object> renderers = new LinkedHashMap<>();
        renderers.put("Hello", new Echo());
        // Echo is given both as the renderer named "Hello" and as a service class; the null is the
        // priority map.
        RESTContext ctx = new RESTContext(args[0], "/api", null, renderers, new Class[] { Echo.class });
        ctx.initParameters(contentType, "UTF-8", values, System.in);
        // A matched service gets the parsed parameters echoed back as its result with status "ok";
        // an unmatched path becomes a failure with status "404".
        if ( ctx.service() != null ) {
            ctx.setSuccess(ctx.getParams(), "ok");
        }
        else {
            ctx.setFailure("No service for " + args[0], "404");
        }
        System.out.println(ctx.servicePath());
        System.out.println(new ObjectMapper().writeValueAsString(ctx.response()));
    }

}
