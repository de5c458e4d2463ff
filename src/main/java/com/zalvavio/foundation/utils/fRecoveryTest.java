package com.zalvavio.foundation.utils;

/**
 * Interface to manage tests to perform during recovery. 
 *
 */
public interface fRecoveryTest
{}
