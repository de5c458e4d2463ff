package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * One application plug-in of an HTTP interface: its name and the path it is mounted on, written
 * with the interface's fHTTPConfig.
 */
public class fPluginConfig implements fExternalable
{
    /**
     * Both stay null until readExternal; there are no setters.
     */
    private String myName;
    private String myMountPath;

    /**
     * Name first, then mount path; readExternal reads them back in the same order.
     */
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeString(myName);
        out.writeString(myMountPath);
    }

    public void readExternal(fEventInputStream in) throws IOException
    {
        myName = in.readString();
        myMountPath = in.readString();
    }
}
