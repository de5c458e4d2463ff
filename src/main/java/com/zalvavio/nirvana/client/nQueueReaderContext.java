package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Reader settings: selector, listener, window, peek batch size and default timeout. The defaults
 * are read from system configuration when the class loads.
 */
public final class nQueueReaderContext {
    public static int DEFAULT_WINDOW_SIZE;
    public static int DEFAULT_BATCH_SIZE;

    /**
     * Reload the system properties
     */
    static void reloadSysProps() {
        // A window below 1 falls back to 10, and a peek batch size below 1 falls back to 1.
        int tmpWindow = fSystemConfiguration.getInt("QUEUE_WINDOW_SIZE", ClientEnvironmentProperties.DEFAULT_QUEUE_WINDOW_SIZE);
        if (tmpWindow < 1) {
            tmpWindow = ClientEnvironmentProperties.DEFAULT_QUEUE_WINDOW_SIZE;
        }
        nQueueReaderContext.DEFAULT_WINDOW_SIZE = tmpWindow;
        tmpWindow = fSystemConfiguration.getInt("QUEUE_PEEK_BATCH_SIZE", ClientEnvironmentProperties.DEFAULT_QUEUE_PEEK_BATCH_SIZE);
        if (tmpWindow < 1) {
            tmpWindow = ClientEnvironmentProperties.DEFAULT_QUEUE_PEEK_BATCH_SIZE;
        }
        nQueueReaderContext.DEFAULT_BATCH_SIZE = tmpWindow;
    }

    static {
        reloadSysProps();
    }

    private String selector;
    private nEventListener listener;

    /**
     * Field defaults are copied from the static values when the object is built, so a later
     * reloadSysProps does not change existing contexts.
     */
    private int window = nQueueReaderContext.DEFAULT_WINDOW_SIZE;
    private boolean infiniteWindow = false;
    private boolean maintainPriority;
    private long myTimeout = 1;
    private int myPeekBatchSize = nQueueReaderContext.DEFAULT_BATCH_SIZE;

    /**
     * <P>
     * Creates a reader context with a selector and a timeout value of 0.
     * <P>
     *
     * @param selector
     *            The selector string to use . This will be used when selecting data.
     */
    public nQueueReaderContext(final String selector) {
        // Delegates with a timeout of 0.
        this(selector, 0);
    }

    /**
     * <P>
     * Creates a reader context with a selector and timeout value.
     * <P>
     *
     * @param selector
     *            The selector string to use . This will be used when selecting data.
     * @param timeout
     *            Default timeout to use on reader operations
     */
    public nQueueReaderContext(final String selector, final long timeout) {
        this.listener = null;
        this.selector = selector;
        myTimeout = timeout;
    }

    public nQueueReaderContext(final nEventListener listener) {
        // These delegate to the four-argument form, which fixes the timeout at 1; selector-only
        // forms use a window of 0.
        this(listener, null, nQueueReaderContext.DEFAULT_WINDOW_SIZE, 1);
    }

    public nQueueReaderContext(final nEventListener listener, final int window) {
        this(listener, null, window, 1);
    }

    public nQueueReaderContext(final nEventListener listener, final String selector) {
        this(listener, selector, 0, 1);
    }

    /**
     * This constructor leaves the timeout at its field default of 1.
     */
    public nQueueReaderContext(final nEventListener listener, final String selector, final int window) {
        this.listener = listener;
        this.selector = selector;
        this.window = window;
    }

    public nQueueReaderContext(final nEventListener listener, final String selector, final int window,
                               final long timeout) {
        this.listener = listener;
        this.selector = selector;
        this.window = window;
        myTimeout = timeout;
    }

    /**
     * Keeps all defaults: no selector, no listener, the default window and a timeout of 1.
     */
    public nQueueReaderContext() {
    }

    /**
     * <P>
     * Retrieves the selector property
     * <P>
     *
     * @return The selector string to use. This will be used when selecting data.
     */
    public String getSelector() {
        return this.selector;
    }

    /**
     * <P>
     * Sets the selector for the queue reader context to use when connecting to the queue
     * <P>
     *
     * @param selector
     *            The selector string to use . This will be used when retrieving data.
     */
    public void setSelector(final String selector) {
        this.selector = selector;
    }

    /**
     * <P>
     * Retrieves the listener object from the queue reader context
     * <P>
     *
     * @return The nEventListener object for this reader context
     */
    public nEventListener getListener() {
        return this.listener;
    }

    public void setListener(final nEventListener listener) {
        this.listener = listener;
    }

    public int getPeekBatchSize() {
        return this.myPeekBatchSize;
    }

    public void setPeekBatchSize(final int batchSize) {
        this.myPeekBatchSize = batchSize;
    }

    public int getWindow() {
        return this.window;
    }

    public void setInfiniteWindow(final boolean infiniteWindow) {
        this.infiniteWindow = infiniteWindow;
    }

    public boolean isInfiniteWindow() {
        return this.infiniteWindow;
    }

    public void setWindow(final int window) {
        this.window = window;
    }

    /**
     * Retrieve the timeout value to be used for all reader operations if none
     * is explicitly set
     *
     * @return long
     */
    public long getTimeout() {
        return myTimeout;
    }

    /**
     * Set the timeout to use for all reader operations if none is explicitly set
     *
     * @param timeout
     */
    public void setTimeout(final long timeout) {
        myTimeout = timeout;
    }
}
