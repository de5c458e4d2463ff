package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;

import java.util.List;

/**
 * Helpers shared by the horizontal scalability classes.
 */
public class HSCommonHelper
{
    /**
     * Only static helpers are provided, so no instances are created.
     */
    private HSCommonHelper()
    {
    }

    /**
     * @return the session info of every connection, in connection order, for log messages
     */
    public static String createHSSessionInfo(List<ClientConnectionManager> connectionManagers)
    {
        // An empty list gives "[]", and three connections give three session infos separated by ",
        // ".
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < connectionManagers.size(); i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(connectionManagers.get(i).getSessionInfo());
        }
        return sb.append("]").toString();
    }
}
