package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Defines a <code>fExternalable</code> the classes implementation 
 * defines the objects serialisation state.
 */
public interface fExternalable
{

    /** The size of a byte */
    public int sByteSize         = 1;
    /** The size of an int */
    public int sIntSize          = 4;
    /** The size of an long */
    public int sLongSize         = 8;
    /** The size of an float */
    public int sFloatSize        = 4;
    /** The size of an double */
    public int sDoubleSize       = 8;
    /** The size of the Pfstring header */
    public int sStringHeader     = 4;
    /** The size of the fByteArray header */
    public int sByteArrayHeader  = 4;
    /** The size of the boolean header */
    public int sBooleanSize      = 1;

    /**
     * Marshalls this objects persisted state
     * 
     * @param aOut the stream to marshall to
     * @throws IOException if an io error occurs
     */
    public void writeExternal( fEventOutputStream aOut ) throws IOException;

    /**
     * Unmarshalls this objects persisted state
     * 
     * @param aOut the stream to unmarshall from
     * @throws IOException if an io error occurs
     */
    public void readExternal( fEventInputStream aOut ) throws IOException;

    /**
     * This variant writes and reads the state of a separate object of type T, keeping
     * serialisation outside that class. The size constants above count bytes; for example, an int
     * plus a long is 12.
     */
    public interface fExternalableSerialization<T extends fExternalable>{

        /**
         * Marshalls this objects persisted state
         * 
         * @param aOut the stream to marshall to
         * @throws IOException if an io error occurs
         */
        public void writeExternal(fEventOutputStream aOut,T obj) throws IOException;

        /**
         * Unmarshalls this objects persisted state
         * 
         * @param aOut the stream to unmarshall from
         * @throws IOException if an io error occurs
         */
        public void readExternal( fEventInputStream aOut,T obj) throws IOException;
    }
}
