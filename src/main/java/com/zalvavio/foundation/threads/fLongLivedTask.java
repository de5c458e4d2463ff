package com.zalvavio.foundation.threads;

/**
 * A long lived task is a variant of a normal task but designed to run outside
 * of a defined thread pool.
 */
public interface fLongLivedTask
{
}
