/*
 * Collects error messages by connection index, keeping each distinct message only once per index,
 * and answers questions about which messages were seen for a given connection.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionWrapper  {

    private Map<Integer, List<String>> exceptionMap = new HashMap<>();

    /**
     * Messages are compared with equals, so a repeated message for the same index is not added
     * again. The first message for an index creates its list.
     */
    public void add(String message, int connectionIndex){
        List<String> messages = exceptionMap.get(connectionIndex);
        if(messages != null) {
            if(!messages.contains(message))
                messages.add(message);
        } else {
            List<String> exceptionMessage = new ArrayList<>();
            exceptionMessage.add(message);
            exceptionMap.put(connectionIndex, exceptionMessage);
        }

    }

    public boolean containsKey(int key) {
        return exceptionMap.containsKey(key);
    }

    /**
     * add never stores a null list, so this answers the same as containsKey.
     */
    public boolean containsException(int connectionIndex){
        List<String> exception = exceptionMap.get(connectionIndex);
        if(exception != null)
            return true;
        return false;
    }

    public boolean contaisSingleException(String message, int connectionIndex){
        List<String> exceptions = exceptionMap.get(connectionIndex);
        if(exceptions != null)
            return exceptions.contains(message);
        return false;
    }

    /**
     * True only if every entry in messages is found for the index. An empty array gives false
     * because the loop never runs. A repeated entry counts each time, so {"a","a"} against a
     * stored "a" gives 2 == 2, which is true.
     */
    public boolean containsAll(String[] messages, int connectionIndex){
        boolean result = false;
        int count = 0;
        for(String message : messages) {
            if ((exceptionMap.containsKey(connectionIndex)) && exceptionMap.get(connectionIndex).contains(message)) {
                count++;
            }
            if(count == messages.length) {
                result = true;
            }
        }
        return result;
    }

}
