/*
 * Callback interface that receives an nEvent through execute.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

public interface nMulticastEventCallback
{
    public void execute(nEvent event);
}
