/*
 * A comparison rule: resolves a left and a right operand against an event, then compares them with
 * fEventNumericFilters.compare using the stored operator code. myNegate inverts the result. A
 * String operand in single quotes is a literal and loses its quotes, any other String is resolved
 * through convert, and an fOperation operand is replaced by its getValue result.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fArithmeticRule extends fEventRule
{
    private Object myLHS;
    private Object myRHS;
    private int myOperation;
    private boolean myNegate = false;
    
    public fArithmeticRule( Object lhs , int op , Object rhs , boolean not )
    {
        myOperation = op;
        myRHS = rhs;
        myLHS = lhs;
        myNegate = not;
    }
    
    
    /**
     * Negation is applied after local, so a comparison that fails because an operand is missing
     * becomes a match when negated.
     */
    public boolean isMatch( String key , fEventDictionary dict , byte[] data )
    {
        boolean rc = local(key,dict,data);
        if (myNegate)
            return !rc;

        return rc;
    }

    
    public boolean local( String key , fEventDictionary dict , byte[] data )
    {
        Object lhs = myLHS;
        Object rhs = myRHS;
        if (lhs instanceof String)
        {
            String s = (String) lhs;
            // For example, "'abc'" becomes the literal "abc", while "price" (no quotes) goes to
            // convert.
            if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                lhs = s.substring(1, s.length() - 1);
            else
                lhs = fEventNumericFilters.convert(lhs, key, dict, data);
        }
        if (rhs instanceof String)
        {
            String s = (String) rhs;
            if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                rhs = s.substring(1, s.length() - 1);
            else
                rhs = fEventNumericFilters.convert(rhs, key, dict, data);
        }
        // Tests the original fields, not the already resolved locals. A String is never an
        // fOperation, so the two steps never both apply to one side.
        if (myLHS instanceof fOperation)
            lhs = ((fOperation) myLHS).getValue(key, dict, data);
        if (myRHS instanceof fOperation)
            rhs = ((fOperation) myRHS).getValue(key, dict, data);
        
        // A value that cannot be resolved (for example a missing field, or an fOperation returning
        // null) fails the comparison when a dictionary is present. With no dictionary at all, the
        // rule matches.
        if (rhs == null || lhs == null)
        {
            if (dict == null)
                return true;
            else
                return false;
        }
        // A numeric pair compares as numbers. A number against a String compares both as text, so
        // 5L against "'5'" compares "5" with "5". A number against any other type falls through to
        // false.
        if (lhs instanceof Double)
        {
                if (rhs instanceof Double)
                    return fEventNumericFilters.compare(((Double) lhs).doubleValue(),
                            ((Double) rhs).doubleValue(), myOperation);
                if (rhs instanceof Long)
                    return fEventNumericFilters.compare(((Double) lhs).doubleValue(),
                            ((Long) rhs).longValue(), myOperation);
                if (rhs instanceof String)
                    return fEventNumericFilters.compare(lhs.toString(),
                            rhs.toString(), myOperation);
        }
        else if (lhs instanceof Long)
            {
                if (rhs instanceof Double)
                    return fEventNumericFilters.compare(((Long) lhs).longValue(),
                            ((Double) rhs).doubleValue(), myOperation);
                if (rhs instanceof Long)
                    return fEventNumericFilters.compare(((Long) lhs).longValue(),
                            ((Long) rhs).longValue(), myOperation);
                if (rhs instanceof String)
                    return fEventNumericFilters.compare(lhs.toString(),
                            rhs.toString(), myOperation);
         } else if (lhs instanceof String)
         {
            // A String left side always compares as text, whatever type the right side is.
            return fEventNumericFilters.compare(lhs.toString(), rhs.toString(),
                    myOperation);
         }
        return false;
    }

    /**
     * Always false, so this rule is never reported as equal to another rule.
     */
    public boolean compareTo(fRule rule)
    {
        return false;
    }

    /**
     * Prints the right operand first, then the operator as its raw int code, then the left
     * operand.
     */
    public String toString(int off)
    {
        String rc = "";
        rc += myRHS.toString() + " " + myOperation + " " + myLHS.toString();
        return rc;
    }
    
    public Object getLHS()
    {
        return myLHS;
    }
    
    public Object getRHS()
    {
        return myRHS;
    }
}
