/*
 * Configures an HTTP driver on top of the base driver settings: plugin configs, long-poll delays,
 * custom headers, cross-origin origins and credentials, and a GZIP size threshold. Its stream
 * methods first run the base format, whose flags decide which HTTP sections follow. Then come a
 * plugin list and, when native comet is allowed, the delays, headers, CORS and GZIP sections. The
 * allowed-origins text is parsed lazily into a cached array, and setAllowedOrigins clears that
 * cache.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

public class fHTTPConfig extends fBaseDriverConfig
{

    private Vector<fPluginConfig> plugins  = new Vector<fPluginConfig>();

    private Long AjaxLPActiveDelay = 100L;

    private Long AjaxLPIdleDelay = 60000L;

    private ArrayList<fCustomHeader> myCustomHeaders = new ArrayList<>();

    /**
     * Defaults to "*", which getAllowedOriginsAsArray turns into the all-origins flag instead of
     * an array.
     */
    private String myAllowedOrigins = "*";

    /**
     * Caches the trimmed comma-separated entries; it is built on first request and dropped by
     * setAllowedOrigins.
     */
    private String[] myAllowedOriginsArray ;

    /**
     * Becomes true only inside getAllowedOriginsAsArray, when the text trims to "*".
     */
    private boolean  myAllowedOriginsAll;

    private boolean myAllowCrossOriginCredentials =  true;
    
    private int myMinimumBytesBeforeGZIP  = 1000;

    public fHTTPConfig()
    {
        super();
    }

    public fHTTPConfig(String aName, String anAdapter, int aPort)
    {
        // Defaults to protocol nhp with auto start on, through the private constructor.
        this(aName, anAdapter, aPort, true);
    }

    private fHTTPConfig(String aName, String anAdapter, int aPort, boolean anAutoStart)
    {
        this(aName, fConnectionDetails.PROTOCOL_IDENTIFIER.nhp, anAdapter, aPort, anAutoStart);
    }

    protected fHTTPConfig(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, String anAdapter, int aPort, boolean anAutoStart)
    {
        super(aName, protocolIdentifier, anAdapter, aPort, anAutoStart);
    }


    public fHTTPConfig(fHTTPConfig config) {

    }

    public Vector<fPluginConfig> getPlugin()
    {
        // Returns the live vector, so callers' changes show up in later writes.
        return plugins;
    }

    public void setPlugin(Vector<fPluginConfig> plugins)
    {
        this.plugins = plugins;
    }

    public boolean isHTTP11Enabled()
    {
        return enableHTTP1_1;
    }

    public void setHTTP11Enabled(boolean isEnabled)
    {
        this.enableHTTP1_1 = isEnabled;
    }

    public boolean isWebSocketEnabled()
    {
        return enableWebSockets;
    }

    public void setWebSocketEnabled(boolean isEnabled)
    {
        this.enableWebSockets = isEnabled;
    }

    public Long getAjaxLPActiveDelay() {
        return AjaxLPActiveDelay;
    }

    public void setAjaxLPActiveDelay(Long ajaxLPActiveDelay) {
        AjaxLPActiveDelay = ajaxLPActiveDelay;
    }

    public Long getAjaxLPIdleDelay() {
        return AjaxLPIdleDelay;
    }

    public void setAjaxLPIdleDelay(Long ajaxLPIdleDelay) {
        AjaxLPIdleDelay = ajaxLPIdleDelay;
    }

    public String getAllowedOrigins() {
        return myAllowedOrigins;
    }

    public String[] getAllowedOriginsAsArray(){
        // Parses only when neither a cache nor the all flag exists. For " a.com , b.com" the
        // result is {"a.com", "b.com"}. For " * " it sets the all flag and returns null, and keeps
        // returning null until setAllowedOrigins resets state; a null origin string also gives
        // null. isAllowedAllOrigins reads the flag, so it is only accurate after this method has
        // run.
        if ( !myAllowedOriginsAll ) {
            if (myAllowedOrigins != null) {
                if (myAllowedOriginsArray == null) {
                    if (myAllowedOrigins.trim().equals("*")) {
                        myAllowedOriginsAll = true;
                    } else {
                        myAllowedOriginsArray =   myAllowedOrigins.split(",");
                        for (int i = 0; i < myAllowedOriginsArray.length; i++) {
                            myAllowedOriginsArray[i] = myAllowedOriginsArray[i].trim();
                        }
                    }
                }
            }
        }
        return myAllowedOriginsArray;

    }

    public boolean isAllowedAllOrigins(){

        return myAllowedOriginsAll;
    }

    public void setAllowedOrigins(String aAllowedOrigins) {
        myAllowedOrigins = aAllowedOrigins;
        // Both caches are reset, so the next getAllowedOriginsAsArray call reparses the new text.
        myAllowedOriginsArray = null;
        myAllowedOriginsAll =  false;
    }

    public boolean isAllowCrossOriginCredentials() {
        return myAllowCrossOriginCredentials;
    }

    public void setAllowCrossOriginCredentials(boolean aAllowCrossOriginCredentials) {
        myAllowCrossOriginCredentials = aAllowCrossOriginCredentials;
    }

    public boolean getEnableGZIP()
    {
        return myEnableGZIP;
    }

    public void setEnableGZIP(boolean enableGZIP) {
        myEnableGZIP = enableGZIP;
    }
    
    public int getMinimumBytesBeforeGZIP()
    {
        return myMinimumBytesBeforeGZIP;
    }
    
    public void setMinimumBytesBeforeGZIP(int byteCount)
    {
        myMinimumBytesBeforeGZIP = byteCount;
    }
    
    
    public boolean isNativeCometAllowed()
    {
        return nativeCometAllowed;
    }

    public void setNativeCometAllowed(boolean nativeCometAllowed)
    {
        this.nativeCometAllowed = nativeCometAllowed;
    }


    public ArrayList<fCustomHeader> getCustomHeaders()
    {
        return myCustomHeaders;
    }

    public void setCustomHeaders(ArrayList<fCustomHeader> aCustomHeaders)
    {
        myCustomHeaders = aCustomHeaders;
    }
    @Override
    public boolean deepEquals(Object other){
        if ( other instanceof fHTTPConfig){
            fHTTPConfig config = (fHTTPConfig) other;
            // Adds the HTTP fields to the base comparison, which runs only when other is also an
            // fHTTPConfig.
            return super.deepEquals(other) &&
                         Objects.equals( this.AjaxLPActiveDelay,config.AjaxLPActiveDelay) &&
                         Objects.equals( this.AjaxLPIdleDelay,config.AjaxLPIdleDelay) &&
                         Objects.equals( this.myCustomHeaders,config.myCustomHeaders) &&
                         Objects.equals( this.myAllowedOrigins  ,config.myAllowedOrigins) &&
                         Arrays.equals( this.myAllowedOriginsArray,config.myAllowedOriginsArray)  &&
        this.myAllowedOriginsAll == config.myAllowedOriginsAll &&
        this.myAllowCrossOriginCredentials == config.myAllowCrossOriginCredentials &&
        this.myMinimumBytesBeforeGZIP == config.myMinimumBytesBeforeGZIP;
                         
        }
        return false;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        // Both flags must be set before super.writeExternal, which packs them into its extra long;
        // readers rely on them to know which sections follow. hasCORSConfig is always true on
        // write.
        hasExtraConfig = !(myCustomHeaders == null || myCustomHeaders.size() == 0);
        hasCORSConfig  = true;
        super.writeExternal(out);
        // Plugins follow the base data as a count, then each plugin's own format; this section is
        // written whatever the flags.
        out.writeInt(plugins.size());
        for(int x = 0; x < plugins.size(); x++)
        {
            fPluginConfig cfg= plugins.elementAt(x);
            cfg.writeExternal(out);
        }
        // The rest is written only when native comet is allowed, matching the flag the reader has
        // just decoded; headers, CORS or GZIP values set while it is off are not sent.
        if ( nativeCometAllowed) {
            out.writeLong(getAjaxLPActiveDelay());
            out.writeLong(getAjaxLPIdleDelay());
            // An empty string here and an int 0 below are written, then read and discarded, so
            // both sides stay in step.
            out.writeString("");
            if ( hasExtraConfig)
            {
                out.writeInt(myCustomHeaders.size());
                for (fCustomHeader header : myCustomHeaders)
                {
                    header.writeExternal(out);
                }
            }
            if ( hasCORSConfig){
                // A null origin string is written as an empty string, so it reads back as ""
                // rather than null.
                out.writeString(myAllowedOrigins == null ? "" : myAllowedOrigins);
                out.writeBoolean(myAllowCrossOriginCredentials);
                out.writeInt(0);
            }
            // The threshold is sent only with GZIP on; otherwise the reader keeps its current
            // value, which defaults to 1000.
            if ( myEnableGZIP) {
                out.writeInt(getMinimumBytesBeforeGZIP());
            }
        };
    }

    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);

        // Plugins here and custom headers below are appended to the current collections, so
        // reading into a used instance adds to what it already holds.
        int cfgCount = in.readInt();
        for(int x = 0; x < cfgCount; x++)
        {
            fPluginConfig cfg= new fPluginConfig();
            cfg.readExternal(in);
            plugins.addElement(cfg);
        }
        // These checks use nativeCometAllowed, hasExtraConfig, hasCORSConfig and myEnableGZIP as
        // just decoded by super.readExternal, which is why that call runs first.
        if ( nativeCometAllowed) {
            setAjaxLPActiveDelay(in.readLong());
            setAjaxLPIdleDelay(in.readLong());
            in.readString();
            if ( hasExtraConfig) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    fCustomHeader header = new fCustomHeader();
                    header.readExternal(in);
                    myCustomHeaders.add(header);
                }

            }
            if ( hasCORSConfig){
                myAllowedOrigins  = in.readString();
                myAllowCrossOriginCredentials = in.readBoolean();
                in.readInt();
            }
            if ( myEnableGZIP ){
                setMinimumBytesBeforeGZIP( in.readInt() );
            }


        };
    }

}
