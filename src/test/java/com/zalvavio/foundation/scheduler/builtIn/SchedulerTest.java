/*
 * Scheduler scripts are compiled by fScheduler against the task and trigger names of
 * fBuiltInInstanceFactory, and the first namespace is taken as the result. The tests check the
 * printed form and its round trip, operator grouping, and the line and column of parse errors.
 * They also link a script with fLinker and run it, checking that Counter and Timer tasks and
 * triggers change shared named counters and that a DayOfWeek trigger becomes an fWeekdayCalendar.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fWeekdayCalendar;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.parser.fBinaryTrigger;
import com.zalvavio.foundation.scheduler.parser.fLinker;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler2Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * Scripts are checked and compiled by fScheduler (through fScheduler2Test), linked by fLinker
 * with the builtIn tasks and triggers, and calendar triggers become calendars.
 */
public class SchedulerTest
{
  /**
   * Shared by every test: it supplies the known task and trigger names to the parser and creates
   * the task and trigger instances.
   */
  private static final fBuiltInInstanceFactory sFactory = new fBuiltInInstanceFactory();

  private static InputStream text(String s)
  {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * evaluate must run before getNameSpace, and element 0 is the first scheduler block in the
   * script.
   */
  private static fMetaNamespace compile(String script) throws ParseException
  {
    fScheduler parser = new fScheduler(text(script), sFactory.getTaskNames(), sFactory.getTriggerNames());
    parser.evaluate();
    return (fMetaNamespace) parser.getNameSpace().elementAt(0);
  }

  /**
   * Writes the script to a temporary file and captures System.out while fScheduler2Test.main runs
   * with that path and the factory class name. The old stream is restored in finally so later
   * output is not lost.
   */
  private static String runMain(String script) throws Exception
  {
    File f = File.createTempFile("sched", ".txt");
    f.deleteOnExit();
    Files.write(f.toPath(), script.getBytes(StandardCharsets.UTF_8));
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      fScheduler2Test.main(new String[] { f.getPath(), fBuiltInInstanceFactory.class.getName() });
    }
    finally
    {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void scheduler2TestPrintsTheSchedulerOrTheError() throws Exception
  {
    String good = runMain("scheduler s1 {\n initialise { Counter.set(c, 5) }\n when Counter.c(>, 6) { Logger.report(\"big counter\") } else { Counter.reset(c) }\n}\n");
    assertTrue(good, good.contains("Compiling the source"));
    assertTrue(good, good.contains("scheduler s1{\ninitialise {\n Counter (set,c,5)\n}\nwhen Counter(c,>,6)\n {\n Logger (report,big counter)\n}\nelse\n{ Counter (reset,c)\n}\n}"));

    String bad = runMain("scheduler s1 {\n when Counter.c(>, 6) {\n   Nothing(x)\n }\n}\n");
    assertTrue(bad, bad.contains("Error at line 3 column 10"));
  }

  @Test
  public void printedSchedulerParsesToTheSame() throws Exception
  {
    fMetaNamespace ns = compile("scheduler s2 { when Counter(a,==,1) AND Timer.t(>,5) OR Audit.sizeKB(<,9) { Audit.archive() } "
        + "on DayOfWeek(30, 10, MoWe) { Counter.inc(a) } }");
    // AND groups tighter than OR: the top node is OR, and its left side is the AND of the first
    // two triggers.
    fMetaTrigger or = (fMetaTrigger) ns.getTrigger().elementAt(0);
    assertEquals(fBinaryTrigger.OR, ((fBinaryTrigger) or).getOperation());
    assertEquals(fBinaryTrigger.AND, ((fBinaryTrigger) ((fBinaryTrigger) or).getLHS()).getOperation());
    // The parameters come back with the name passed in ("x") in front, then the trigger field,
    // operator and value.
    assertEquals(Arrays.asList("x", "sizeKB", "<", "9"), new LinkedList<String>(((fBinaryTrigger) or).getRHS().getParameters("x")));
    assertTrue(((fMetaTrigger) ns.getTrigger().elementAt(1)).isCalendar());
    String printed = compile("scheduler s3 { initialise { Logger.report(\"a b\") } when Counter(a,==,1) { Counter.inc(a) } }").toString();
    // The printed form drops the quotes around "a b", so they are put back before reparsing, and
    // both texts must then agree.
    assertEquals(printed, compile(printed.replace("a b", "\"a b\"")).toString());
  }

  @Test
  public void errorsNameTheTokenAndWhatWasExpected()
  {
    String[] scripts = { "scheduler s { when Unknown(1) { } }", "scheduler s { on Tuesday(1) { } }", "scheduler s { initialise { Counter.inc(c }", "scheduler s {" };
    // Each pair is the end of the first bad token. For example, "Unknown" spans columns 20 to 26,
    // and in the third script the "}" at 42 stands where ")" is expected.
    int[][] lineColumn = { { 1, 26 }, { 1, 24 }, { 1, 42 }, { 1, 14 } };
    for (int i = 0; i < scripts.length; i++)
    {
      // validate takes the script itself and returns the error instead of throwing, which is why
      // the constructor gets a null stream. For the two-scheduler script it returns null.
      ParseException e = new fScheduler(null, sFactory.getTaskNames(), sFactory.getTriggerNames()).validate(text(scripts[i]));
      assertNotNull(scripts[i], e);
      assertEquals(scripts[i], lineColumn[i][0], e.currentToken.next.endLine);
      assertEquals(scripts[i], lineColumn[i][1], e.currentToken.next.endColumn);
      assertTrue(scripts[i], e.expectedTokenSequences.length > 0);
    }
    assertNull(new fScheduler(null, sFactory.getTaskNames(), sFactory.getTriggerNames()).validate(text("scheduler a { } scheduler b { }")));
  }

  @Test(timeout = 15000)
  public void linkedTimerTriggerRunsItsTask() throws Exception
  {
    fMetaNamespace ns = compile("scheduler tick { initialise { Counter.set(hits, 10) } when Timer.t(>=, 1) { Counter.inc(hits) } }");
    fLinker linker = fLinker.link(ns, sFactory, null);
    // The counter is named by counter and scheduler, "hits" in "tick". It starts at 10 from
    // initialise, so one timer firing makes it 11.
    fCounter hits = fCounter.getCounter("hits.tick");
    linker.start();
    try
    {
      long end = System.currentTimeMillis() + 10000;
      while (hits.myActualCounter.myValue < 11 && System.currentTimeMillis() < end) Thread.sleep(50);
      assertEquals(11, hits.myActualCounter.myValue);

      // A set that runs again sets its value again: (scheduler, action, counter, value) as linked.
      fCounterTask setTwice = (fCounterTask) sFactory.getTask("Counter").initialise(new LinkedList<String>(Arrays.asList("twice", "set", "hits", "10")));
      setTwice.execute();
      setTwice.myCounter.increment();
      setTwice.execute();
      // The second execute restores 10 after the increment to 11.
      assertEquals(10, setTwice.myCounter.myActualCounter.myValue);
      setTwice.close();
    }
    finally
    {
      // Stopped in finally so the linked scheduler does not keep running after a failed assertion.
      linker.stop();
    }
  }

  @Test
  public void calendarTriggerBecomesACalendar() throws Exception
  {
    // The parameters give minute 30 first and hour 10 second, as the getters confirm, then the
    // days as "MoWe".
    fWeekdayCalendar cal = (fWeekdayCalendar) fCalendar.createCalendar(new fMetaTrigger("DayOfWeek", new LinkedList<String>(Arrays.asList("30", "10", "MoWe"))));
    assertEquals(10, cal.getHour());
    assertEquals(30, cal.getMinute());
    assertTrue(cal.willRunOn(fWeekdayCalendar.Monday) && cal.willRunOn(fWeekdayCalendar.Wednesday));
    assertTrue(!cal.willRunOn(fWeekdayCalendar.Sunday));
    // A trigger name that is not a calendar kind gives null.
    assertNull(fCalendar.createCalendar(new fMetaTrigger("Hourly", new LinkedList<String>())));
  }

  @Test(timeout = 15000)
  public void timerAdvancesOncePerTickWhateverItsTriggers() throws Exception
  {
    fTrigger first = sFactory.getTrigger("Timer").initialise(new LinkedList<String>(Arrays.asList("pair", "t", ">=", "1")));
    fTrigger second = sFactory.getTrigger("Timer").initialise(new LinkedList<String>(Arrays.asList("pair", "t", ">=", "1")));
    // Both Timer triggers name timer t in scheduler pair, so they share this one fDuration.
    fDuration timer = new fDuration("t.pair-Timer");
    try
    {
      timer.stop();
      timer.reset();
      assertEquals(0, timer.myCounter.myActualCounter.myValue);
      timer.start();
      while (timer.myCounter.myActualCounter.myValue == 0) Thread.sleep(10);
      // After a reset, the first tick gives 1, not 2, even with two triggers attached.
      assertEquals(1, timer.myCounter.myActualCounter.myValue);
    }
    finally
    {
      timer.close();
      first.close();
      second.close();
    }
  }
}
