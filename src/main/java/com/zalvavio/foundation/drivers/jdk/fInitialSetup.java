package com.zalvavio.foundation.drivers.jdk;

/**
 * helper to setup the environment
 */
public interface fInitialSetup
{
    /**
     * Takes no arguments and returns nothing; its effect is its side effects.
     */
    void setupEnvironment();
}
