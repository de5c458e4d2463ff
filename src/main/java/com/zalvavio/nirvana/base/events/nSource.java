/*
 * An empty marker interface that declares no methods.
 */
package com.zalvavio.nirvana.base.events;

public interface nSource
{
}
