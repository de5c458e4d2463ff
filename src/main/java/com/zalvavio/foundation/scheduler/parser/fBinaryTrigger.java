/*
 * Holds a parsed AND or OR node that joins two trigger subtrees. fLinker links both sides
 * recursively and picks the combining trigger by this operation code.
 */
package com.zalvavio.foundation.scheduler.parser;

public class fBinaryTrigger extends fMetaTrigger
{
    public final static int AND =1;
    public final static int OR =2;
    private fMetaTrigger myLHS;
    private fMetaTrigger myRHS;
    private int myOp;
    public fBinaryTrigger(fMetaTrigger lhs,fMetaTrigger rhs,int op)
    {
        myLHS=lhs;
        myRHS=rhs;
        myOp=op;
        myName = "Binary";
    }

    public fMetaTrigger getLHS()
    {
        return myLHS;
    }

    public fMetaTrigger getRHS()
    {
        return myRHS;
    }

    public int getOperation()
    {
        return myOp;
    }
}
