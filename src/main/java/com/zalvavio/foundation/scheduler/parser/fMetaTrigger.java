/*
 * Holds one parsed trigger: a name, a queue of string parameters, a list of tasks and a list of
 * else-tasks. toString renders it as source-like text, starting with "on" for the three calendar
 * names and "when" for any other. writeExternal writes the name, the parameter count and strings,
 * then a count followed by the tasks for each list, and readExternal reads them back in that same
 * order. getParameters, toString and writeExternal work on a copy of the parameter queue, so
 * polling it never drains the stored queue.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fMetaTrigger
  implements fExternalable
{
  protected String myName;
  private Vector<fMetaTask> myTasks;
  private Vector<fMetaTask> myElseTasks;
  private Queue<String> myParameters;

  public fMetaTrigger()
  {
    this.myTasks = new Vector();
    this.myElseTasks = new Vector();
    this.myParameters = new LinkedList();
    this.myName = "";
  }

  /**
   * Keeps the caller's queue itself rather than a copy, so later changes the caller makes to it
   * show up in this trigger.
   */
  public fMetaTrigger(String aName, Queue<String> params)
  {
    this.myName = aName;
    this.myParameters = params;
    this.myTasks = new Vector();
    this.myElseTasks = new Vector();
  }

  public fMetaTrigger(String aName, Queue<String> params, Vector<fMetaTask> onP, Vector<fMetaTask> elseP)
  {
    this.myName = aName;
    this.myParameters = params;
    this.myTasks = onP;
    this.myElseTasks = elseP;
  }

  public String getName()
  {
    return this.myName;
  }

  public boolean isCalendar()
  {
    return (getName().equalsIgnoreCase("DayOfWeek")) || 
      (getName().equalsIgnoreCase("DayOfYear")) || 
      (getName().equalsIgnoreCase("DayOfMonth"));
  }

  /**
   * Returns a fresh copy with anOwner placed in front, so parameters (a, b) and owner "x" give x,
   * a, b; a null owner gives a plain copy.
   */
  public Queue<String> getParameters(String anOwner)
  {
    return copyQ(anOwner);
  }

  public Vector<fMetaTask> getTasks()
  {
    return this.myTasks;
  }

  public Vector<fMetaTask> getElseTasks()
  {
    return this.myElseTasks;
  }

  public String toString()
  {
    StringBuilder buf;
    if (isCalendar()) {
      buf = new StringBuilder("on ");
    }
    else {
      buf = new StringBuilder("when ");
    }
    buf.append(this.myName);
    buf.append("(");
    // Works on a copy because poll removes elements, and polling myParameters directly would empty
    // the trigger.
    Queue p = copyQ(null);
    boolean first = true;
    while (p.size() != 0) {
      if (!first) {
        buf.append(",");
      }
      buf.append((String)p.poll());
      // The flag makes a comma go before every parameter but the first, so (a, b, c) prints as
      // "a,b,c" and an empty queue prints "()".
      if (first) {
        first = false;
      }
    }
    buf.append(")\n");
    buf.append(" {\n");

    for (int i = 0; i < this.myTasks.size(); i++) {
      buf.append(this.myTasks.elementAt(i).toString());
    }
    buf.append("}\nelse\n");
    buf.append("{");
    for (int i = 0; i < this.myElseTasks.size(); i++) {
      buf.append(this.myElseTasks.elementAt(i).toString());
    }
    buf.append("}\n");
    return buf.toString();
  }

  /**
   * Builds a new LinkedList from the stored parameters and puts anOpt at the head only when it is
   * not null.
   */
  private Queue<String> copyQ(String anOpt)
  {
    LinkedList l = new LinkedList(this.myParameters);
    if (anOpt != null) {
      l.addFirst(anOpt);
    }
    return l;
  }

  public void setTasks(Vector<fMetaTask> aTasks)
  {
    this.myTasks = aTasks;
  }

  public void setElseTasks(Vector<fMetaTask> aTasks)
  {
    this.myElseTasks = aTasks;
  }

  /**
   * Appends to the existing parameter and task collections instead of replacing them, so it should
   * be called on a freshly built instance to avoid mixing old and read entries.
   */
  public void readExternal(fEventInputStream aInput)
    throws IOException
  {
    this.myName = aInput.readString();
    int lC = aInput.readInt();
    for (int i = 0; i < lC; i++) {
      this.myParameters.add(aInput.readString());
    }
    // The same counter is reused for each section, and the sections must be read in the order
    // writeExternal writes them: parameters, tasks, else-tasks.
    lC = aInput.readInt();
    for (int i = 0; i < lC; i++) {
      fMetaTask t = new fMetaTask();
      t.readExternal(aInput);
      this.myTasks.addElement(t);
    }
    lC = aInput.readInt();
    for (int i = 0; i < lC; i++) {
      fMetaTask t = new fMetaTask();
      t.readExternal(aInput);
      this.myElseTasks.addElement(t);
    }
  }

  public void writeExternal(fEventOutputStream aOutput) throws IOException
  {
    aOutput.writeString(this.myName);
    // Each list is preceded by its size so readExternal knows how many items follow.
    Queue p = copyQ(null);
    aOutput.writeInt(p.size());
    while (p.size() != 0) {
      aOutput.writeString((String)p.poll());
    }

    aOutput.writeInt(this.myTasks.size());
    for (int i = 0; i < this.myTasks.size(); i++)
      this.myTasks.elementAt(i).writeExternal(aOutput);
    aOutput.writeInt(this.myElseTasks.size());
    for (int i = 0; i < this.myElseTasks.size(); i++)
      this.myElseTasks.elementAt(i).writeExternal(aOutput);
  }
}
