/*
 * Adapts the fLogging interface onto a single fLogger. Each level-specific method turns its
 * fLogLevel into the integer from getIntMapping and hands that, with the message or throwable, to
 * fLogger.report or fLogger.canLog. Listener, roll-listener, history, output and close calls pass
 * straight through to the same fLogger instance. The current log level is read and written through
 * static fLogger methods, so it is not held by this wrapper's instance, while all other calls act
 * on the fLogger given to the constructor.
 */
package com.zalvavio.foundation.logger;

import java.io.IOException;
import java.io.PrintStream;

/**
 * fLoggingImpl provides an implementation for the fLogging interface.
 * The fLoggingImpl is basically a Wrapper for the fLogger class.
 */
class fLoggingImpl implements fLogging
{
    /**
     * Target of every instance call; it is final, so a wrapper always forwards to the fLogger it
     * was built with.
     */
    private final fLogger logger;

    /**
     * Creates a new logger object that holds a reference to the
     * private fLogger object.
     *
     * @param fl the fLogger instance to delegate operations to
     */
    fLoggingImpl( fLogger fl )
    {
        this.logger = fl;
    }

    @Override
    public void trace( String msg )
    {
        // Message-only calls use the report overload that takes false as its last argument, which
        // Java resolves to a different overload than the (level, message, Throwable) form used
        // just below; the same pattern repeats for every level.
        logger.report( fLogLevel.TRACE.getIntMapping(), msg, false );
    }

    @Override
    public void trace( String msg, Throwable t )
    {
        logger.report( fLogLevel.TRACE.getIntMapping(), msg, t );
    }

    @Override
    public void trace( Throwable t )
    {
        logger.report( fLogLevel.TRACE.getIntMapping(), t );
    }

    @Override
    public boolean isTraceEnabled()
    {
        // Queries fLogger with the same integer mapping that the trace report calls pass, so a
        // check and the matching report use one level value.
        return logger.canLog( fLogLevel.TRACE.getIntMapping() );
    }

    @Override
    public void debug( String msg )
    {
        logger.report( fLogLevel.DEBUG.getIntMapping(), msg, false );
    }

    @Override
    public void debug( String msg, Throwable t )
    {
        logger.report( fLogLevel.DEBUG.getIntMapping(), msg, t );
    }

    @Override
    public void debug( Throwable t )
    {
        logger.report( fLogLevel.DEBUG.getIntMapping(), t );
    }

    @Override
    public boolean isDebugEnabled()
    {
        return logger.canLog( fLogLevel.DEBUG.getIntMapping() );
    }

    @Override
    public void info( String msg )
    {
        logger.report( fLogLevel.INFO.getIntMapping(), msg, false );
    }

    @Override
    public void info( String msg, Throwable t )
    {
        logger.report( fLogLevel.INFO.getIntMapping(), msg, t );
    }

    @Override
    public void info( Throwable t )
    {
        logger.report( fLogLevel.INFO.getIntMapping(), t );
    }

    @Override
    public boolean isInfoEnabled()
    {
        return logger.canLog( fLogLevel.INFO.getIntMapping() );
    }

    @Override
    public void warn( String msg )
    {
        logger.report( fLogLevel.WARN.getIntMapping(), msg, false );
    }

    @Override
    public void warn( String msg, Throwable t )
    {
        logger.report( fLogLevel.WARN.getIntMapping(), msg, t );
    }

    @Override
    public void warn( Throwable t )
    {
        logger.report( fLogLevel.WARN.getIntMapping(), t );
    }

    @Override
    public boolean isWarningEnabled()
    {
        // Despite the longer name, this checks WARN in the same way as the other is...Enabled
        // methods.
        return logger.canLog( fLogLevel.WARN.getIntMapping() );
    }

    @Override
    public void error( String msg )
    {
        logger.report( fLogLevel.ERROR.getIntMapping(), msg, false );
    }

    @Override
    public void error( String msg, Throwable t )
    {
        logger.report( fLogLevel.ERROR.getIntMapping(), msg, t );
    }

    @Override
    public void error( Throwable t )
    {
        logger.report( fLogLevel.ERROR.getIntMapping(), t );
    }

    @Override
    public boolean isErrorEnabled()
    {
        return logger.canLog( fLogLevel.ERROR.getIntMapping() );
    }

    @Override
    public void fatal( String msg )
    {
        logger.report( fLogLevel.FATAL.getIntMapping(), msg, false );
    }

    @Override
    public void fatal( String msg, Throwable t )
    {
        logger.report( fLogLevel.FATAL.getIntMapping(), msg, t );
    }

    @Override
    public void fatal( Throwable t )
    {
        logger.report( fLogLevel.FATAL.getIntMapping(), t );
    }

    @Override
    public boolean isFatalEnabled()
    {
        return logger.canLog( fLogLevel.FATAL.getIntMapping() );
    }

    @Override
    public void log( String msg )
    {
        // LOG is handled as one more fLogLevel, and its integer mapping goes through the same
        // report path as the named severities.
        logger.report( fLogLevel.LOG.getIntMapping(), msg, false );
    }

    @Override
    public void log( String msg, Throwable t )
    {
        logger.report( fLogLevel.LOG.getIntMapping(), msg, t );
    }

    @Override
    public void log( Throwable t )
    {
        logger.report( fLogLevel.LOG.getIntMapping(), t );
    }

    @Override
    public boolean isLogEnabled()
    {
        return logger.canLog( fLogLevel.LOG.getIntMapping() );
    }

    @Override
    public void addLogListener( fLogListener l )
    {
        logger.addListener( l );
    }

    @Override
    public void deleteLogListener( fLogListener l )
    {
        logger.delListener( l );
    }

    @Override
    public fLogLevel getLogLevel()
    {
        // Called on the fLogger class rather than the held instance, so the level returned is not
        // stored per wrapper.
        return fLogger.getfLogLevel();
    }

    @Override
    public boolean canLog( fLogLevel level )
    {
        // General form of the is...Enabled checks for a caller-chosen level; level must not be
        // null, because getIntMapping is called on it.
        return logger.canLog( level.getIntMapping() );
    }

    @Override
    public void report( fLogLevel level, String message )
    {
        logger.report( level.getIntMapping(), message, false );
    }

    @Override
    public void report( fLogLevel level, String message, Throwable t )
    {
        logger.report( level.getIntMapping(), message, t );
    }

    @Override
    public void report( fLogLevel level, Throwable t )
    {
        logger.report( level.getIntMapping(), t );
    }

    @Override
    public String[] getHistory()
    {
        return logger.getHistory();
    }

    @Override
    public void close()
    {
        logger.close();
    }

    @Override
    public void clearLogListeners()
    {
        // Removes every log listener in one call, whereas deleteLogListener removes a single one.
        logger.delAllListeners();
    }
    
    @Override
    public void addRollListener( fLogRollListener l )
    {
        logger.registerRollListener( l );
    }

    @Override
    public void deleteRollListener( fLogRollListener l )
    {
        logger.removeRollListener( l );
    }    
    
    /**
     * @see fLogging#clearRollListeners()
     */
    @Override
    public void clearRollListeners()
    {
        logger.delAllRollListeners();
    }

    @Override
    public void setLogLevel( fLogLevel level )
    {
        // Writes the level through a static fLogger method, so it is not tied to this wrapper's
        // fLogger instance; a null level fails on getIntMapping.
        fLogger.setLogLevel( level.getIntMapping() );
    }
    
    @Override
    public void restoreLogLevel()
    {

    }

    @Override
    public void rollLog()
    {
        // Asks the held fLogger to roll its output; roll listeners added through addRollListener
        // are registered on that same fLogger.
        logger.rollFile();
    }

    public void setOut( PrintStream out )
    {
        // Not one of the overridden interface methods: redirects the held fLogger's output to the
        // given stream.
        logger.setOut( out );
    }

    public void setOut( String filename ) throws IOException
    {
        // Switches output by file name through setOutInternal; an IOException from that call
        // reaches the caller unchanged.
        logger.setOutInternal( filename );
    }
}
