package com.jalvivia.log.factory;

import com.jalvivia.log.interfaces.Log;

import org.slf4j.LoggerFactory;

/**
 * Hands out a {@link Log} that writes through slf4j.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz)::error;
    }
}
