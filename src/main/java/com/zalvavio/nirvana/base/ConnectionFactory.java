package com.zalvavio.nirvana.base;

/**
 * Creates and holds the connection factory. Allows overriding to override the default connection factory.
 */
public class ConnectionFactory
{
    private static DefaultConnectionFactory myConnectionFactory = new DefaultConnectionFactory();

    /**
     * Get the connection factory so that it can be used
     * @return the connection factory
     */
    public static DefaultConnectionFactory getConnectionFactory()
    {
        return myConnectionFactory;
    }

    /**
     * Allows you to override the default connection factory for custom connections
     * @param myConnectionFactory Custom Version of the Connection Factory
     */
    public static void setConnectionFactory(DefaultConnectionFactory myConnectionFactory)
    {
        // A factory whose allowOverride returns false is silently ignored, and the current factory
        // stays in place. A null argument throws.
        if ( myConnectionFactory.allowOverride() )
        {
            ConnectionFactory.myConnectionFactory = myConnectionFactory;
        }
    }
}
