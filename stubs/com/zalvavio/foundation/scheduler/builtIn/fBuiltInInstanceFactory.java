// Stand-in for the realm server's task and trigger factory (the host's fInstanceFactory, not in
// this repo): it offers the builtIn tasks and triggers of this package, and AND/OR.
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.scheduler.fANDTrigger;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fORTrigger;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Task and trigger templates by name; fLinker initialises the template to get each instance. The
 * Logger task and trigger work on fConstants.logger.
 */
public class fBuiltInInstanceFactory implements fInstanceFactory
{
    private final Vector<fActionTask> myTasks = new Vector<fActionTask>();
    private final Vector<fTrigger> myTriggers = new Vector<fTrigger>();

    public fBuiltInInstanceFactory()
    {
        fAuditTask.setupTaskList(myTasks);
        myTasks.add(new fConfigTask());
        fCounterTask.setupTaskList(myTasks);
        fDurationTask.setupTaskList(myTasks);
        fLoggerTask.setupTaskList(myTasks, fConstants.logger);

        List<fLogging> loggers = Collections.singletonList(fConstants.logger);
        fAuditTrigger.setupTriggerList(myTriggers);
        myTriggers.add(new fConfigTrigger());
        myTriggers.add(new fCounterTrigger());
        myTriggers.add(new fDurationTrigger());
        myTriggers.add(new fLoggerTrigger(loggers));
        myTriggers.add(new fANDTrigger());
        myTriggers.add(new fORTrigger());
    }

    public Vector<String> getTaskNames()
    {
        Vector<String> names = new Vector<String>();
        for (fActionTask task : myTasks) names.add(task.getName());
        return names;
    }

    public Vector<String> getTriggerNames()
    {
        Vector<String> names = new Vector<String>();
        for (fTrigger trigger : myTriggers) names.add(trigger.getName());
        return names;
    }

    public fTrigger getTrigger(String name)
    {
        for (fTrigger trigger : myTriggers) if (trigger.getName().equals(name)) return trigger;
        return null;
    }

    public fActionTask getTask(String name)
    {
        for (fActionTask task : myTasks) if (task.getName().equals(name)) return task;
        return null;
    }
}
