/*
 * Wraps one reflected Method so it can be passed along and read back.
 */
package com.minolio.x.xrestservlet.base;

import java.lang.reflect.Method;

public class RESTMethod {

    /**
     * The method of a service class that a MethodsProvider offers; overloads share one name.
     */
    private Method method;

    public RESTMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

}
