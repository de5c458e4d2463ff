package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.collections.Vector;

/**
 * This class holds the rules that define the messages
 * that an interested is a match for
 *
 */
public class fFilter implements fRule
{
    /** Bitwise OR */
    public static final int OR = 1;
    /** Bitwise EXCLUSIVE OR */
    public static final int XOR = 2;
    /** Bitwise AND */
    public static final int AND = 3;
    
    private final Vector<fRuleOperation> myRules = new Vector<>();
    
    private final String myName;
    
    /**
     * Constructs a new <code>fFilter</code>
     */
    public fFilter()
    {
        this("Unknown");
    }
    
    /**
     * Constructs a new <code>fFilter</code>
     * @param name The name to call the filter
     */
    public fFilter(String name)
    {
        myName = name;
    }
    
    /**
     * Gets the name of this filter
     * @return The name of the filter
     */
    public String getName()
    {
        return myName;
    }
    
    /**
     * Adds a <code>fRule</code> to the filter
     * using a bitwise AND
     * @param rule The <code>fRule</code> to add
     */
    public void addRule(fRule rule)
    {
        myRules.addElement(new fRuleOperation(fFilter.AND, rule));
    }
    
    /**
     * Adds a <code>fRule</code> to the filter
     * using the specified bitwise operation
     * @param rule The <code>fRule</code> to add
     * @param op The bitwise operation
     */
    public void addRule(fRule rule, int op)
    {
        myRules.addElement(new fRuleOperation(op, rule));
    }
    
    /**
     * Returns the <code>fRule</code>s stored in this filter
     * @return The filter's rules
     */
    public Vector<fRuleOperation> getRules()
    {
        // The live list is returned, so changes made by the caller alter this filter.
        return myRules;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean compareTo(fRule comp)
    {
        if (!(comp instanceof fFilter))
        {
            return false;
        }
        
        fFilter filter = (fFilter) comp;
       
        if (myRules.size() != filter.myRules.size())
        {
            return false;
        }
        
        for (int i=0;i<myRules.size();i++)
        {
            if (!myRules.elementAt(i).compareTo(filter.myRules.elementAt(i)))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
	public boolean isMatch(Object obj)
    {
        // The rules fold left to right starting from true, with no precedence between operators.
        // An empty filter matches everything.
        boolean match = true;
        for (int i=0;i<myRules.size();i++)
        {
            fRuleOperation ro = myRules.elementAt(i);
            int op = ro.getOperation();
            fRule rule = ro.getRule();
            switch(op)
            {            
	            case OR:
	                // OR evaluates its rule only when the result so far is false.
	                if (!match)
	                {
	                    match = rule.isMatch(obj);
	                }
	                break;
	            case XOR:
	                // XOR always evaluates its rule.
	                match ^= rule.isMatch(obj);
	                break;
	            case AND:
	                if (match)
	                {
	                    match = rule.isMatch(obj);
	                }
	                break;
	            default:
	            	// Unknown operators behave like AND.
	            	match = match && rule.isMatch(obj);
            }
        }
        return match;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return toString(0);
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString(int indent)
    {
        indent++;
        StringBuilder buff = new StringBuilder();
        // Each indent level adds two spaces here, whereas fRuleOperation adds one space per level.
        for (int i=0;i<indent*2;i++)
        {
        	buff.append(" ");
        }
        buff.append("<fFilter Name>").append(" = ").append(myName).append("\n");
        
        if (myRules.size() == 0) return buff.toString();
        
        for (int i=0;i<myRules.size();i++)
        {
            fRuleOperation ro = myRules.elementAt(i);
            buff.append("<class = ").append(ro.getRule().getClass().toString()).append(">");
            buff.append(ro.toString(indent));
        }
        return buff.toString();
    }
}
