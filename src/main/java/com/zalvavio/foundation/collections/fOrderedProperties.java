package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.base.fException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * A simple properties collection that rejects duplicate keys and can be
 * loaded from an InputStream and stored to an OutputStream
 */
public class fOrderedProperties implements Serializable
{
    /**
     * A Hashtable keeps no insertion order, so keys(), list() and store() enumerate in hash order,
     * not file order.
     */
    private java.util.Hashtable<String,String> props = new java.util.Hashtable<String,String>();

    /**
     * Remove a named element from the properties
     * @param aKey the property name
     * @exception Exception if the element does not exist
     */
    public void remove(String aKey) throws Exception
    {
        if (!props.containsKey(aKey))
        {
            // A missing key is an error rather than a no-op, unlike Hashtable.remove.
            throw new fException(aKey + " not found !");
        }
        props.remove(aKey);
    }

    /**
     * Returns the number of entries in the properties
     * @return int the size of the Properties
     */
    public int size()
    {
        return props.size();
    }

    /**
     * Returns the value of the requested element
     * @param aKey the property name
     * @return String the value
     * @exception Exception if the element does not exist
     */
    public String getProperty(String aKey) throws Exception
    {
        if (!props.containsKey(aKey))
        {
            throw new fException(aKey + " not found !");
        }
        return props.get(aKey);
    }

    /**
     * Does an element exist with the properties
     * @param aKey the property name
     * @return boolean true if it exists otherwise false
     */
    public boolean containsKey(String aKey)
    {
        return props.containsKey(aKey);
    }

    /**
     * List the contents of the Properties to PrintStream
     * @param aStream the PrintStream to list to
     */
    public void list(PrintStream aStream)
    {
        Enumeration enume = props.keys();
        while (enume.hasMoreElements())
        {
            String str = (String) enume.nextElement();
            // A null value can never be stored in a Hashtable, so toString() here always has a
            // value to work on.
            String element = props.get(str).toString();
            aStream.println(str + "\t\t=\t\t" + element);
        }
    }

    /**
     * Put an property into the Properties collection
     * @param aKey the property name
     * @param aValue the value for this property
     * @exception Exception if an element already exists with the same name
     */
    public void put(String aKey, String aValue) throws Exception
    {
        setProperty(aKey, aValue);

    }

    /**
     * Put an property into the Properties collection
     * @param aKey the property name
     * @param aValue the value for this property
     * @exception Exception if an element already exists with the same name
     */
    public void setProperty(String aKey, String aValue) throws Exception
    {
        if (props.containsKey(aKey))
        {
            // A key can only be written once; it must be removed before it is set again.
            throw new fException(aKey + " already found within fOrderedProperties");
        }
        props.put(aKey, aValue);
    }

    /**
     * Return an Enumeration of all the keys within the collection
     * @return Enumeration the list of keys
     */
    public Enumeration keys()
    {
        return props.keys();
    }

    /**
     * Load properties from an already open InputStream
     * @param aStream the stream to read from
     * @exception Exception if an error occurs
     */
    public void load(InputStream aStream) throws Exception
    {
        // The existing properties are replaced before reading, so a failure midway leaves only the
        // entries read so far.
        props = new java.util.Hashtable<String,String>();
        // Uses the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(aStream));
        String line = null;
        while ((line = br.readLine()) != null)
        {
            String key = null;
            String value = null;
            // Only lines starting with # at the very first character are comments; an indented #
            // line is parsed as a property.
            if ((line.equals(""))||(line.startsWith("#")))
            {
                continue;
            }
            // The key is the first token; everything after the = that follows it, further = signs
            // included, is the value.
            StringTokenizer st = new StringTokenizer(line, "=");
            if (st.countTokens()<1)
            {
                // A line made only of = yields no token and so has no key.
                throw new fException("malformed property line !");
            }
            key =  st.nextToken();
            // Only one space is trimmed at each end, so "key  =  v" keeps a space in both the key
            // and the value.
            if (key.endsWith(" ")) key = key.substring(0, key.length()-1);
            if (key.startsWith(" ")) key = key.substring(1, key.length());
            value = st.hasMoreTokens() ? st.nextToken("").substring(1) : "";
            if (value.endsWith(" ")) value = value.substring(0, value.length()-1);
            if (value.startsWith(" ")) value = value.substring(1, value.length());
            // A key that repeats within the stream makes load fail with an exception.
            setProperty(key,value);
        }
    }

    /**
     * Store properties to OutputStream
     * @param aStream the stream the properties will be written to
     * @param aComment the header string
     * @exception Exception if an error occurs 
     */
    public void store(OutputStream aStream, String aComment) throws Exception
    {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(aStream));
        if (aComment.startsWith("#")) {
           bw.write(aComment); bw.newLine(); bw.flush();
        } else {
           bw.write("# "+aComment); bw.newLine(); bw.flush();
        }
        Enumeration s = props.keys();
        while (s.hasMoreElements())
        {
            String key = (String) s.nextElement();
            Object o = props.get(key);
            // The map holds only strings, so this check never skips an entry.
            if (o instanceof fOrderedProperties) continue;
            String value = o.toString();
            // The output is written as key = value, which load reads back after trimming the
            // single spaces around =.
            bw.write(key + " = " + value);
            bw.newLine();
            bw.flush();
        }
    }
}
