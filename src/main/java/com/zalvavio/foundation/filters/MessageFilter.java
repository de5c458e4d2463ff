/*
 * Turns a filter expression into a tree of rule objects rooted at an fFilter. Tokens from
 * MessageFilterTokenManager drive recursive-descent methods: evaluateFilter and doSubFilter pick
 * the construct, argument and the *Param methods push operands onto myArgs, and the create*Rule
 * methods pop those operands and hand the finished rule to addRule. addRule appends each rule to
 * myCurrentFilter, joined by the operator held in myCurrentOp. Parenthesised and negated groups
 * save the outer filter and operator on filterStack and binaryOpStack, then add the inner filter
 * back as a single rule when the group closes. createFilter runs evaluateFilter until the
 * end-of-input token, which arrives as an exception, and turns any parse state left over into a
 * ParseException.
 */
package com.zalvavio.foundation.filters;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * The filter object is created from the filter string passed to the MessageFilter.
 * This object has a main filter to which rules are added.
 */
@SuppressWarnings("unchecked")
public class MessageFilter implements MessageFilterConstants {
	/**
	 * Operand stack shared by every parse method: keys and quoted strings as String, numbers as
	 * Long or Double, Boolean literals, operation objects and fBooleanRule. Rule builders pop
	 * their operands in reverse push order, and some methods swap the whole stack out for a while.
	 */
	private Stack myArgs = new Stack();
	/**
	 * One entry per open parenthesis or negation level, pushed by openParanthesis/openNot and
	 * popped by the matching close method, holding the filter and operator to restore.
	 */
	private Stack filterStack = new Stack();
	private Stack binaryOpStack = new Stack();
	/**
	 * Operator codes kept in myCurrentOp; addRule treats AND_OP specially and every other value as
	 * OR.
	 */
	private static int AND_OP = 0;
	private static int OR_OP = 1;

	/**
	 * Join operator for the next rule only, because addRule resets it to AND after each rule.
	 */
	private Long myCurrentOp = new Long( AND_OP );

	/**
	 * Filter that receives rules at the current nesting level; once every level is closed this is
	 * what createFilter returns.
	 */
	private fFilter myCurrentFilter = new fFilter( "Base Filter" );

	/**
	 * Number of open nesting levels; createFilter reports an unclosed parenthesis when it is
	 * non-zero at a failure.
	 */
	private int myLevelCount = 0;
	/**
	 * True after an AND/OR has been read and before the next rule is added; a true value at end of
	 * input is an error.
	 */
	private boolean expectingArgument = false;

	/**
	 * Both belong to createFilter's check for two expressions with no operator between them; see
	 * the counting at the start of evaluateFilter.
	 */
	boolean firstExprEval=true;
	int numMissingOps=0;
	/**
	 * Set once the end-of-input token is consumed; from then on evaluateFilter returns -1 without
	 * reading.
	 */
	private boolean reachedEOF=false;

	/**
	 * Holds only text given to createFilter(String); it stays null for the other ways of building
	 * an instance.
	 */
	private String filterStr=null;
	public MessageFilterTokenManager token_source;
	JavaCharStream jj_input_stream;
	/** Current token. */
	public Token token;
	/** Next token. */
	public Token jj_nt;
	/**
	 * Lookahead cursor (jj_scanpos), farthest token scanned (jj_lastpos) and tokens still allowed
	 * (jj_la), all set by the jj_2_* methods and used by jj_scan_token.
	 */
	private Token jj_scanpos, jj_lastpos;
	private int jj_la;

	/**
	 *  Constructor method for when a string is passed in.
	 *
	 * @param filterRules String containing the message filter.
	 *
	 * @exception ParseException Thrown when problems occur while parsing.
	 */
	public MessageFilter ( String filterRules )
		throws ParseException {
		// The Reader constructor reads the first token at once, so tokenizer errors surface here
		// as ParseException.
		this( new StringReader( filterRules ) );
	}

	/**
	 * Returns a  filter rule structure which can be used to create an event filter
	 *
	 * @return a structure which can be used to create an event filter.
	 *
	 * @exception ParseException Thrown when problems occur while parsing.
	 */
    public synchronized fFilter createFilter()
        throws ParseException
    {

        try {

        	// The counters are reset here, so a second call on the same text starts counting
        	// afresh.
        	firstExprEval=true;
        	numMissingOps=0;

        	// In a normal parse the loop ends by the end-of-input exception and not by its
        	// condition; the -1 result only stops a call made after the end was already reached.
        	while(evaluateFilter(true)!=-1 && !reachedEOF) {
        		firstExprEval=false;
        	}
        } catch (ParseException e) {
        	throw e;
        } catch (Exception ee) {
    		// Every non-ParseException lands here, including the end-of-input signal. Open levels,
    		// a trailing operator and a missing operator are checked in that order; when none
    		// applies and the end was reached, control falls through and the filter is returned.
    		// Other failures, such as a ClassCastException from a rule builder, become
    		// ParseException with the original stack trace.
    		if (myLevelCount!=0) throw new ParseException("Parenthesis not closed");
    		if (expectingArgument) throw new ParseException("Expecting argument");
    		if (numMissingOps>0) throw new ParseException("Missing operator");
    		if (!reachedEOF) {
    			ParseException pe = new ParseException(ee.getMessage());
        		pe.setStackTrace(ee.getStackTrace());
        		throw pe;
    		}
        } catch (TokenMgrError tme) {
        	// A separate catch is needed because TokenMgrError cannot be an Exception subclass, or
        	// this clause after catch(Exception) would not compile.
        	throw new ParseException(tme.getMessage());
        }

        return myCurrentFilter;
    }

    /**
     * Parses the given filter string and returns the resulting filter rule structure.
     */
    public synchronized fFilter createFilter(String filterStr) throws ParseException {
        this.filterStr = filterStr;
        // Restarts the tokenizer and the current filter on the new text. The rule stacks from any
        // earlier parse are not reset.
        reachedEOF = false;
        // A fresh root filter and AND operator keep the new text's rules out of the previous
        // result.
        myCurrentFilter = new fFilter( "Base Filter" );
        myCurrentOp = new Long( AND_OP );
        // ReInit rebuilds the token chain from the string and reads its first token before
        // createFilter starts.
        ReInit(new StringReader(this.filterStr));
        return createFilter();
    }

	public MessageFilter ( InputStream stream ) throws ParseException { this(stream, null); }
	/**
	 * A null encoding is passed straight to JavaCharStream; an unsupported encoding becomes a
	 * ParseException.
	 */
	public MessageFilter ( InputStream stream, String encoding ) throws ParseException {
	  try {
	    try {
	      jj_input_stream = new JavaCharStream(stream, encoding, 1, 1); }
	    catch(UnsupportedEncodingException e) { throw new ParseException(e.getMessage()); }
	    token_source = new MessageFilterTokenManager(jj_input_stream);
	    token = new Token();
	    // token is an empty head whose next link and jj_nt both point at the first real token;
	    // every consume step advances from here.
	    token.next = jj_nt = token_source.getNextToken();
	  } catch(TokenMgrError tme) {
	    throw new ParseException(tme.getMessage());
	  }
	}

	  public void ReInit(InputStream stream) { ReInit(stream, null); }
	  /**
	   * Reuses jj_input_stream, so it needs an instance that was built from a stream or Reader.
	   * Since ReInit declares no ParseException, an encoding failure is wrapped in a
	   * RuntimeException instead.
	   */
	  public void ReInit(InputStream stream, String encoding) {
	    try { jj_input_stream.ReInit(stream, encoding, 1, 1); }
	    catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
	    token_source.ReInit(jj_input_stream);
	    token = new Token();
	    token.next = jj_nt = token_source.getNextToken();
	  }

	  public final void enable_tracing() {
	  }
	  public final void disable_tracing() {
	  }
	  public MessageFilter(Reader stream) throws ParseException {
	    try {
	      jj_input_stream = new JavaCharStream(stream, 1, 1);
	      token_source = new MessageFilterTokenManager(jj_input_stream);
	      token = new Token();
	      token.next = jj_nt = token_source.getNextToken();
	    }
	    catch(TokenMgrError tme) {
	      throw new ParseException(tme.getMessage());
	    }
	  }
	  public void ReInit(Reader stream) {
	    jj_input_stream.ReInit(stream, 1, 1);
	    token_source.ReInit(jj_input_stream);
	    token = new Token();
	    token.next = jj_nt = token_source.getNextToken();
	  }
	  /**
	   * Parsing works only through the given token manager here; jj_input_stream stays unset.
	   */
	  public MessageFilter(MessageFilterTokenManager tm) throws ParseException {
      try {
      	token_source = tm;
      	token = new Token();
      	token.next = jj_nt = token_source.getNextToken();
      } catch(TokenMgrError tme) { throw new ParseException(tme.getMessage()); }
    }
	  public void ReInit(MessageFilterTokenManager tm) {
	    token_source = tm;
	    token = new Token();
	    token.next = jj_nt = token_source.getNextToken();
	  }
	  /**
	   * Makes jj_nt the current token and links a new lookahead, reusing tokens that lookahead
	   * scanning has already attached. On a kind mismatch both pointers are restored, so the error
	   * names the unexpected token. The default branches call it with -1 to raise that positioned
	   * error.
	   */
	  private Token jj_consume_token(int kind) throws ParseException {
	    Token oldToken = token;
	    // A non-null next means lookahead already fetched the token after jj_nt, and reading again
	    // would skip it.
	    if ((token = jj_nt).next != null) jj_nt = jj_nt.next;
	    else jj_nt = jj_nt.next = token_source.getNextToken();
	    if (token.kind == kind) {
	      return token;
	    }
	    jj_nt = token;
	    token = oldToken;
	    throw generateParseException();
	  }

	  @SuppressWarnings("serial")
	private static final class LookaheadSuccess extends java.lang.Error { }
	  /**
	   * One shared instance is thrown to end a lookahead scan early once enough tokens have
	   * matched, and the jj_2_* methods catch it as success.
	   */
	  final private LookaheadSuccess jj_ls = new LookaheadSuccess();
	  /**
	   * Returns true on a mismatch and false on a match. Each step onto a token not scanned before
	   * uses one unit of jj_la; matching the farthest token with none left throws jj_ls. Tokens it
	   * fetches are linked into the chain, so jj_consume_token does not read them twice.
	   */
	  private boolean jj_scan_token(int kind) {
	    if (jj_scanpos == jj_lastpos) {
	      jj_la--;
	      if (jj_scanpos.next == null) {
	        jj_lastpos = jj_scanpos = jj_scanpos.next = token_source.getNextToken();
	      } else {
	        jj_lastpos = jj_scanpos = jj_scanpos.next;
	      }
	    } else {
	      jj_scanpos = jj_scanpos.next;
	    }
	    if (jj_scanpos.kind != kind) return true;
	    if (jj_la == 0 && jj_scanpos == jj_lastpos) throw jj_ls;
	    return false;
	  }


	/** Get the next Token. */
	  final public Token getNextToken() {
	    if ((token = jj_nt).next != null) jj_nt = jj_nt.next;
	    else jj_nt = jj_nt.next = token_source.getNextToken();
	    return token;
	  }

	/** Get the specific Token. */
	  final public Token getToken(int index) {
	    // Index 0 gives the current token and 1 the lookahead; reading on demand keeps the chain
	    // shared with jj_consume_token.
	    Token t = token;
	    for (int i = 0; i < index; i++) {
	      if (t.next != null) t = t.next;
	      else t = t.next = token_source.getNextToken();
	    }
	    return t;
	  }

	public ParseException generateParseException() {
	    // The failing token is the one after the current token, because jj_consume_token restores
	    // token on a mismatch.
	    Token errortok = token.next;
	    int line = errortok.beginLine, column = errortok.beginColumn;
	    // Kind 0 is shown through the tokenImage entry instead of the token's own image.
	    String mess = (errortok.kind == 0) ? tokenImage[0] : errortok.image;
	    return new ParseException("Parse error at line " + line + ", column " + column + ".  Encountered: " + mess);
	  }

	  /**
	   * Scans at most xla tokens from the current token without consuming. The scan methods return
	   * true on failure, hence the negation, and hitting the limit counts as a match. Example with
	   * xla 2 and a kind-33 token followed by kind 47: 33 matches, the kind-8 test fails on the
	   * second token and rewinds, then 47 matches the farthest token with jj_la at 0, so jj_ls is
	   * thrown and this returns true.
	   */
	  private boolean jj_2_1(int xla) {
	    jj_la = xla; jj_lastpos = jj_scanpos = token;
	    try { return !jj_3_1(); }
	    catch(LookaheadSuccess ls) { return true; }
	  }

	  /**
	   * Same scheme, used by arithmeticExpression to test for a kind-8 token followed by a
	   * constant.
	   */
	  private boolean jj_2_2(int xla) {
	    jj_la = xla; jj_lastpos = jj_scanpos = token;
	    try { return !jj_3_2(); }
	    catch(LookaheadSuccess ls) { return true; }
	  }

	  /**
	   * Same scheme, used by isOp to test for kind 20 followed by kind 14.
	   */
	  private boolean jj_2_3(int xla) {
	    jj_la = xla; jj_lastpos = jj_scanpos = token;
	    try { return !jj_3_3(); }
	    catch(LookaheadSuccess ls) { return true; }
	  }

	  /**
	   * Each jj_3R_* method follows the scan convention: true means the tokens at jj_scanpos do
	   * not match; false means they do.
	   */
	  private boolean jj_3R_49() {
	    if (jj_scan_token(29)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_23() {
	    if (jj_scan_token(17)) return true;
	    return false;
	  }

	  private boolean jj_3R_43() {
	    if (jj_3R_53()) return true;
	    return false;
	  }

	  private boolean jj_3R_48() {
	    if (jj_scan_token(28)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_36() {
	    if (jj_scan_token(33)) return true;
	    return false;
	  }

	  private boolean jj_3R_53() {
	    if (jj_scan_token(8)) return true;
	    return false;
	  }

	  private boolean jj_3R_47() {
	    if (jj_scan_token(27)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_22() {
	    if (jj_scan_token(21)) return true;
	    return false;
	  }

	  private boolean jj_3R_46() {
	    if (jj_scan_token(26)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_21() {
	    if (jj_scan_token(18)) return true;
	    return false;
	  }

	  private boolean jj_3R_45() {
	    if (jj_scan_token(25)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_20() {
	    if (jj_scan_token(52)) return true;
	    return false;
	  }

	  private boolean jj_3R_41() {
	    if (jj_scan_token(23)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_37() {
	    if (jj_scan_token(45)) return true;
	    return false;
	  }

	  private boolean jj_3R_12() {
	    if (jj_scan_token(8)) return true;
	    if (jj_3R_13()) return true;
	    return false;
	  }

	  private boolean jj_3R_44() {
	    if (jj_scan_token(24)) return true;
	    return false;
	  }

	  /**
	   * Alternatives are tried in turn, rewinding jj_scanpos to xsp before each so a failed try
	   * leaves no trace; these mirror the cases of eventDataFunctionParam.
	   */
	  private boolean jj_3R_42() {
	    Token xsp;
	    xsp = jj_scanpos;
	    if (jj_3R_44()) {
	    jj_scanpos = xsp;
	    if (jj_3R_45()) {
	    jj_scanpos = xsp;
	    if (jj_3R_46()) {
	    jj_scanpos = xsp;
	    if (jj_3R_47()) {
	    jj_scanpos = xsp;
	    if (jj_3R_48()) {
	    jj_scanpos = xsp;
	    if (jj_3R_49()) {
	    jj_scanpos = xsp;
	    if (jj_3R_50()) {
	    jj_scanpos = xsp;
	    if (jj_3R_51()) {
	    jj_scanpos = xsp;
	    if (jj_3R_52()) return true;
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    return false;
	  }

	  private boolean jj_3R_19() {
	    if (jj_scan_token(51)) return true;
	    return false;
	  }

	  /**
	   * Operand (jj_3R_10) followed by a token that can start a comparison (jj_3R_11);
	   * evaluateFilter uses it to tell a comparison from a standalone operand.
	   */
	  private boolean jj_3_1() {
	    if (jj_3R_10()) return true;
	    if (jj_3R_11()) return true;
	    return false;
	  }

	  private boolean jj_3_2() {
	    if (jj_3R_12()) return true;
	    return false;
	  }

	  private boolean jj_3R_18() {
	    if (jj_scan_token(50)) return true;
	    return false;
	  }

	  /**
	   * Matches what one arithmeticExpression call reads: kind 8 followed by a constant, or kind 8
	   * on its own.
	   */
	  private boolean jj_3R_34() {
	    Token xsp;
	    xsp = jj_scanpos;
	    if (jj_3_2()) {
	    jj_scanpos = xsp;
	    if (jj_3R_43()) return true;
	    }
	    return false;
	  }

	  private boolean jj_3R_33() {
	    if (jj_3R_42()) return true;
	    return false;
	  }

	  private boolean jj_3R_32() {
	    if (jj_3R_41()) return true;
	    return false;
	  }

	  private boolean jj_3R_31() {
	    if (jj_3R_40()) return true;
	    return false;
	  }

	  private boolean jj_3R_30() {
	    if (jj_3R_39()) return true;
	    return false;
	  }

	  private boolean jj_3R_35() {
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  private boolean jj_3R_29() {
	    if (jj_3R_38()) return true;
	    return false;
	  }

	  private boolean jj_3R_28() {
	    if (jj_3R_37()) return true;
	    return false;
	  }

	  private boolean jj_3R_17() {
	    if (jj_scan_token(49)) return true;
	    return false;
	  }

	  /**
	   * Alternatives mirror the cases of constantExpression, so a match here means argument can
	   * parse the token.
	   */
	  private boolean jj_3R_13() {
	    Token xsp;
	    xsp = jj_scanpos;
	    if (jj_3R_27()) {
	    jj_scanpos = xsp;
	    if (jj_3R_28()) {
	    jj_scanpos = xsp;
	    if (jj_3R_29()) {
	    jj_scanpos = xsp;
	    if (jj_3R_30()) {
	    jj_scanpos = xsp;
	    if (jj_3R_31()) {
	    jj_scanpos = xsp;
	    if (jj_3R_32()) {
	    jj_scanpos = xsp;
	    if (jj_3R_33()) return true;
	    }
	    }
	    }
	    }
	    }
	    }
	    return false;
	  }

	  private boolean jj_3R_27() {
	    if (jj_3R_36()) return true;
	    return false;
	  }

	  private boolean jj_3R_16() {
	    if (jj_scan_token(48)) return true;
	    return false;
	  }

	  private boolean jj_3R_39() {
	    if (jj_scan_token(38)) return true;
	    return false;
	  }

	  private boolean jj_3R_15() {
	    if (jj_scan_token(47)) return true;
	    return false;
	  }

	  /**
	   * Alternatives are the token kinds that doSubFilter handles, apart from kind 7.
	   */
	  private boolean jj_3R_11() {
	    Token xsp;
	    xsp = jj_scanpos;
	    if (jj_3R_15()) {
	    jj_scanpos = xsp;
	    if (jj_3R_16()) {
	    jj_scanpos = xsp;
	    if (jj_3R_17()) {
	    jj_scanpos = xsp;
	    if (jj_3R_18()) {
	    jj_scanpos = xsp;
	    if (jj_3R_19()) {
	    jj_scanpos = xsp;
	    if (jj_3R_20()) {
	    jj_scanpos = xsp;
	    if (jj_3R_21()) {
	    jj_scanpos = xsp;
	    if (jj_3R_22()) {
	    jj_scanpos = xsp;
	    if (jj_3R_23()) {
	    jj_scanpos = xsp;
	    if (jj_3R_24()) {
	    jj_scanpos = xsp;
	    if (jj_3R_25()) {
	    jj_scanpos = xsp;
	    if (jj_3R_26()) return true;
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    }
	    return false;
	  }

	  private boolean jj_3R_14() {
	    if (jj_3R_34()) return true;
	    return false;
	  }

	  private boolean jj_3R_40() {
	    if (jj_scan_token(22)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  /**
	   * Kind 20 then kind 14: the negated form that isOp checks for.
	   */
	  private boolean jj_3_3() {
	    if (jj_scan_token(20)) return true;
	    if (jj_scan_token(14)) return true;
	    return false;
	  }

	  private boolean jj_3R_38() {
	    if (jj_scan_token(37)) return true;
	    return false;
	  }

	  private boolean jj_3R_52() {
	    if (jj_scan_token(32)) return true;
	    return false;
	  }

	  private boolean jj_3R_26() {
	    if (jj_scan_token(20)) return true;
	    return false;
	  }

	  private boolean jj_3R_25() {
	    if (jj_3R_35()) return true;
	    return false;
	  }

	  private boolean jj_3R_51() {
	    if (jj_scan_token(31)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  /**
	   * Mirrors argument: one constant, then any number of arithmetic tails, stopping at the first
	   * tail that does not match.
	   */
	  private boolean jj_3R_10() {
	    Token xsp;
	    if (jj_3R_13()) return true;
	    while (true) {
	      xsp = jj_scanpos;
	      if (jj_3R_14()) { jj_scanpos = xsp; break; }
	    }
	    return false;
	  }

	  private boolean jj_3R_24() {
	    if (jj_scan_token(19)) return true;
	    return false;
	  }

	  private boolean jj_3R_50() {
	    if (jj_scan_token(30)) return true;
	    if (jj_scan_token(6)) return true;
	    return false;
	  }

	  /**
	   * Parses one expression, adds its rules to the current filter, and consumes a trailing
	   * AND/OR if present. It returns 0 after each expression; the end of input is reported by an
	   * exception, or by -1 once reachedEOF is set.
	   */
	  final public int evaluateFilter(boolean skipCreate) throws ParseException, Exception {
	if (reachedEOF) return -1;

	if (skipCreate) {
	      // Only createFilter passes true. A top-level expression after the first that was not
	      // preceded by an operator adds one to numMissingOps. The final call that reads only
	      // end-of-input also adds one when the input ended normally, and the decrement in the
	      // end-of-input case cancels it.
	      if (!firstExprEval && !expectingArgument) {
	        numMissingOps++;
	      }
	    }
	    // These kinds can start an operand or a standalone construct, and the two-token lookahead
	    // below chooses between them.
	    switch (jj_nt.kind) {
	    case 0:
	    case 6:
	    case 12:
	    case 13:
	    case 22:
	    case 23:
	    case 24:
	    case 25:
	    case 26:
	    case 27:
	    case 28:
	    case 29:
	    case 30:
	    case 31:
	    case 32:
	    case 33:
	    case 37:
	    case 38:
	    case 45:
	      // An operand followed by a comparison token: argument leaves the operand on myArgs, and
	      // doSubFilter pops it to build the rule.
	      if (jj_2_1(2)) {
	        argument();
	        doSubFilter(false);
	        // Kinds 15 and 16 are the ones binaryOps maps to OR and AND; the operator is recorded
	        // for the next expression.
	        switch (jj_nt.kind) {
	        case 15:
	        case 16:
	          binaryOps();
	          break;
	        default:
	          break;
	        }
	        return 0;
	      }
	      switch (jj_nt.kind) {
	      case 0:
	        // After this token nothing is read again; the exception tells createFilter that
	        // parsing finished.
	        jj_consume_token(0);
	        numMissingOps--;
	        if (expectingArgument) {
	          throw new ParseException("Expecting argument to follow");
	        }
	        reachedEOF = true;
	        // End of input is signalled to createFilter() through this exception
	        throw new Exception("Reached EOF");
	      case 6:
	        // The group's expressions are parsed until a token outside the list, such as kind 7,
	        // appears.
	        openParanthesis();
	        label_8:
	        while (true) {
	          switch (jj_nt.kind) {
	          case 0:
	          case 6:
	          case 11:
	          case 12:
	          case 13:
	          case 14:
	          case 15:
	          case 16:
	          case 17:
	          case 18:
	          case 19:
	          case 20:
	          case 21:
	          case 22:
	          case 23:
	          case 24:
	          case 25:
	          case 26:
	          case 27:
	          case 28:
	          case 29:
	          case 30:
	          case 31:
	          case 32:
	          case 33:
	          case 37:
	          case 38:
	          case 45:
	            ;
	            break;
	          default:
	            break label_8;
	          }
	          evaluateFilter(false);
	        }
	        // Operands still pending mean the group's contents did not finish as a rule;
	        // doSubFilter then consumes the next token, which either closes the level or applies a
	        // comparison to them.
	        if (myArgs.size() > 0) {
	          doSubFilter(false);
	        } else {
	          closeParanthesis();
	        }
	        switch (jj_nt.kind) {
	        case 15:
	        case 16:
	          binaryOps();
	          break;
	        default:
	          break;
	        }
	        return 0;
	      case 12:
	        // The literal is pushed as an fBooleanRule and then either compared, or followed by
	        // any number of AND/OR-joined expressions.
	        createFalseRule(false);
	        label_6:
	        switch (jj_nt.kind) {
	        case 6:
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 47:
	        case 48:
	        case 49:
	        case 50:
	        case 51:
	        case 52:
	          doSubFilter(false);
	          break;
	        default:
	          while (true) {
	            switch (jj_nt.kind) {
	            case 15:
	            case 16:
	              binaryOps();
	              evaluateFilter(false);
	              continue;
	            default:
	              break label_6;
	            }
	          }
	        }
	        expectingArgument = false;
	        // A literal that was neither compared nor flushed by binaryOps is still on myArgs and
	        // is added here as a rule of its own.
	        if (myArgs.size() != 0) {
	          Object arg = myArgs.pop();
	          if (arg instanceof fBooleanRule) {
	            addRule((fBooleanRule) arg);
	          }
	        }
	        return 0;
	      case 13:
	        createTrueRule(false);
	        label_4:
	        switch (jj_nt.kind) {
	        case 6:
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 47:
	        case 48:
	        case 49:
	        case 50:
	        case 51:
	        case 52:
	          doSubFilter(false);
	          break;
	        default:
	          while (true) {
	            switch (jj_nt.kind) {
	            case 15:
	            case 16:
	              binaryOps();
	              evaluateFilter(false);
	              continue;
	            default:
	              break label_4;
	            }
	          }
	        }
	        expectingArgument = false;
	        if (myArgs.size() != 0) {
	          Object arg = myArgs.pop();
	          if (arg instanceof fBooleanRule) {
	            addRule((fBooleanRule) arg);
	          }
	        }
	        return 0;
	      case 22:
	        // The distance rule is complete on its own; only AND/OR-joined expressions may follow.
	        createDistanceRule(false);
	        label_3:
	        while (true) {
	          switch (jj_nt.kind) {
	          case 15:
	          case 16:
	            ;
	            break;
	          default:
	            break label_3;
	          }
	          binaryOps();
	          evaluateFilter(false);
	        }
	        expectingArgument = false;
	        return 0;
	      case 33:
	        // A key the lookahead found not followed by a comparison; it becomes an
	        // fEventSubstituteRule, added by binaryOps when an operator follows or by the code
	        // below otherwise.
	        dictParam();
	        switch (jj_nt.kind) {
	        case 15:
	        case 16:
	          binaryOps();
	          break;
	        default:
	          break;
	        }
	        if (myArgs.size() != 0) {
	        	Object arg = myArgs.pop();
	        	if (arg instanceof String) {
	        		addRule(new fEventSubstituteRule(arg.toString()));
	        	}
	        }
	        return 0;
	      default:
	        jj_consume_token(-1);
	        throw new ParseException();
	      }
	    // These kinds cannot start an expression; the token is consumed so the error comes after
	    // it.
	    case 11:
	    case 14:
	    case 15:
	    case 16:
	    case 17:
	    case 18:
	    case 19:
	    case 21:
	      switch (jj_nt.kind) {
	      case 11:
	        jj_consume_token(11);
	        break;
	      case 14:
	        jj_consume_token(14);
	        break;
	      case 15:
	        jj_consume_token(15);
	        break;
	      case 16:
	        jj_consume_token(16);
	        break;
	      case 17:
	        jj_consume_token(17);
	        break;
	      case 18:
	        jj_consume_token(18);
	        break;
	      case 19:
	        jj_consume_token(19);
	        break;
	      case 21:
	        jj_consume_token(21);
	        break;
	      default:
	        jj_consume_token(-1);
	        throw new ParseException();
	      }
	      throw new ParseException("Reserved keyword found");
	    case 20:
	      // openNot opens a level whose rules end up wrapped in one fNotRule by closeNot.
	      openNot();
	      switch (jj_nt.kind) {
	      case 0:
	      case 11:
	      case 12:
	      case 13:
	      case 14:
	      case 15:
	      case 16:
	      case 22:
	      case 23:
	      case 24:
	      case 25:
	      case 26:
	      case 27:
	      case 28:
	      case 29:
	      case 30:
	      case 31:
	      case 32:
	      case 33:
	      case 37:
	      case 38:
	      case 45:
	        evaluateFilter(false);
	        break;
	      case 6:
	      case 17:
	      case 18:
	      case 19:
	      case 20:
	      case 21:
	      case 47:
	      case 48:
	      case 49:
	      case 50:
	      case 51:
	      case 52:
	        // A comparison start right after the openNot token means the pending operand on myArgs
	        // is compared directly, with true passed to the rule as its skipCreate flag.
	        doSubFilter(true);
	        break;
	      default:
	        jj_consume_token(-1);
	        throw new ParseException();
	      }
	      closeNot();
	      switch (jj_nt.kind) {
	      case 15:
	      case 16:
	        binaryOps();
	        break;
	      default:
	        break;
	      }
	      return 0;
	    default:
	      jj_consume_token(-1);
	      throw new ParseException();
	    }
	  }

	  /**
	   * Handles everything that can follow an operand already on myArgs; skipCreate is passed
	   * through to the rule builders. Each branch returns 0 or throws.
	   */
	  final public int doSubFilter(boolean skipCreate) throws ParseException, Exception {
	    switch (jj_nt.kind) {
	    // Nested group: expressions up to a token outside the list, then closeParanthesis, which
	    // must find kind 7 or fail.
	    case 6:
	      openParanthesis();
	      label_13:
	      while (true) {
	        switch (jj_nt.kind) {
	        case 0:
	        case 6:
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        case 15:
	        case 16:
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 22:
	        case 23:
	        case 24:
	        case 25:
	        case 26:
	        case 27:
	        case 28:
	        case 29:
	        case 30:
	        case 31:
	        case 32:
	        case 33:
	        case 37:
	        case 38:
	        case 45:
	          ;
	          break;
	        default:
	          break label_13;
	        }
	        evaluateFilter(false);
	      }
	      closeParanthesis();
	      return 0;
	    // Closes a level that evaluateFilter left open while operands were pending.
	    case 7:
	      closeParanthesis();
	      return 0;
	    // Values separated by kind 9 are pushed after the pending property; createInRule splits
	    // them off again.
	    case 17:
	      jj_consume_token(17);
	      jj_consume_token(6);
	      stringArgument();
	      label_14:
	      while (true) {
	        switch (jj_nt.kind) {
	        case 9:
	          ;
	          break;
	        default:
	          break label_14;
	        }
	        jj_consume_token(9);
	        stringArgument();
	      }
	      jj_consume_token(7);
	      createInRule(skipCreate);
	      return 0;
	    case 18:
	      jj_consume_token(18);
	      // The pending operand is the property tested by isOp.
	      isOp();
	      return 0;
	    case 19:
	      // The first string is the pattern, and one after kind 11 is taken as the escape by
	      // createLikeRule.
	      jj_consume_token(19);
	      stringArgument();
	      label_15:
	      while (true) {
	        switch (jj_nt.kind) {
	        case 11:
	          ;
	          break;
	        default:
	          break label_15;
	        }
	        jj_consume_token(11);
	        stringArgument();
	      }
	      createLikeRule(skipCreate);
	      return 0;
	    case 20:
	      jj_consume_token(20);
	      // Always passes true, whatever this call received.
	      doSubFilter(true);
	      return 0;
	    case 21:
	      jj_consume_token(21);
	      // The target is popped first so that argument sees an empty stack and does not set it
	      // aside; the two bounds are left as the only entries, first below second.
	      Object betweenArg = myArgs.pop();
	      argument();
	      jj_consume_token(16);
	      argument();
	      createBetweenRule(betweenArg,skipCreate);
	      return 0;
	    case 47:
	      jj_consume_token(47);
	      // Besides an operand, the right side may be a group or a true/false literal, which is
	      // pushed as a Boolean for createOpRule.
	      switch (jj_nt.kind) {
	      case 6:
	        openParanthesis();
	        evaluateFilter(false);
	        break;
	      case 12:
	        falseParam();
	        break;
	      case 13:
	        trueParam();
	        break;
	      case 22:
	      case 23:
	      case 24:
	      case 25:
	      case 26:
	      case 27:
	      case 28:
	      case 29:
	      case 30:
	      case 31:
	      case 32:
	      case 33:
	      case 37:
	      case 38:
	      case 45:
	        argument();
	        break;
	      default:
	        jj_consume_token(-1);
	        throw new ParseException();
	      }
	      // The right-side value sits on top of the left operand, matching createOpRule's pop
	      // order.
	      createOpRule(fEventRuleConstants.Equals,skipCreate);
	      return 0;
	    case 48:
	      jj_consume_token(48);
	      argument();
	      createOpRule(fEventRuleConstants.GtrThan,skipCreate);
	      return 0;
	    case 49:
	      jj_consume_token(49);
	      argument();
	      createOpRule(fEventRuleConstants.GtrEqual,skipCreate);
	      return 0;
	    case 50:
	      jj_consume_token(50);
	      argument();
	      createOpRule(fEventRuleConstants.LessThan,skipCreate);
	      return 0;
	    case 51:
	      jj_consume_token(51);
	      argument();
	      createOpRule(fEventRuleConstants.LessEqual,skipCreate);
	      return 0;
	    case 52:
	      jj_consume_token(52);
	      // The same right sides as kind 47 except a group.
	      switch (jj_nt.kind) {
	      case 12:
	        falseParam();
	        break;
	      case 13:
	        trueParam();
	        break;
	      case 22:
	      case 23:
	      case 24:
	      case 25:
	      case 26:
	      case 27:
	      case 28:
	      case 29:
	      case 30:
	      case 31:
	      case 32:
	      case 33:
	      case 37:
	      case 38:
	      case 45:
	        argument();
	        break;
	      default:
	        jj_consume_token(-1);
	        throw new ParseException();
	      }
	      createOpRule(fEventRuleConstants.NotEqual,skipCreate);
	      return 0;
	    default:
	      jj_consume_token(-1);
	      throw new ParseException();
	    }
	  }

  /**
   * Pushes an fBooleanRule whose value is the negation of skipCreate, so a true skipCreate yields
   * false.
   */
  final public void createTrueRule(boolean skipCreate) throws ParseException {
	jj_consume_token(13);
	myArgs.push(new fBooleanRule(!skipCreate));
  }

  /**
   * Pushes an fBooleanRule whose value is skipCreate itself.
   */
  final public void createFalseRule(boolean skipCreate) throws ParseException {
	jj_consume_token(12);
	myArgs.push(new fBooleanRule(skipCreate));
  }

  /**
   * Builds one comparison rule from the top two myArgs entries and adds it to the current filter.
   * The rule class is picked by the operand types: key against number, key against key, numeric or
   * operation values, or boolean forms.
   */
  final public void createOpRule(int op,boolean skipRule) throws ParseException {
     fEventRule myRule = null;

     // The right operand was pushed last, so it is popped first.
     Object rhs = myArgs.pop();
     Object lhs = myArgs.pop();

     // A boolean literal on the left may only be compared with a Boolean, so its value is reported
     // as an illegal identifier otherwise.
     if (lhs instanceof fBooleanRule) {
    	 if(!(rhs instanceof Boolean)) {
    	 String var = "" + ((fBooleanRule) lhs).getValue();
    	 myLevelCount = 1;
    	 throw new ParseException(var.toUpperCase() + " is not a legal identifier");
    	 }
     }

     // Both orders are run because each check looks only at its second argument.
     checkParameters( lhs, rhs, op);
     checkParameters( rhs, lhs, op);

     // Key-versus-number pairs are tested before number-versus-number, so a key operand always
     // becomes the rule's property.
     if ( (rhs instanceof Long) && (lhs instanceof String) ) {
        myRule = new fEventLongRule( (String)lhs, ( (Long) rhs), op, skipRule );
     } else if ( (rhs instanceof Double) && (lhs instanceof String) ) {
        myRule = new fEventDoubleRule( (String)lhs, ( (Double) rhs), op, skipRule );
     } else if ( (lhs instanceof Long) && (rhs instanceof String) ) {
        // A number on the left swaps sides, so the operator is mirrored: a Long 5 compared
        // LessThan against key x becomes key x compared GtrThan against 5.
        myRule = new fEventLongRule((String)rhs, ( (Long) lhs), mirrorOp(op), skipRule );
     } else if ( (lhs instanceof Double) && (rhs instanceof String) ) {
        myRule = new fEventDoubleRule((String)rhs, ( (Double) lhs), mirrorOp(op), skipRule );
     } else if ( (rhs instanceof String) && (lhs instanceof String) ) {
        myRule = new fEventStringRule((String)lhs, rhs, op, false, skipRule);
     } else if (rhs instanceof Double && lhs instanceof Double){
     	myRule = new fArithmeticRule(lhs, op, rhs, skipRule);
     } else if (rhs instanceof Long && lhs instanceof Long){
    	myRule = new fArithmeticRule(lhs, op, rhs, skipRule);
      } else if (rhs instanceof Long && lhs instanceof Double){
    	myRule = new fArithmeticRule(lhs, op, rhs, skipRule);
    } else if (rhs instanceof Double && lhs instanceof Long){
    	myRule = new fArithmeticRule(lhs, op, rhs, skipRule);
    } else if (rhs instanceof Boolean) {
      if (lhs instanceof String){
        myRule = new fEventBooleanRule((String) lhs,(Boolean) rhs,skipRule);
      } else if (lhs instanceof fBooleanRule){
    	myRule = new fBooleanRule((fBooleanRule)lhs,( (Boolean) rhs).booleanValue(),op,skipRule);
      }
    } else if (rhs instanceof fOperation || lhs instanceof fOperation){
    	myRule = new fArithmeticRule(lhs, op, rhs, skipRule);
    }
     addRule( myRule );
  }

  /**
   * Turns the target and two bounds into two comparisons by filling myArgs with prepared pairs
   * before each createOpRule call. With bounds b1 then b2 on myArgs, tmp1 holds b2 under b1, so
   * args becomes target and b1, and tmp becomes target and b2.
   */
  final public void createBetweenRule(Object target,boolean skipCreate) throws ParseException {
      Stack args = new Stack();
      Stack tmp = new Stack();
      Stack tmp1 = new Stack();

      while (myArgs.size() != 0) tmp1.push(myArgs.pop());
      // The target name is compared case-insensitively.
      if (target.toString().equalsIgnoreCase("JMSMessageID")) {
    	  throw new ParseException("JMSMessageID is a string value");
      }

      args.push(target);
      tmp.push(target);
      tmp.push(tmp1.pop());
      args.push(tmp1.pop());

      // Replacing the stack lets createOpRule pop exactly one pair; after both calls myArgs is an
      // empty stack, and entries beyond the two bounds are dropped.
      myArgs = args;
      // This is the negated form. The target is compared against one bound with GtrThan (AND), then
      // against the other bound with LessThan, joined by OR.
      if (skipCreate) {
	      createOpRule( fEventRuleConstants.GtrThan, false );
	      myArgs = tmp;
	      myCurrentOp = new Long(OR_OP);
	      createOpRule( fEventRuleConstants.LessThan, false );
      } else {
    	 // The first bound is paired with LessEqual and the second with GtrEqual; both rules join
    	 // the filter under the current operator, then AND.
    	 createOpRule( fEventRuleConstants.LessEqual, false );
    	 myArgs = tmp;
    	 createOpRule( fEventRuleConstants.GtrEqual, false );
      }
  }

  /**
   * With property, pattern and escape pushed in that order, the loop moves escape then pattern
   * onto args so the pattern ends on top. For example, myArgs [x, p, e] gives args [e, p] and prop
   * x. One string gives the two-argument rule; otherwise the first two strings are used.
   */
  final public void createLikeRule(boolean skipCreate) throws ParseException {
    boolean caseSensitive = false;
    Object prop = null;
    Stack args = new Stack();

    while (myArgs.size() > 1) {
        args.push(myArgs.pop());
    }
    prop = myArgs.pop();
    fEventLikeRule myRule;
    if (prop instanceof fOperation){
    	myRule = new fEventLikeRule(prop, (String) args.pop(), caseSensitive, skipCreate );
    }else if (args.size() == 1){
    	myRule = new fEventLikeRule( (String)prop, (String) args.pop(), caseSensitive, skipCreate );
    }else{
    	String pattern = (String) args.pop();
    	String escape = (String) args.pop();
    	myRule = new fEventLikeRule( (String)prop, pattern, escape, caseSensitive, skipCreate );
    }

    addRule( myRule );
  }

  /**
   * The values are moved into args in reverse, so for [x, v1, v2, v3] args holds v3, v2, v1 with
   * v1 on top and is handed over whole.
   */
  final public void createInRule(boolean skipCreate) throws ParseException {
    boolean caseSensitive = false;
    Object prop = null;
    Stack args = new Stack();

    while (myArgs.size() > 1) {
      args.push(myArgs.pop());
    }
    // The property must be a String; anything else throws ClassCastException, which createFilter
    // reports as a ParseException.
    String property = (String) myArgs.pop();

    fEventInRule myRule = new fEventInRule( property, args, caseSensitive, skipCreate);

    addRule( myRule );
  }


  /**
   * The saved filter and operator are restored by closeNot; the inner level starts with AND.
   */
  final public void openNot() throws ParseException {
    jj_consume_token(20);
   myLevelCount++;
   filterStack.push(myCurrentFilter);
   binaryOpStack.push(myCurrentOp);
   myCurrentOp = new Long(AND_OP);
   myCurrentFilter = new fFilter("NOT Level " + myLevelCount);
  }

  /**
   * Restores the outer level and adds the inner filter wrapped in an fNotRule. If an AND/OR was
   * read inside but not used, it carries over to the outer level.
   */
  final public void closeNot() throws ParseException {
  myLevelCount--;
   boolean expectingPredicate = expectingArgument;

   // Captured before the outer operator is restored, so a pending inner operator is not lost.
   Long binaryOp = myCurrentOp;
   fFilter tmp = myCurrentFilter;

   myCurrentFilter = (fFilter)filterStack.pop();
   myCurrentOp = (Long)binaryOpStack.pop();

   addRule(new fNotRule(tmp));
   // Example: the openNot token followed by a=1 OR b=2 negates only a=1; the OR read inside is
   // reapplied here, so b=2 joins the outer filter with OR.
   if (expectingPredicate) {
   	expectingArgument = true;
   	myCurrentOp = binaryOp;
   }
  }

  final public void openParanthesis() throws ParseException {
    jj_consume_token(6);
   myLevelCount++;
   filterStack.push(myCurrentFilter);
   binaryOpStack.push(myCurrentOp);
   myCurrentFilter = new fFilter("Level " + myLevelCount);
   myCurrentOp = new Long(AND_OP);
  }

  /**
   * The operator saved when the group opened is restored before the group is added, so an OR
   * written before the group applies to the whole group.
   */
  final public void closeParanthesis() throws ParseException {
    Object tmp;
    jj_consume_token(7);
      myLevelCount--;
      tmp = myCurrentFilter;
      myCurrentFilter = (fFilter) filterStack.pop();
      myCurrentOp = (Long)binaryOpStack.pop();
      expectingArgument=false;
      addRule((fRule) tmp);
  }

  /**
   * Adds with the one-argument form under AND and with the second argument 1 otherwise, then
   * resets to AND so an operator affects only the rule right after it.
   */
  final public void addRule(fRule myRule) throws ParseException {
      if ( myCurrentOp.longValue() == AND_OP ) {
        myCurrentFilter.addRule(myRule);
      } else {
        myCurrentFilter.addRule(myRule,1);
      }

     myCurrentOp = new Long(AND_OP);
     expectingArgument = false;
  }

  /**
   * Before recording the operator it flushes a pending standalone operand: an fBooleanRule is
   * added as is and a String key becomes an fEventSubstituteRule, joined by the previous operator.
   * Any other popped value is discarded.
   */
  final public void binaryOps() throws ParseException {
    switch (jj_nt.kind) {
    case 16:
      jj_consume_token(16);
      if (myArgs.size()!=0) {
        Object arg = myArgs.pop();
        if (arg instanceof fBooleanRule) {
          addRule((fBooleanRule)arg);
        } else 	if (arg instanceof String) {
        		addRule(new fEventSubstituteRule(arg.toString()));
        	}
      }
      expectingArgument=true;
      myCurrentOp = new Long(AND_OP);
      break;
    case 15:
      jj_consume_token(15);
      if (myArgs.size()!=0) {
        Object arg = myArgs.pop();
        if (arg instanceof fBooleanRule) {
          addRule((fBooleanRule)arg);
        } else if (arg instanceof String) {
      		addRule(new fEventSubstituteRule(arg.toString()));
        }
      }
      expectingArgument=true;
      myCurrentOp = new Long(OR_OP);
      break;
    default:
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Reads the distance call's two coordinates and optional unit, then a comparison whose value
   * getRHS leaves on myArgs. The resulting rule is added directly instead of being pushed as an
   * operand.
   */
  final public void createDistanceRule(boolean skipCreate) throws ParseException {
	  Token distanceParam = null;
	  jj_consume_token(22);
	  jj_consume_token(6);
	  Token lat1 = jj_consume_token(38);
	  jj_consume_token(9);
	  Token lon1 = jj_consume_token(38);
	  switch (jj_nt.kind) {
	  case 9:
	    jj_consume_token(9);
	    distanceParam = jj_consume_token(33);
	    break;
	  default:
	    break;
	  }
	  jj_consume_token(7);
	  // getRHS parses the comparison value onto myArgs and returns its own numeric operator code.
	  int op = getRHS();
	  double latitude;
	  double longitude;
	  Object otherValueObj = null;
	  String val = lat1.toString();
	  // A leading plus sign is stripped before the text is converted to Double.
	  if(val.charAt(0) == '+'){
		val = val.substring(1, val.length());
	  }
	  latitude = new Double(val);
	  val = lon1.toString();
	  if(val.charAt(0) == '+'){
		val = val.substring(1, val.length());
	  }
	  longitude = new Double(val);
	  // The unit defaults to K; a given unit must be one letter matching K, M or N in either case
	  // and is kept as written.
	  char measurement = 'K';
	  if(distanceParam != null){
		  val = distanceParam.toString();
		  boolean nomatch = false;
		  if(val.length() == 1){
			  measurement = val.charAt(0);
			  if(!val.equalsIgnoreCase("K") && !val.equalsIgnoreCase("M") && !val.equalsIgnoreCase("N")){
				  nomatch = true;
			  }
		  }else{
			  nomatch = true;
		  }
		  if(nomatch) throw new ParseException("Expected K, M or N");
	  }
	  // A Long value is widened to double; a value of any other type leaves 0.0.
	  Object value = myArgs.pop();
	  double otherValue = 0.0;
	  if(value instanceof Long){
		  Long temp = (Long)value;
		  otherValue = temp;
	  }
	  if(value instanceof Double){
		  otherValue = (Double)value;
	  }
	  addRule(new fEventDistanceRule(latitude, longitude, measurement, otherValue, op, skipCreate));
  }

  /**
   * Each comparison kind consumes its token and one argument and returns a fixed code: 47 gives
   * 10, 48 gives 13, 49 gives 14, 50 gives 11, 51 gives 12, 52 gives 15.
   */
  final public int getRHS() throws ParseException {
  	switch (jj_nt.kind) {
      case 47:
          jj_consume_token(47);
          argument();
          return 10;
      case 48:
          jj_consume_token(48);
          argument();
          return 13;
      case 49:
          jj_consume_token(49);
          argument();
          return 14;
      case 50:
          jj_consume_token(50);
          argument();
          return 11;
      case 51:
          jj_consume_token(51);
          argument();
          return 12;
      case 52:
          jj_consume_token(52);
          argument();
          return 15;
      default:
        jj_consume_token(-1);
        throw new ParseException();
      }
  }

  final public void arithmeticExpression() throws ParseException {
    // Kind 8 followed by a constant takes the binary form; kind 8 alone takes
    // arithmeticExpression2.
    if (jj_2_2(2)) {
      arithmeticExpression1();
    } else {
      switch (jj_nt.kind) {
      case 8:
        arithmeticExpression2();
        break;
      default:
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

  final public void arithmeticExpression1() throws ParseException {
  	Object operation = null;
    Token nonFuncTok = jj_consume_token(8);
    constantExpression();
    Object arg1 = myArgs.pop();
    // The operator text goes under the operand, so a stack [x, 3] becomes [x, op, 3], the layout
    // argument folds with precedenceOrdering.
    myArgs.push(nonFuncTok.toString());
    myArgs.push(arg1);

  }

  /**
   * Each parenthesised argument after the kind-8 token is parsed on a fresh stack, so it cannot
   * fold with pending operands. The token text and the argument's value are then pushed in that
   * order; with no parenthesis nothing is pushed.
   */
  final public void arithmeticExpression2() throws ParseException {
  	Object operation = null;
    Token funcTok = jj_consume_token(8);
    label_16:
    while (true) {
      switch (jj_nt.kind) {
      case 6:
        ;
        break;
      default:
        break label_16;
      }
      Stack funcParams = new Stack();
      Stack input = myArgs;
      myArgs = funcParams;
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
      myArgs = input;
      myArgs.push(funcTok.toString());
      myArgs.push(funcParams.pop());
    }
  }


	/**
	 * Parses one operand with optional arithmetic tails and leaves exactly its result on myArgs.
	 * Three or more entries after parsing are folded into fArithmeticOperation objects from the
	 * top down; with fewer, only the top entry is taken.
	 */
	final public void argument() throws ParseException {
		Object functionName = null;
		// A single pending entry, such as the left side of a comparison, is set aside so it is not
		// folded into this operand, and is pushed back under the result.
		if (myArgs.size() == 1) { //This reserves the ability to have a predicate on the stack
			functionName = myArgs.pop();
		}
		constantExpression();
    label_17:
    while (true) {
      switch (jj_nt.kind) {
      case 8:
        ;
        break;
      default:
        break label_17;
      }
      arithmeticExpression();
    }
    Object stackTerminal = null;
    Object output;
    if (myArgs.size() > 2) {
	    output = myArgs.pop();
    	while (myArgs.size() != 0) {
	        String operator = myArgs.pop().toString();
	        // Example: [3, op, 4] pops 4, then op, and precedenceOrdering pops 3, giving
	        // fArithmeticOperation(op, 4, 3).
	        output = precedenceOrdering(output, operator, myArgs);
    	}
    }else {
    	output = myArgs.pop();
    }
    if (functionName != null) {
    	myArgs.push(functionName);
    }

    if (output!= null) {
    	myArgs.push(output);
    }
	}

  /**
   * IN and LIKE values may only be quoted strings or keys.
   */
  final public void stringArgument() throws ParseException {
    switch (jj_nt.kind) {
    case 45:
      stringParam();
      break;
    case 33:
      dictParam();
      break;
    default:
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  final public void seperator() throws ParseException {
  	switch (jj_nt.kind) {
    case 16:
      jj_consume_token(16);
      break;
    case 9:
      jj_consume_token(9);
      break;
    default:
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

	  /**
	   * Every branch pushes exactly one value onto myArgs.
	   */
	  final public void constantExpression() throws ParseException {
	    switch (jj_nt.kind) {
	    case 24:
	    case 25:
	    case 26:
	    case 27:
	    case 28:
	    case 29:
	    case 30:
	    case 31:
	    case 32:
	      eventDataFunctionParam();
	      break;
	    case 23:
	      timeFunctionParam();
	      break;
	    case 22:
	      distanceFunctionParam();
	      break;
	    case 37:
	      longParam();
	      break;
	    case 33:
	      dictParam();
	      break;
	    case 38:
	      floatParam();
	      break;
	    case 45:
	      stringParam();
	      break;
	    default:
	      jj_consume_token(-1);
	      throw new ParseException();
	    }
	  }

  /**
   * Each form pushes one fEventDataOperation whose first constructor argument is a fixed code
   * chosen by token kind; bracketed forms first parse their argument and pop its result.
   */
  final public void eventDataFunctionParam() throws ParseException {
    switch (jj_nt.kind) {
    case 24:
      jj_consume_token(24);
myArgs.push(new fEventDataOperation(1,null,null));
      break;
    case 25:
      jj_consume_token(25);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(2,myArgs.pop(),null));
      break;
    case 26:
      jj_consume_token(26);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(3,myArgs.pop(),null));
      break;
    case 27:
      jj_consume_token(27);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(4,myArgs.pop(),null));
      break;
    case 28:
      jj_consume_token(28);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(5,myArgs.pop(),null));
      break;
    case 29:
      jj_consume_token(29);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(6,myArgs.pop(),null));
      break;
    case 30:
      jj_consume_token(30);
      jj_consume_token(6);
      argument();
      jj_consume_token(7);
myArgs.push(new fEventDataOperation(7,myArgs.pop(),null));
      break;
    case 31:
      jj_consume_token(31);
      jj_consume_token(6);
      argument();
      jj_consume_token(9);
      argument();
      jj_consume_token(7);
	// The second argument was parsed last, so it is popped first as the format and the first as
	// the date.
	Object format = myArgs.pop();
	Object date = myArgs.pop();
myArgs.push(new fEventDataOperation(8,date,format));
      break;
    case 32:
      jj_consume_token(32);
myArgs.push(new fEventDataOperation(9,null,null));
      break;
    default:
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Same token sequence and checks as createDistanceRule, but the result is an fDistanceOperation
   * pushed as an operand instead of a rule.
   */
  final public void distanceFunctionParam() throws ParseException {
	  Token distanceParam = null;
	  jj_consume_token(22);
	  jj_consume_token(6);
	  Token lat1 = jj_consume_token(38);
	  jj_consume_token(9);
	  Token lon1 = jj_consume_token(38);
	  switch (jj_nt.kind) {
	  case 9:
		jj_consume_token(9);
		distanceParam = jj_consume_token(33);
		break;
	  default:
		break;
	  }
	  jj_consume_token(7);
	  double latitude;
	  double longitude;
	  String val = lat1.toString();
	  if(val.charAt(0) == '+'){
		val = val.substring(1, val.length());
	  }
	  latitude = new Double(val);
	  val = lon1.toString();
	  if(val.charAt(0) == '+'){
		val = val.substring(1, val.length());
	  }
	  longitude = new Double(val);
	  char measurement = 'K';
	  boolean nomatch = false;
	  if(distanceParam != null){
		  val = distanceParam.toString();
		  if(val.length() == 1){
			  measurement = val.charAt(0);
			  if(!val.equalsIgnoreCase("K") && !val.equalsIgnoreCase("M") && !val.equalsIgnoreCase("N")){
				  nomatch = true;
			  }
		  }else{
			  nomatch = true;
		  }
		  if(nomatch) throw new ParseException("Expected K, M or N");
	  }
	  fDistanceOperation distOp = new fDistanceOperation(latitude, longitude, measurement);
	  myArgs.push(distOp);
  }

  /**
   * Takes no arguments and pushes a new fTimeOperation.
   */
  final public void timeFunctionParam() throws ParseException {
    jj_consume_token(23);
    jj_consume_token(6);
    jj_consume_token(7);
    fTimeOperation timeOp = new fTimeOperation();
    myArgs.push(timeOp);
  }

  final public void dictParam() throws ParseException {
    Token ths = jj_consume_token(33);
 String key = ths.toString();
// Unless extended support is on, a dot in a key is rejected, except in keys that start with nrv.
if(!fEventRuleConstants.supportExtended && key.contains(".") && !key.startsWith("nrv")) throw new ParseException("Invalid character . in dictionary key name");
    // Keys with a -- or ++ prefix become an fArithmeticOperation on the full key text, prefix
    // included, with Integer 1.
    if (key.startsWith("--")) {
      myArgs.push( new fArithmeticOperation("-", key, new Integer(1)) );
	}
    else if (key.startsWith("++")) {
      myArgs.push( new fArithmeticOperation("+", key, new Integer(1)) );
	}else{
    myArgs.push(key);
	}
  }

  /**
   * Converts the token to a Long with sign handling before pushing it; a value out of Long range
   * throws NumberFormatException, which createFilter reports as a ParseException.
   */
  final public void longParam() throws ParseException {
    Token ths = jj_consume_token(37);
 String stringNum = ths.toString();
String startStr = stringNum;
 int negCount = 0;
 // Removes every L in the text, not only a trailing one.
 stringNum = stringNum.replaceAll("L","");
 while (stringNum.startsWith("-") || stringNum.startsWith("+")) {
   stringNum = stringNum.substring(1);
   negCount++;
 }
  // The sign depends on the first character and the number of sign characters: --5 gives 5, -+-5
  // gives -5, and +-+5 gives 5.
  if (startStr.startsWith("-") && negCount % 2 == 1) {
    stringNum = "-" + stringNum;
 }
    Long lNum  = new Long(stringNum);
    myArgs.push(lNum);
  }

  /**
   * Same sign handling as longParam, without removing L, producing a Double.
   */
  final public void floatParam() throws ParseException {
    Token ths = jj_consume_token(38);
 String stringNum = ths.toString();
 String startStr = stringNum;
 int negCount = 0;
 while (stringNum.startsWith("-") || stringNum.startsWith("+")) {
   stringNum = stringNum.substring(1);
   negCount++;
 }
 if (startStr.startsWith("-") && negCount % 2 == 1) {
   stringNum = "-" + stringNum;
 }

    Double dNum = new Double(stringNum);
    myArgs.push(dNum);
  }

  /**
   * The token text is pushed unchanged; checkParameters relies on quoted operands starting with a
   * single quote.
   */
  final public void stringParam() throws ParseException {
    Token ths = jj_consume_token(45);
myArgs.push(ths.toString());
  }

  /**
   * Consumes the token and pushes nothing.
   */
  final public void nullParam() throws ParseException {
    jj_consume_token(14);
  }

  /**
   * Pushes a plain Boolean, unlike createTrueRule, which pushes an fBooleanRule.
   */
  final public void trueParam() throws ParseException {
    jj_consume_token(13);
myArgs.push(new Boolean(true));
  }

  final public void falseParam() throws ParseException {
    jj_consume_token(12);
myArgs.push(new Boolean(false));
  }

  final public void isOp() throws ParseException {
// The two-token lookahead separates kind 20 plus 14 from plain 14; the first adds fEventNullRule
// with true and the second with false, both on the property popped from myArgs.
if (jj_2_3(2)) {
      jj_consume_token(20);
      jj_consume_token(14);
	   	// Obtain the property name
			String propertyName = (String)myArgs.pop();
			addRule(new fEventNullRule( propertyName, true ));

    } else {
      switch (jj_nt.kind) {
      case 14:
        jj_consume_token(14);
 // Obtain the property name
       String propertyName = (String)myArgs.pop();
		addRule(new fEventNullRule(propertyName, false));
        break;
      default:
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

	public String getFilterStr() {
		return filterStr;
	}

	/**
	 * Builds an arithmetic operation from the given input and the next operand on the stack,
	 * first folding in a following operator of higher precedence.
	 *
	 * @return Object the resulting arithmetic operation.
	 */
	private Object precedenceOrdering(Object input, String operator, Stack inputStack) {
		// Example with [a, op1, b, op2, c] after c and op2 are popped: if op1 ranks higher, a op1
		// b is built first and becomes the limit, giving (op2, c, (op1, b, a)). If not, op1 is
		// pushed back, (op2, c, b) is returned, and argument's loop applies op1 to that with a.
		Object limit = inputStack.pop();
		String lookAheadOperator;
		if (inputStack.size() !=0) {
			lookAheadOperator = inputStack.pop().toString();
			if (fArithmeticOperation.getPrecedenceOrdering(lookAheadOperator) > fArithmeticOperation.getPrecedenceOrdering(operator)) {
				limit = precedenceOrdering(limit, lookAheadOperator, inputStack);
			} else {
				inputStack.push(lookAheadOperator);
			}
		}
		return new fArithmeticOperation(operator, input, limit);
	}

	/**
	 * Swaps the direction of ordering operators so an operand can change sides; all other
	 * operators are returned unchanged.
	 */
	private static int mirrorOp(int op) {
		switch (op) {
		case fEventRuleConstants.LessThan: return fEventRuleConstants.GtrThan;
		case fEventRuleConstants.GtrThan: return fEventRuleConstants.LessThan;
		case fEventRuleConstants.LessEqual: return fEventRuleConstants.GtrEqual;
		case fEventRuleConstants.GtrEqual: return fEventRuleConstants.LessEqual;
		default: return op;
		}
	}

	/**
	 * Checks only b's constraints on a, so createOpRule calls it in both orders.
	 */
	private void checkParameters(Object a,Object b,int op) throws ParseException {
		
		if(b instanceof String){
			// A JMSDeliveryMode key may only be compared with one of the two quoted literals.
			if(b.equals("JMSDeliveryMode") && !a.equals("'PERSISTENT'") && !a.equals("'NON_PERSISTENT'")){
				throw new ParseException("Invalid JMSDelivery mode");
			}
			// A JMSPriority value must parse with Integer.parseInt, and a JMSTimestamp value with
			// Long.parseLong.
			if(b.equals("JMSPriority")){
				try{
					Integer.parseInt(a.toString());
				}catch(Exception e){
					throw new ParseException("Expected an integer between 0 and 9");
				}
			}
			if(b.equals("JMSTimestamp")){
				try{
					Long.parseLong(a.toString());
				}catch(Exception e){
					throw new ParseException("Expected a long value");
				}
			}
		}

		// A boolean side rejects quoted strings and numeric text. Integer text also passes the
		// Float check, so for 5 the float message is the one thrown.
		if(b.toString().equalsIgnoreCase("true") || b.toString().equalsIgnoreCase("false") || b instanceof fBooleanRule){
			if(a.toString().startsWith("'")) throw new ParseException("Can not compare boolean to string");
			boolean nomatch = false;
			String s = null;
			try{
				Integer.parseInt(a.toString());
				nomatch = true;
				s = "Can not compare boolean to int";
			}catch(Exception en){
			}
			try{
				Float.parseFloat(a.toString());
				nomatch = true;
				s = "Can not compare boolean to float";
			}catch(Exception efl){
			}
			if(nomatch) throw new ParseException(s);
		}

		// Quoted-string operands are allowed only with Equals and NotEqual, unless extended support is
		// enabled.
		if(op != fEventRuleConstants.Equals && op != fEventRuleConstants.NotEqual && !fEventRuleConstants.canSupportExtended() && (a.toString().startsWith("'") || b.toString().startsWith("'"))){
			throw new ParseException("String operator not supported");
		}
	}

}
