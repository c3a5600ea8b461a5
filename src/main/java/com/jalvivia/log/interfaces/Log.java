/*
 * Has one error method, so LogFactory can supply it as a method reference.
 */
package com.jalvivia.log.interfaces;

public interface Log {

    void error(String message, Throwable throwable);
}
