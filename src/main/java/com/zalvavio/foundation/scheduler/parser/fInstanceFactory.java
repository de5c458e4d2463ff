/*
 * Supplies task and trigger instances by name. fLinker calls getTask or getTrigger and then
 * initialises the returned object with parsed parameters.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Vector;

public interface fInstanceFactory
{
    public Vector<String> getTaskNames();
    public Vector<String> getTriggerNames();

    public fTrigger getTrigger(String name);
    public fActionTask getTask(String name);

}
