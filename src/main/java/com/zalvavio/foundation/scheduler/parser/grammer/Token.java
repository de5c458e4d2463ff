package com.zalvavio.foundation.scheduler.parser.grammer;

/**
 * A token of a scheduler script, with where it starts and ends (lines and columns from 1). The
 * tokens of one parse are chained through next.
 */
public class Token
{
  /** The kind, an index into fScheduler.tokenImage */
  public int kind;
  /**
   * Columns count characters from 1. endColumn is the last character of the token, and for EOF it
   * equals beginColumn.
   */
  public int beginLine, beginColumn, endLine, endColumn;
  /** The text as written */
  public String image;
  /** The token after this one, once it has been read */
  public Token next;

  /**
   * Returns the raw text, quotes included for a string.
   */
  public String toString()
  {
    return image;
  }
}
