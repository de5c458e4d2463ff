package com.zalvavio.foundation.filters;

import java.io.Serializable;

/**
 * This class wraps rules and bitwise operators into objects so
 * that complicated filters containing multiple rules can be defined
 *
 */
public final class fRuleOperation implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private final int myOperation;
    private final fRule myRule;
    
    /**
     * Constructs a new <code>fRuleOperation</code>
     * @param op The bitwise operation to be applied
     * @param rule The <code>fRule</code> to store
     */
    public fRuleOperation(int op, fRule rule)
    {
        myRule = rule;
        myOperation = op;
    }
    
    /**
     * Returns the bitwise operation for this <code>fRuleOperation</code>
     * @return The bitwise operation for this <code>fRuleOperation</code>
     */
    public int getOperation()
    {
        return myOperation;
    }
    
    /**
     * Returns the <code>fRule</code> for this <code>fRuleOperation</code>
     * @return The <code>fRule</code> for this <code>fRuleOperation</code>
     */
    public fRule getRule()
    {
        return myRule;
    }
    
    
    /**
     * Returns if this <code>fRuleOperation</code> compares to the one
     * given
     * @param rule The <code>fRuleOperation</code> to compare to
     * @return Whether the given <code>fRuleOperation</code>'s match
     */
    public boolean compareTo(fRuleOperation rule)
    {
        // Two operations are equal only when both the operator and the rule compare equal.
        if (myOperation != rule.myOperation)
        {
            return false;
        }
        
        // Rule equality is delegated to the rule, so some rules, such as fNotRule, never compare
        // equal.
        if (myRule.compareTo(rule.myRule))
        {
            return true;
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return toString(0);
    }
    
    /**
     * Returns the contents of this <code>fRuleOperation</code>
     * in a human readable format
     * @param indent The indent level to use
     * @return The contents of this <code>fRuleOperation</code>
     * in a human readable format
     */
    public String toString(int indent)
    {
        indent++;
        StringBuffer buff = new StringBuffer();
        // One space is written per indent level, after incrementing.
        for (int i=0;i<indent;i++)
        {
            buff.append(" ");
        }
        String result = buff.toString();
        switch(myOperation)
        {            
            case fFilter.OR:
                result += "OR ";
                break;
            case fFilter.XOR:
                result += "XOR ";
                break;
            // Any operator other than OR or XOR is printed as AND, matching how fFilter evaluates
            // unknown operators.
            default:
                result += "AND ";
                break;
        }
        
        result+=myRule.toString(indent);
        return result;
    }
   
    
}
