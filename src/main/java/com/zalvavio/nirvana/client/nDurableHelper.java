package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nBaseNamedObject;

/**
 * A helper class for converting base durables into client durables
 * 
 */
class nDurableHelper implements com.zalvavio.nirvana.base.clientimpl.nDurableHelper
{
    /**
     * Converts a nBaseNamedObject into a nDurable
     * 
     * @param topic the channel the durable is in
     * @param named the base durable
     * @return a nDurable
     */
    @Override
    public nDurable convert(nChannel topic, nBaseNamedObject named)
    {
        nDurable durable;
        // Shared is tested before serial, so an object reporting both is built as a shared
        // durable.
        if (named.isShared())
        {
            durable = new nSharedDurable(topic, named.getName(), named.getID(), named.getEID(), named.isPersistent(),
                named.getLength(), named.getSelector());
        }
        else if (named.isSerial())
        {
            durable = new nSerialDurable(topic, named.getName(), named.getID(), named.getEID(), named.isPersistent(),
                named.getLength(), named.getSelector());
        }
        else
        {
            // Neither shared nor serial becomes exclusive, and its selector is not passed on.
            durable = new nExclusiveDurable(topic, named.getName(), named.getID(), named.getEID(), named.isPersistent(),
                named.getLength());
        }
        return durable;
    }
}
