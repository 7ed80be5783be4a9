/*
 * Declares a provider that reports readiness, accepts classes, and returns RESTMethod lists keyed
 * by string.
 */
package com.minolio.x.xrestservlet.base;

import java.util.List;
import java.util.Map;

public interface MethodsProvider {

    public boolean isOperable();
    public boolean canHandleClass(Class clz);
    public Map<String,List<RESTMethod>> findMethods( Class clz );
}
