package com.zalvavio.foundation;

/**
 * Something that can report on its own state for diagnosis.
 */
public interface Analyzable
{
    /**
     * @return a description of anything worth reporting, or null when there is nothing to report
     */
    String analyze();
}
