/*
 * Turns a parsed scheduler namespace into runnable executors. link builds each task through the
 * factory and its initialise method, gives it the subject and groups tasks into action lists.
 * There is one list for the initialise block, one per trigger for its tasks, and one more per
 * non-calendar trigger for its else tasks. Calendar triggers become fSchedulerExecutor instances
 * and the others become fTriggerExecutor instances around a recursively built trigger tree. start
 * runs the initial tasks once and then starts each executor; stop closes the initial tasks and
 * stops each executor.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.scheduler.fActionListTask;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fExecutor;
import com.zalvavio.foundation.scheduler.fSchedulerExecutor;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.fTriggerExecutor;
import com.zalvavio.foundation.security.fSubject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fLinker
{
    private String myName;
    private fActionListTask myInitialTasks = null;
    /**
     * Executors in the namespace's trigger order. A calendar trigger whose calendar comes back
     * null is left out.
     */
    private Vector<fExecutor> myTriggers = new Vector<fExecutor>();

    protected fLinker() throws Exception
    {
    }

    public static fLinker link(fMetaNamespace newScheduler, fInstanceFactory tsf, fSubject s) throws Exception
    {
        fLinker l = new fLinker();
        l.myName = newScheduler.getName();
        Vector<fMetaTask> initialTasks = newScheduler.getInitialTasks();
        Vector<fActionTask> actions = new Vector<fActionTask>();
        for (int j=0; j < initialTasks.size();j++)
        {
            fMetaTask nextInitial = initialTasks.elementAt(j);
            // Any exception from the factory or from initialise ends link, and no linker is
            // returned.
            fActionTask at = createTask(newScheduler,tsf,nextInitial);
            at.setSubject(s);
            actions.addElement(at);
        }
        // Set even when the block is empty, so a linker built by link always has a non-null list.
        l.myInitialTasks = new fActionListTask(actions);

        Vector<fMetaTrigger> triggers = newScheduler.getTrigger();
        for (int i = 0; i < triggers.size(); i++)
        {
            fMetaTrigger t = triggers.elementAt(i);
            Vector<fMetaTask> tasks = t.getTasks();
            Vector<fActionTask> actionList = new Vector<fActionTask>();
            for (int j=0; j < tasks.size();j++)
            {
                fMetaTask nextTask = tasks.elementAt(j);
                fActionTask at = createTask(newScheduler,tsf,nextTask);
                at.setSubject(s);
                actionList.addElement(at);
            }
            fActionListTask alt = new fActionListTask(actionList);

            if ( t.isCalendar() )
            {
                fCalendar calendar = fCalendar.createCalendar(t);
                // With a null calendar the trigger and the tasks already built for it are dropped
                // without any message.
                if ( calendar != null )
                {
                    fSchedulerExecutor fs = new fSchedulerExecutor(alt,calendar);
                    l.myTriggers.addElement(fs);
                }
            }
            else
            {
                Vector<fMetaTask> elseTasks = t.getElseTasks();
                Vector<fActionTask> elseList = new Vector<fActionTask>();
                for (int j=0; j < elseTasks.size();j++)
                {
                    fMetaTask nextTask = elseTasks.elementAt(j);
                    fActionTask at = createTask(newScheduler,tsf,nextTask);
                    at.setSubject(s);
                    elseList.addElement(at);
                }
                fActionListTask elt = new fActionListTask(elseList);

                fTrigger trigger = createTrigger(newScheduler,tsf,t);
                fTriggerExecutor fe = new fTriggerExecutor(trigger,alt,elt);
                l.myTriggers.addElement(fe);
            }
        }
        return l;
    }

    public void start()
    {
        // Only a linker not built by link has no list here, and then neither tasks nor triggers
        // start.
        if ( myInitialTasks != null )
        {
            if ( myInitialTasks.isTraceEnabled())
            {
                fConstants.logger.log("Startup: executing "+getName()+".initialisation()");
            }
            // Initial tasks run before any executor starts. If they fail, the error is logged and
            // the triggers are still registered.
            try
            {
                myInitialTasks.execute();
            }
            catch(Throwable e)
            {
                fConstants.logger.log(e);
            }
            try
            {
                if ( myInitialTasks.isTraceEnabled())
                {
                    fConstants.logger.log("Startup: registering triggers for "+getName());
                }
                // One try covers the whole loop, so an exception from one executor's start leaves
                // the later executors unstarted.
                for(int i=0;i<myTriggers.size();i++)
                {
                    fExecutor ex = myTriggers.elementAt(i);
                    ex.start();
                }
            }
            catch(Throwable e)
            {
                fConstants.logger.log(e);
            }
        }
    }

    public void stop()
    {
        myInitialTasks.close();
        for(int i=0;i<myTriggers.size();i++)
        {
            fExecutor ex = myTriggers.elementAt(i);
            ex.stop();
        }
    }

    public String getName()
    {
        return myName;
    }

    private static fActionTask createTask(fMetaNamespace scheduler, fInstanceFactory tsf,fMetaTask task)
    throws Exception
    {
        String name = task.getName();
        // The namespace name is prepended as the first parameter. Task parameters ("a","b") in
        // namespace "S" arrive as ("S","a","b").
        Queue<String> params = task.getParameters(scheduler.getName());
        fActionTask at = tsf.getTask(name);
        at.setTraceEnabled(scheduler.isTraceEnable());
        // The trace flag is set on the factory's instance, and initialise then builds the task
        // that is returned.
        return at.initialise(params);
    }

    private static fTrigger createTrigger(fMetaNamespace scheduler, fInstanceFactory tsf,fMetaTrigger trigger)
    throws Exception
    {
        // Subtrees are built depth first. For (A AND B) OR C, the order is A, B, AND, C, then OR.
        if ( trigger instanceof fBinaryTrigger)
        {
            fBinaryTrigger bt = (fBinaryTrigger) trigger;
            fTrigger lhs = createTrigger(scheduler,tsf,bt.getLHS());
            fTrigger rhs = createTrigger(scheduler,tsf,bt.getRHS());
            Queue<fTrigger> params = new LinkedList<fTrigger>();
            // The right side is queued before the left, so initialiseBinary polls rhs first.
            params.add(rhs);
            params.add(lhs);

            // Any operation code other than AND, including OR, resolves to the "OR" trigger.
            String name="OR";
            if ( bt.getOperation() == fBinaryTrigger.AND)
            {
                name = "AND";
            }

            fTrigger tt = tsf.getTrigger(name);
            tt.setTraceEnabled(scheduler.isTraceEnable());
            return tt.initialiseBinary(params);
        }
        else
        {
            String name = trigger.getName();
            Queue<String> params = trigger.getParameters(scheduler.getName());
            fTrigger tt = tsf.getTrigger(name);
            tt.setTraceEnabled(scheduler.isTraceEnable());
            return tt.initialise(params);
        }
    }
}
