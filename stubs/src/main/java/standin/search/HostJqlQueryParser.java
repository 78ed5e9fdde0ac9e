// Stand-in for the host's JQL parser: a hand-written recursive descent parser, written from this project's calls.
package standin.search;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads JQL: {@code field operator operand} clauses joined by AND, OR and NOT with parentheses,
 * then an optional {@code ORDER BY field [ASC|DESC], ...}. Operators: =, !=, ~, !~, <, <=, >,
 * >=, IN, NOT IN, IS [NOT] EMPTY. Operands: quoted or unquoted values, value lists in
 * parentheses, EMPTY, and function calls {@code name(arg, ...)}.
 */
public class HostJqlQueryParser implements JqlQueryParser
{
    public HostJqlQueryParser()
    {
    }

    @Override
    public Query parseQuery(String jqlQuery) throws JqlParseException
    {
        String text = jqlQuery == null ? "" : jqlQuery;
        return new Parser(text, tokenize(text)).parse();
    }

    private enum TokenType
    {
        WORD, STRING, OPERATOR, OPEN, CLOSE, COMMA, END
    }

    private static final class Token
    {
        final TokenType type;
        final String text;
        final int position;

        Token(TokenType type, String text, int position)
        {
            this.type = type;
            this.text = text;
            this.position = position;
        }

        boolean isKeyword(String keyword)
        {
            return type == TokenType.WORD && text.equalsIgnoreCase(keyword);
        }

        String describe()
        {
            return type == TokenType.END ? "the end of the query" : "'" + text + "' at position " + (position + 1);
        }
    }

    private static List<Token> tokenize(String text) throws JqlParseException
    {
        List<Token> tokens = new ArrayList<>();
        int index = 0;
        while (index < text.length())
        {
            char character = text.charAt(index);
            if (Character.isWhitespace(character))
            {
                index++;
            }
            else if (character == '(')
            {
                tokens.add(new Token(TokenType.OPEN, "(", index++));
            }
            else if (character == ')')
            {
                tokens.add(new Token(TokenType.CLOSE, ")", index++));
            }
            else if (character == ',')
            {
                tokens.add(new Token(TokenType.COMMA, ",", index++));
            }
            else if (character == '"' || character == '\'')
            {
                index = readQuoted(text, index, tokens);
            }
            else if ("=!~<>".indexOf(character) >= 0)
            {
                String operator = String.valueOf(character);
                if (index + 1 < text.length())
                {
                    String pair = text.substring(index, index + 2);
                    if (pair.equals("!=") || pair.equals("!~") || pair.equals("<=") || pair.equals(">="))
                    {
                        operator = pair;
                    }
                }
                if (operator.equals("!"))
                {
                    // In this stub only the words AND, OR and NOT join clauses, and a lone '!' is
                    // an error, while Jira's JQL also accepts &&, &, ||, | and ! for them.
                    throw new JqlParseException("Unexpected '!' at position " + (index + 1) + ": expected '!=' or '!~'.");
                }
                tokens.add(new Token(TokenType.OPERATOR, operator, index));
                index += operator.length();
            }
            else if (JqlText.isUnquotedCharacter(character))
            {
                int start = index;
                while (index < text.length() && JqlText.isUnquotedCharacter(text.charAt(index)))
                {
                    index++;
                }
                String word = text.substring(start, index);
                if (word.equalsIgnoreCase("cf") && index < text.length() && text.charAt(index) == '[')
                {
                    int close = text.indexOf(']', index);
                    if (close < 0 || !text.substring(index + 1, close).trim().matches("\\d+"))
                    {
                        throw new JqlParseException("Malformed custom field reference at position " + (start + 1) + ": expected cf[number].");
                    }
                    word = "cf[" + text.substring(index + 1, close).trim() + "]";
                    index = close + 1;
                }
                tokens.add(new Token(TokenType.WORD, word, start));
            }
            else
            {
                throw new JqlParseException("Unexpected character '" + character + "' at position " + (index + 1) + ".");
            }
        }
        tokens.add(new Token(TokenType.END, "", text.length()));
        return tokens;
    }

    private static int readQuoted(String text, int start, List<Token> tokens) throws JqlParseException
    {
        char quote = text.charAt(start);
        StringBuilder value = new StringBuilder();
        int index = start + 1;
        while (index < text.length())
        {
            char character = text.charAt(index);
            if (character == quote)
            {
                tokens.add(new Token(TokenType.STRING, value.toString(), start));
                return index + 1;
            }
            if (character == '\\')
            {
                if (index + 1 >= text.length())
                {
                    break;
                }
                char escaped = text.charAt(index + 1);
                switch (escaped)
                {
                    case 'n':
                        value.append('\n');
                        break;
                    case 't':
                        value.append('\t');
                        break;
                    case 'r':
                        value.append('\r');
                        break;
                    default:
                        value.append(escaped);
                }
                index += 2;
            }
            else
            {
                value.append(character);
                index++;
            }
        }
        throw new JqlParseException("Unterminated quoted text starting at position " + (start + 1) + ".");
    }

    private static final class Parser
    {
        /**
         * This stub reserves only these words, whereas Jira's JQL reserves many more, which must
         * be quoted there but pass here unquoted as field names and values.
         */
        private static final List<String> RESERVED = List.of("and", "or", "not", "in", "is", "empty", "null", "order", "by", "asc", "desc");

        private final String text;
        private final List<Token> tokens;
        private int position;

        Parser(String text, List<Token> tokens)
        {
            this.text = text;
            this.tokens = tokens;
        }

        Query parse() throws JqlParseException
        {
            Clause where = null;
            if (peek().type != TokenType.END && !peek().isKeyword("order"))
            {
                where = parseOr();
            }
            List<SearchSort> sorts = new ArrayList<>();
            if (peek().isKeyword("order"))
            {
                next();
                Token by = next();
                if (!by.isKeyword("by"))
                {
                    throw error(by, "'BY' after 'ORDER'");
                }
                do
                {
                    String field = parseFieldName();
                    SortOrder order = null;
                    if (peek().isKeyword("asc"))
                    {
                        next();
                        order = SortOrder.ASC;
                    }
                    else if (peek().isKeyword("desc"))
                    {
                        next();
                        order = SortOrder.DESC;
                    }
                    sorts.add(new SearchSort(field, order));
                }
                while (accept(TokenType.COMMA));
            }
            if (peek().type != TokenType.END)
            {
                throw error(peek(), where == null ? "a clause or ORDER BY" : "AND, OR or ORDER BY");
            }
            return new QueryImpl(where, new OrderByImpl(sorts.toArray(new SearchSort[0])), text);
        }

        private Clause parseOr() throws JqlParseException
        {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(parseAnd());
            while (peek().isKeyword("or"))
            {
                next();
                clauses.add(parseAnd());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses.toArray(new Clause[0]));
        }

        private Clause parseAnd() throws JqlParseException
        {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(parseNot());
            while (peek().isKeyword("and"))
            {
                next();
                clauses.add(parseNot());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses.toArray(new Clause[0]));
        }

        private Clause parseNot() throws JqlParseException
        {
            if (peek().isKeyword("not"))
            {
                next();
                return new NotClause(parseNot());
            }
            if (accept(TokenType.OPEN))
            {
                Clause clause = parseOr();
                expect(TokenType.CLOSE, "')'");
                return clause;
            }
            return parseTerminal();
        }

        private Clause parseTerminal() throws JqlParseException
        {
            String field = parseFieldName();
            Token operatorToken = next();
            Operator operator;
            if (operatorToken.type == TokenType.OPERATOR)
            {
                operator = symbolOperator(operatorToken.text);
            }
            else if (operatorToken.isKeyword("in"))
            {
                operator = Operator.IN;
            }
            else if (operatorToken.isKeyword("not"))
            {
                Token in = next();
                if (!in.isKeyword("in"))
                {
                    throw error(in, "'IN' after 'NOT'");
                }
                operator = Operator.NOT_IN;
            }
            else if (operatorToken.isKeyword("is"))
            {
                operator = Operator.IS;
                if (peek().isKeyword("not"))
                {
                    next();
                    operator = Operator.IS_NOT;
                }
            }
            else
            {
                // History operators such as WAS, WAS NOT, WAS IN and CHANGED end up here as errors
                // in this stub, while Jira's JQL accepts them.
                throw error(operatorToken, "an operator after the field '" + field + "'");
            }
            return new TerminalClauseImpl(field, operator, parseOperand(operator));
        }

        private Operand parseOperand(Operator operator) throws JqlParseException
        {
            Token token = peek();
            if (operator == Operator.IS || operator == Operator.IS_NOT)
            {
                if (token.isKeyword("empty") || token.isKeyword("null"))
                {
                    next();
                    return EmptyOperand.EMPTY;
                }
                throw error(token, "EMPTY after '" + operator.getDisplayString().toUpperCase(Locale.ROOT) + "'");
            }
            if (operator == Operator.IN || operator == Operator.NOT_IN)
            {
                if (accept(TokenType.OPEN))
                {
                    List<Operand> values = new ArrayList<>();
                    do
                    {
                        values.add(parseSingleOperand());
                    }
                    while (accept(TokenType.COMMA));
                    expect(TokenType.CLOSE, "',' or ')' in the value list");
                    return new MultiValueOperand(values.toArray(new Operand[0]));
                }
                if (token.type == TokenType.WORD && tokens.get(position + 1).type == TokenType.OPEN)
                {
                    return parseSingleOperand();
                }
                throw error(token, "a list of values or a function after '" + operator.getDisplayString().toUpperCase(Locale.ROOT) + "'");
            }
            return parseSingleOperand();
        }

        private Operand parseSingleOperand() throws JqlParseException
        {
            Token token = next();
            if (token.type == TokenType.STRING)
            {
                return new SingleValueOperand(token.text);
            }
            if (token.type != TokenType.WORD)
            {
                throw error(token, "a value");
            }
            if (token.isKeyword("empty") || token.isKeyword("null"))
            {
                return EmptyOperand.EMPTY;
            }
            if (isReserved(token))
            {
                throw error(token, "a value (quote reserved words)");
            }
            if (accept(TokenType.OPEN))
            {
                List<String> arguments = new ArrayList<>();
                if (!accept(TokenType.CLOSE))
                {
                    do
                    {
                        Token argument = next();
                        if (argument.type != TokenType.WORD && argument.type != TokenType.STRING)
                        {
                            throw error(argument, "a function argument");
                        }
                        arguments.add(argument.text);
                    }
                    while (accept(TokenType.COMMA));
                    expect(TokenType.CLOSE, "',' or ')' in the arguments of " + token.text + "()");
                }
                return new FunctionOperand(token.text, arguments);
            }
            if (token.text.matches("-?\\d{1,18}"))
            {
                return new SingleValueOperand(Long.valueOf(token.text));
            }
            return new SingleValueOperand(token.text);
        }

        private String parseFieldName() throws JqlParseException
        {
            Token token = next();
            if (token.type == TokenType.STRING || (token.type == TokenType.WORD && !isReserved(token)))
            {
                return token.text;
            }
            throw error(token, "a field name");
        }

        private static Operator symbolOperator(String symbol)
        {
            switch (symbol)
            {
                case "=":
                    return Operator.EQUALS;
                case "!=":
                    return Operator.NOT_EQUALS;
                case "~":
                    return Operator.LIKE;
                case "!~":
                    return Operator.NOT_LIKE;
                case "<":
                    return Operator.LESS_THAN;
                case "<=":
                    return Operator.LESS_THAN_EQUALS;
                case ">":
                    return Operator.GREATER_THAN;
                default:
                    return Operator.GREATER_THAN_EQUALS;
            }
        }

        private boolean isReserved(Token token)
        {
            return token.type == TokenType.WORD && RESERVED.contains(token.text.toLowerCase(Locale.ROOT));
        }

        private Token peek()
        {
            return tokens.get(position);
        }

        private Token next()
        {
            Token token = tokens.get(position);
            if (token.type != TokenType.END)
            {
                position++;
            }
            return token;
        }

        private boolean accept(TokenType type)
        {
            if (peek().type == type)
            {
                position++;
                return true;
            }
            return false;
        }

        private void expect(TokenType type, String expected) throws JqlParseException
        {
            if (!accept(type))
            {
                throw error(peek(), expected);
            }
        }

        private static JqlParseException error(Token found, String expected)
        {
            return new JqlParseException("Error in the JQL query: expected " + expected + " but found " + found.describe() + ".");
        }
    }
}
