package com.zalvavio.foundation.scheduler.parser.grammer;

import com.zalvavio.foundation.scheduler.parser.fBinaryTrigger;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Parser of scheduler scripts, in the form fMetaNamespace, fMetaTrigger and fMetaTask print:
 * <pre>
 * scheduler NAME {
 *   initialise { Task(p,...) ... }
 *   when Trigger(p,...) [AND|OR Trigger(p,...)]... { Task(p,...) ... } [else { Task(p,...) ... }]
 *   on DayOfWeek|DayOfMonth|DayOfYear(p,...) { Task(p,...) ... } [else { ... }]
 * }
 * </pre>
 * Task and trigger names must be among the names given (from the fInstanceFactory). A dotted name
 * whose first part is a known name, such as Counter.inc(c), gives the task or trigger of that first
 * part with the rest as its first parameter: Counter(inc,c). A parameter is a word or a "quoted
 * text" (the quotes are dropped). Keywords ignore case; AND and OR join triggers from left to
 * right.
 */
public class fScheduler
{
  /**
   * LBRACE to COMMA must stay in the order of "{}()," because tokenise computes LBRACE plus the
   * index: ")" at index 3 gives 8+3=11, RPAREN. Keywords must stay within SCHEDULER to OR, the
   * range kindOfWord and param scan.
   */
  public static final int EOF = 0, SCHEDULER = 1, INITIALISE = 2, WHEN = 3, ON = 4, ELSE = 5, AND = 6, OR = 7,
      LBRACE = 8, RBRACE = 9, LPAREN = 10, RPAREN = 11, COMMA = 12, NAME = 13, VALUE = 14, STRING = 15;

  /** Token kinds as written in messages, indexed by kind */
  public static final String[] tokenImage = { "<EOF>", "\"scheduler\"", "\"initialise\"", "\"when\"", "\"on\"", "\"else\"",
      "\"AND\"", "\"OR\"", "\"{\"", "\"}\"", "\"(\"", "\")\"", "\",\"", "<NAME>", "<VALUE>", "<STRING>" };

  /**
   * Matched ignoring case, unlike task and trigger names.
   */
  private static final String[] sCalendarNames = { "DayOfWeek", "DayOfYear", "DayOfMonth" };

  private final InputStream myInput;
  /**
   * Checked with Vector.contains, so task and trigger names must match exactly, case included.
   */
  private final Vector myTaskNames;
  private final Vector myTriggerNames;
  /**
   * Namespaces accumulate over repeated evaluate calls and are never cleared.
   */
  private final Vector<fMetaNamespace> myNameSpaces = new Vector<fMetaNamespace>();
  /** The last token read */
  private Token token;

  /**
   * @param input the script that evaluate() parses
   * @param taskNames the task names scripts may use
   * @param triggerNames the trigger names scripts may use
   */
  public fScheduler(InputStream input, Vector taskNames, Vector triggerNames)
  {
    myInput = input;
    myTaskNames = taskNames;
    myTriggerNames = triggerNames;
  }

  /**
   * Checks a script without keeping what it defines.
   * @return the first error, or null if the script is correct
   */
  public ParseException validate(InputStream input)
  {
    // Uses the same token field as evaluate, so it must not run at the same time as evaluate on
    // this parser.
    try
    {
      parse(input, false);
      return null;
    }
    catch (ParseException e)
    {
      return e;
    }
  }

  /**
   * Parses the script given to the constructor. Each scheduler read correctly is added to
   * getNameSpace(), also those before an error.
   */
  public void evaluate() throws ParseException
  {
    parse(myInput, true);
  }

  /**
   * @return the fMetaNamespace of each scheduler evaluated
   */
  public Vector getNameSpace()
  {
    return myNameSpaces;
  }

  private void parse(InputStream input, boolean keep) throws ParseException
  {
    // A dummy token sits before the first real one, so token.next is always the lookahead and
    // token the last token consumed.
    token = new Token();
    token.next = tokenise(input);
    // A script with only white space is valid and defines no scheduler.
    while (token.next.kind == SCHEDULER)
    {
      fMetaNamespace ns = scheduler();
      if (keep) myNameSpaces.addElement(ns);
    }
    consume(EOF, SCHEDULER);
  }

  private fMetaNamespace scheduler() throws ParseException
  {
    consume(SCHEDULER);
    fMetaNamespace ns = new fMetaNamespace(consume(NAME).image);
    consume(LBRACE);
    // The initialise block is optional and may only come before the first trigger.
    if (token.next.kind == INITIALISE)
    {
      consume(INITIALISE);
      for (fMetaTask task : block())
      {
        ns.addInitTask(task);
      }
    }
    while (token.next.kind == WHEN || token.next.kind == ON)
    {
      ns.addTrigger(trigger());
    }
    consume(RBRACE, WHEN, ON);
    return ns;
  }

  private fMetaTrigger trigger() throws ParseException
  {
    fMetaTrigger trigger;
    // consume returns the token it read, so its kind tells when from on.
    if (consume(WHEN, ON).kind == WHEN)
    {
      trigger = call(myTriggerNames, "trigger");
      while (token.next.kind == AND || token.next.kind == OR)
      {
        // There is no precedence: A AND B OR C gives (A AND B) OR C.
        int op = (consume(AND, OR).kind == AND) ? fBinaryTrigger.AND : fBinaryTrigger.OR;
        trigger = new fBinaryTrigger(trigger, call(myTriggerNames, "trigger"), op);
      }
    }
    else
    {
      // Calendar triggers take no AND or OR; such a word after one is reported where a block is
      // expected.
      trigger = call(null, "calendar trigger");
    }
    trigger.setTasks(block());
    if (token.next.kind == ELSE)
    {
      consume(ELSE);
      trigger.setElseTasks(block());
    }
    return trigger;
  }

  private Vector<fMetaTask> block() throws ParseException
  {
    Vector<fMetaTask> tasks = new Vector<fMetaTask>();
    consume(LBRACE);
    while (token.next.kind == NAME)
    {
      fMetaTrigger call = call(myTaskNames, "task");
      // A null owner adds nothing, so the task gets exactly the call's parameters.
      tasks.addElement(new fMetaTask(call.getName(), call.getParameters(null)));
    }
    consume(RBRACE, NAME);
    return tasks;
  }

  /**
   * Reads Name(p,...) as a trigger with those parameters. names null means a calendar name.
   */
  private fMetaTrigger call(Vector names, String what) throws ParseException
  {
    // Read before the kind check; if the lookahead is not a NAME, consume(NAME) below reports it.
    String name = token.next.image;
    LinkedList<String> params = new LinkedList<String>();
    if (token.next.kind == NAME)
    {
      int dot = name.indexOf('.');
      // Splits at the first dot only, and never at a leading one: Counter.inc.x gives Counter with
      // first parameter "inc.x". If the prefix is unknown, the whole dotted name must be known.
      if (dot > 0 && isKnown(names, name.substring(0, dot)))
      {
        params.add(name.substring(dot + 1));
        name = name.substring(0, dot);
      }
      else if (!isKnown(names, name))
      {
        throw error("Unknown " + what + " " + name, NAME);
      }
    }
    consume(NAME);
    consume(LPAREN);
    // Empty parentheses give no parameters.
    if (token.next.kind != RPAREN)
    {
      params.add(param());
      while (token.next.kind == COMMA)
      {
        consume(COMMA);
        params.add(param());
      }
    }
    consume(RPAREN, COMMA);
    return new fMetaTrigger(name, params);
  }

  private boolean isKnown(Vector names, String name)
  {
    // A null list stands for the calendar names.
    if (names != null) return names.contains(name);
    for (String calendar : sCalendarNames)
    {
      if (calendar.equalsIgnoreCase(name)) return true;
    }
    return false;
  }

  private String param() throws ParseException
  {
    int kind = token.next.kind;
    // Keywords, names, values and strings are accepted, so "when" can be a parameter; EOF and
    // punctuation (kinds 0 and 8 to 12) are rejected.
    if (kind < SCHEDULER || (kind > OR && kind < NAME)) throw error(null, NAME, VALUE, STRING);
    token = token.next;
    // A STRING image always starts and ends with a quote, so "a b" in quotes gives a b.
    return (kind == STRING) ? token.image.substring(1, token.image.length() - 1) : token.image;
  }

  /**
   * Reads the next token, which must be of the first kind given; the others are only named as
   * expected in the error.
   */
  private Token consume(int kind, int... alsoExpected) throws ParseException
  {
    int found = token.next.kind;
    // A token of any listed kind is accepted. Where a loop before the call has already taken the
    // extra kinds, only the first can match.
    boolean ok = (found == kind);
    for (int other : alsoExpected)
    {
      ok |= (found == other);
    }
    if (!ok)
    {
      int[] expected = new int[alsoExpected.length + 1];
      expected[0] = kind;
      System.arraycopy(alsoExpected, 0, expected, 1, alsoExpected.length);
      throw error(null, expected);
    }
    token = token.next;
    return token;
  }

  private ParseException error(String message, int... expected)
  {
    // The error points at the lookahead token; the ParseException keeps the last good token.
    Token at = token.next;
    int[][] sequences = new int[expected.length][];
    for (int i = 0; i < expected.length; i++)
    {
      sequences[i] = new int[] { expected[i] };
    }
    if (message == null)
    {
      // EOF has an empty image, so its tokenImage text "<EOF>" is shown instead.
      message = "Encountered " + (at.kind == EOF ? tokenImage[EOF] : "\"" + at.image + "\"");
    }
    return new ParseException(message + " at line " + at.beginLine + ", column " + at.beginColumn, token, sequences, tokenImage);
  }

  /**
   * Splits the whole input into a chain of tokens ending with EOF.
   */
  private Token tokenise(InputStream input) throws ParseException
  {
    String text;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Reads the whole stream into memory; transferTo leaves the stream open.
      input.transferTo(bytes);
      // Decoded as UTF-8 whatever the platform default is.
      text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new ParseException(e.toString(), null, new int[0][], tokenImage);
    }
    Token first = null, last = null;
    // column counts the characters already passed on the line, so a token starts at column+1.
    int line = 1, column = 0, i = 0;
    while (true)
    {
      // skip white space
      while (i < text.length() && Character.isWhitespace(text.charAt(i)))
      {
        // Only '\n' ends a line; '\r' counts as one column.
        if (text.charAt(i++) == '\n') { line++; column = 0; } else column++;
      }
      Token t = new Token();
      t.beginLine = t.endLine = line;
      t.beginColumn = column + 1;
      int start = i;
      if (i >= text.length())
      {
        t.kind = EOF;
        t.image = "";
      }
      else
      {
        char c = text.charAt(i);
        // The index into "{}()," plus LBRACE gives the kind: "(" gives 8+2=10, LPAREN.
        int single = "{}(),".indexOf(c);
        if (single >= 0)
        {
          t.kind = LBRACE + single;
          i++;
        }
        else if (c == '"')
        {
          // There are no escapes; a string ends at the next quote and may run over lines.
          int close = text.indexOf('"', i + 1);
          // The last token read is passed on, which is null when the string is the first token.
          if (close < 0) throw new ParseException("Unterminated string at line " + line + ", column " + (column + 1), last, new int[][] { { STRING } }, tokenImage);
          t.kind = STRING;
          i = close + 1;
        }
        else
        {
          while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "{}(),\"".indexOf(text.charAt(i)) < 0) i++;
          // A word ends at white space, punctuation or a quote.
          t.kind = kindOfWord(text.substring(start, i));
        }
        t.image = text.substring(start, i);
        // a string may run over lines
        for (int j = start; j < i; j++)
        {
          if (text.charAt(j) == '\n') { line++; column = 0; } else column++;
        }
        t.endLine = line;
        t.endColumn = column;
      }
      if (first == null) first = t; else last.next = t;
      last = t;
      if (t.kind == EOF)
      {
        // EOF is always the last token in the chain.
        t.endColumn = t.beginColumn;
        return first;
      }
    }
  }

  private static int kindOfWord(String word)
  {
    // Only whole words match, ignoring case: "When" is WHEN, while "whenever" is not a keyword.
    for (int kind = SCHEDULER; kind <= OR; kind++)
    {
      if (tokenImage[kind].equalsIgnoreCase("\"" + word + "\"")) return kind;
    }
    // A NAME starts with a letter or underscore and may then hold letters, digits, underscores and
    // dots; anything else, such as "12" or "a-b", is a VALUE.
    return word.matches("[A-Za-z_][A-Za-z0-9_.]*") ? NAME : VALUE;
  }
}
