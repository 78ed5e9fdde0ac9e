// Stand-in for the host's terminal clause (field, operator, operand), written from this project's calls.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause extends Clause
{
    String getName();

    Operator getOperator();

    Operand getOperand();
}
