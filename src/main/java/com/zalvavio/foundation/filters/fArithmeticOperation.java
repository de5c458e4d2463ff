/*
 * Evaluates one binary arithmetic node (+, -, *, /) over two operands. Each operand may be a
 * literal, a field reference or a nested fOperation, and is resolved through
 * fEventNumericFilters.convert at evaluation time. The operator string becomes a code from 0 to 4.
 * That code selects the arithmetic in getValue and indexes the operations array in toString. The
 * static helpers put the codes into two precedence groups: 0 to 2 (no-op, +, -) and 3 to 4 (*, /).
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fArithmeticOperation implements fOperation
{
    protected Object lhs;
    protected Object rhs;
    protected int operation;
    
    /**
     * Indexed by the operation code, so the order must match the constants below. "#" stands for
     * the no-op code 0.
     */
    final static String[] operations = new String[] {"#", "+", "-" , "*", "/"};
    
    protected static final int lhs_noop  = 0;
    protected static final int lhs_plus  = 1;
    protected static final int lhs_minus = 2;
    protected static final int lhs_times = 3;
    protected static final int lhs_divide = 4;

    /**
     * Returns true only when both operators fall in the same group. For example, ("+", "-") gives
     * codes 1 and 2, so true. ("+", "*") gives 1 and 3, so false. An unknown operator maps to 0
     * and groups with + and -.
     */
    public static boolean precedenceCheck( String op1 , String op2 )
    {
        int varA = getOperationVal(op1);
        int varB = getOperationVal(op2);
        
        if ( (varA < 3 && varB > 2) || (varA > 2 && varB < 3) )
            return false;
        
        return true;
    }
    
    /**
     * Takes rhs before lhs, the reverse of the field order, so callers must pass the right operand
     * second.
     */
    public fArithmeticOperation( String op , Object rhs , Object lhs)
    {
        this.rhs = rhs;
        this.lhs = lhs;
        operation = getOperationVal( op);
    }
    
    /**
     * Returns 0 for +, - or any unknown operator, and 1 for * and /.
     */
    public static int getPrecedenceOrdering( String op )
    {
        int var = getOperationVal(op);
        
        if ( var < 3)
            return 0;
        else
            return 1;
    }
    
    /**
     * Any string other than the four symbols falls back to lhs_noop, which makes getValue return
     * null. op must not be null.
     */
    public static int getOperationVal( String op )
    {
        if ( op.equalsIgnoreCase("+") )
            return lhs_plus;
        else
            if ( op.equalsIgnoreCase("-") )
                return lhs_minus;
            else
                if ( op.equalsIgnoreCase("*") )
                    return lhs_times;
                else
                    if ( op.equalsIgnoreCase("/") )
                        return lhs_divide;
                    else
                        return lhs_noop;
    }
    
    /**
     * The result type follows Java promotion: Long with Long stays Long, and any mix with Double
     * gives Double. For example, 7L / 2L gives 3L, while 7L / 2.0 gives 3.5. Any other type on
     * either side (for example a String or null) or the no-op code leaves the result null.
     */
    public Object getValue(String key, fEventDictionary dict,
            byte[] data)
    {
        Object a = fEventNumericFilters.convert(lhs, key, dict, data);
        Object b = fEventNumericFilters.convert(rhs, key, dict, data);
        //check the type of A and the type of B
        
        Number result = null;
        if (a instanceof Long)
        {
            if (b instanceof Long)
            {
                switch ( operation)
                {
                    case( lhs_plus):
                        result = ((Long)a) + ((Long)b);
                        break;
                    case( lhs_minus):
                        result = ((Long)a) - ((Long)b);
                       break;
                    case( lhs_times):
                        result = ((Long)a) * ((Long)b);
                       break;
                    case( lhs_divide):
                        // Long division truncates toward zero and throws ArithmeticException when
                        // b is 0. Long overflow in the other cases wraps without error.
                        result = ((Long)a) / ((Long)b);
                       break;
                }
            }
            if (b instanceof Double)
            {
                switch ( operation)
                {
                    case( lhs_plus):
                        result = ((Long)a) + ((Double)b);
                        break;
                    case( lhs_minus):
                        result = ((Long)a) - ((Double)b);
                       break;
                    case( lhs_times):
                        result = ((Long)a) * ((Double)b);
                       break;
                    case( lhs_divide):
                        // Division with a Double operand does not throw. Dividing by 0.0 gives
                        // Infinity or NaN.
                        result = ((Long)a) / ((Double)b);
                       break;
                }
            }
        }
        else
            if (a instanceof Double)
            {
               if (b instanceof Long)
               {
                    switch ( operation)
                    {
                        case( lhs_plus):
                            result = ((Double)a) + ((Long)b);
                            break;
                        case( lhs_minus):
                            result = ((Double)a) - ((Long)b);
                           break;
                        case( lhs_times):
                            result = ((Double)a) * ((Long)b);
                           break;
                        case( lhs_divide):
                            result = ((Double)a) / ((Long)b);
                           break;
                    }
               }
               if (b instanceof Double)
               {
                    switch ( operation)
                    {
                        case( lhs_plus):
                            result = ((Double)a) + ((Double)b);
                            break;
                        case( lhs_minus):
                            result = ((Double)a) - ((Double)b);
                           break;
                        case( lhs_times):
                            result = ((Double)a) * ((Double)b);
                           break;
                        case( lhs_divide):
                            result = ((Double)a) / ((Double)b);
                           break;
                    }
               }
            }
        
        return result;
    }
    
    /**
     * Only the left operand is inspected: a left + or - node under this * or / node is reported by
     * printing a message, and nothing is thrown or changed.
     */
    public  void validate()
    {
        if ( lhs instanceof fArithmeticOperation)
        {
            fArithmeticOperation tempA = (fArithmeticOperation) lhs;
            
            //if last was + or - and new is * or / 
            if ( (tempA.operation == lhs_plus || tempA.operation == lhs_minus) &&
                    ( operation > 2 ) )
                    System.out.println("Precedence Error");
        }
    }
    
    /**
     * Prints the left operand, the symbol and the right operand in brackets. Both operands must be
     * non-null.
     */
    public String toString() 
    {
        return "[" + lhs.toString() + " " + operations[operation] + " " + rhs.toString() + "]";
    }
}
