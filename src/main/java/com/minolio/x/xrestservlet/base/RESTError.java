/*
 * Holds an error message of any type and the RESTContext it belongs to, exposed through plain
 * getters and setters.
 */
package com.minolio.x.xrestservlet.base;

public class RESTError {

    Object message;

    private RESTContext context;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public RESTContext getContext() {
        return context;
    }

    public void setContext(RESTContext context) {
        this.context = context;
    }

}
