// Stand-in for the host's JQL function, written from this project's calls.
package com.atlassian.jira.jql.function;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A function that may stand as the operand of a JQL clause, e.g. {@code issue in name(arg, ...)}.
 */
public interface JqlFunction
{
    @Nonnull
    MessageSet validate(ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause);

    @Nonnull
    MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause);

    @Nonnull
    List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause);

    int getMinimumNumberOfExpectedArguments();

    @Nonnull
    JiraDataType getDataType();
}
