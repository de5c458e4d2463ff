package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Heartbeat event carrying a latency value together with the min and max
 * latency.
 *
 */
public class nHeartBeat extends nEvent {
    private int myLatency ;
    private int myMin;
    private int myMax;
    
    public  nHeartBeat ( ) {
        // Latency fields stay 0 until performRead fills them.
        super ( 65) ;
    }
    
    
    /**
     * get how long the latency took
     * @return how long the latency took
     */
    public int getLatency(){
        return myLatency;
    }

    
    /**
     * Constructs a heartbeat with the given latency values.
     *
     * @param latency the latency
     * @param min     min latency
     * @param max     max latency
     */
    public  nHeartBeat ( int latency , int min, int max) {
        super ( 65) ;
        myLatency = latency;
        myMin = min;
        myMax = max;
    }
    
    public String getEventName() {
        return "HeartBeat";
    }


    /**
     * Read object's state from an input stream
     *
     * @param in stream to read from
     * @throws IOException if error occurs reading from stream
     */
    protected void performRead(fEventInputStream in) throws IOException {        
        // Unlike the other events shown here, performRead does not call super, so no parent fields
        // precede the three ints.
        myLatency  = in.readInt();
        myMin  = in.readInt();
        myMax  = in.readInt();
    }
    
    /**
     * Write object's state to an output stream
     *
     * @param out stream to write to
     * @throws IOException if error occurs writing to stream
     */
    protected void performWrite(fEventOutputStream out) throws IOException {
        // Order latency, min, max must match performRead.
        out.writeInt(myLatency);
        out.writeInt(myMin);
        out.writeInt(myMax);
    }

}
