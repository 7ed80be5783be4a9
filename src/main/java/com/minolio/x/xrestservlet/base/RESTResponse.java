/*
 * A plain mutable holder for a request's outcome; its fields are package-visible, so code in this
 * package can set them without the setters.
 */
package com.minolio.x.xrestservlet.base;

public class RESTResponse {

    /**
     * The outcome of one request: the result on success, the error (text or a structured
     * object such as a RESTError) on failure, and the status of either.
     */
    Object result;

    /**
     * A status code kept as text, such as "200" or "404".
     */
    String status;

    Object error;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

}
