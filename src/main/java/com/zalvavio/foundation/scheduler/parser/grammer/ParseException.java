package com.zalvavio.foundation.scheduler.parser.grammer;

/**
 * Thrown when a scheduler script does not parse. currentToken is the last token read correctly,
 * so currentToken.next is where the error is; expectedTokenSequences lists the token kinds that
 * could have come there, as indexes into tokenImage.
 */
public class ParseException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Null when the input could not be read, or when an unterminated string is the first token.
   */
  public Token currentToken;
  /**
   * Empty when the input could not be read.
   */
  public int[][] expectedTokenSequences;
  public String[] tokenImage;

  public ParseException(String message, Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
  {
    super(message);
    this.currentToken = currentToken;
    this.expectedTokenSequences = expectedTokenSequences;
    this.tokenImage = tokenImage;
  }
}
