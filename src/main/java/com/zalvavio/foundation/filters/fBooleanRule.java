/*
 * A rule whose outcome is either a fixed boolean or, when built from another rule, an equal or
 * not-equal test between two booleans, optionally negated.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/** 
 * Compares one BooleanRule against another.
 */
public class fBooleanRule extends fEventRule
{
    private boolean myVal;
    private boolean myLHS;
    /**
     * -1 marks the single-value form built by the first constructor.
     */
    private int myOp = -1;
    private boolean myNegate = false;

    /**
     * Create this BooleanRule
     * @param val required value of the fBooleanRule.
     */
    public fBooleanRule(boolean val)
    {
        this.myVal = val;
    }

    /**
     * Copies the other rule's value at construction, so the rule object itself is not kept.
     */
    public fBooleanRule(fBooleanRule rule, boolean val, int operator, boolean not)
    {
        this.myVal = val;
        this.myLHS = rule.myVal;
        this.myOp = operator;
        this.myNegate = not;
    }

    public boolean isMatch(String key, fEventDictionary dict, byte[] data)
    {
        boolean rc = true;
        // The fixed form returns its value with no negation step.
        if (myOp == -1)
            return myVal;
        else
        {
            // An operator other than Equals or NotEqual leaves rc true. For example, a left value
            // true, myVal false and Equals give false, and true when negated.
            switch (myOp)
            {
            case fEventRuleConstants.Equals: // equal
                rc = myVal == myLHS;
                break;
            case fEventRuleConstants.NotEqual: // not equal
                rc = myVal != myLHS;
                break;
            }
        }
        if (myNegate)
            return !rc;
        return rc;
    }

    public boolean compareTo(fRule rule)
    {
        return false;
    }

    public boolean getValue()
    {
        return myVal;
    }
}
