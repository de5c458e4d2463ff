/*
 * Carries one string as its entire body: performWrite writes myRNames and performRead reads it
 * back, with no request id, because the class extends nEvent rather than nSynchronous.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nServerRedirect extends nEvent
{
    private String myRNames;

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        out.writeString(myRNames);
    }

    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        myRNames = aStream.readString();
    }

    /**
     * This form leaves myRNames null until performRead or setRNAME fills it.
     */
    public nServerRedirect()
    {
        super(nEventFactory.SERVER_REDIRECT);
    }

    public nServerRedirect(String aRName)
    {
        this();
        myRNames = aRName;
    }

    public String getRNAME()
    {
        return myRNames;
    }

    public void setRNAME(String aRName)
    {
        myRNames = aRName;
    }

    @Override
    public String getEventName()
    {
        return "Server Redirection";
    }
}
