// Stand-in for the host's JQL evaluation over the stored issues, written from this project's calls.
package standin.search;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.function.JqlFunction;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import standin.core.HostStore;
import standin.core.StoredComment;
import standin.core.StoredCustomField;
import standin.core.StoredFilter;
import standin.core.StoredIssue;
import standin.core.StoredOption;

/**
 * Runs a JQL query over the stored issues for a searching user: the issues that match the where
 * clause and that the user may browse, in the order of the ORDER BY part (then by issue id).
 * <p>
 * Fields: project, key (issue, issuekey, id), issuetype (type), status, priority, resolution,
 * assignee, reporter, summary, description, environment, text, labels, component, fixVersion,
 * created, updated, filter (savedFilter, request), and custom fields by cf[id], by key or by name.
 * Functions: the host's linkedIssues(key[, link type]) and currentUser(), and the functions that
 * plug-ins registered in {@link JqlFunctions}. Whatever the query names that does not exist is a
 * search error.
 */
public class IssueQueryEvaluator
{
    private static final Pattern RELATIVE_DATE = Pattern.compile("([-+]?)((?:\\d+[wdhm]\\s*)+)");

    private static final Pattern RELATIVE_DATE_PART = Pattern.compile("(\\d+)([wdhm])");

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    private final HostStore store;
    private final PermissionManager permissionManager;
    private final SearchRequestManager searchRequestManager;

    public IssueQueryEvaluator(HostStore store, PermissionManager permissionManager, SearchRequestManager searchRequestManager)
    {
        this.store = store;
        this.permissionManager = permissionManager;
        this.searchRequestManager = searchRequestManager;
    }

    /**
     * Every stored issue that the searcher may browse and that matches the query, in the query's
     * order.
     */
    public List<Issue> find(ApplicationUser searcher, Query query) throws SearchException
    {
        if (query == null)
        {
            throw new SearchException("There is no query to run.");
        }
        Evaluation evaluation = new Evaluation(searcher);
        Predicate<Issue> condition = evaluation.compile(query.getWhereClause());
        Comparator<Issue> order = evaluation.order(query.getOrderByClause());
        List<Issue> found = new ArrayList<>();
        for (Issue issue : store.getIssues())
        {
            if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher) && condition.test(issue))
            {
                found.add(issue);
            }
        }
        found.sort(order);
        return found;
    }

    /**
     * The errors that running the query would meet: unknown fields, functions and values, and the
     * messages of the functions' own validation.
     */
    public MessageSet validate(ApplicationUser searcher, Query query)
    {
        MessageSet messages = new MessageSetImpl();
        if (query == null)
        {
            messages.addErrorMessage("There is no query to run.");
            return messages;
        }
        try
        {
            Evaluation evaluation = new Evaluation(searcher);
            evaluation.compile(query.getWhereClause());
            evaluation.order(query.getOrderByClause());
        }
        catch (SearchException e)
        {
            for (String message : e.getMessage().split("\n"))
            {
                messages.addErrorMessage(message);
            }
        }
        return messages;
    }

    /**
     * One operand value: a text, a number, or EMPTY.
     */
    private static final class Literal
    {
        static final Literal EMPTY = new Literal(null, null);

        final String text;
        final Long number;

        Literal(String text, Long number)
        {
            this.text = text;
            this.number = number;
        }

        boolean isEmpty()
        {
            return text == null && number == null;
        }

        String name()
        {
            return number != null ? number.toString() : text.toLowerCase(Locale.ROOT);
        }

        String display()
        {
            return number != null ? number.toString() : text;
        }
    }

    /**
     * One value of a field on an issue: the names it answers to (lower case, ids as text), its
     * text for ~, and a number for <, > and ordering (time in milliseconds for dates).
     */
    private static final class FieldValue
    {
        final Set<String> names = new HashSet<>();
        final String text;
        final Double order;

        FieldValue(String text, Double order, Object... names)
        {
            this.text = text;
            this.order = order;
            for (Object name : names)
            {
                if (name != null)
                {
                    this.names.add(name.toString().toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * How a field reads its values from an issue.
     */
    private interface Field
    {
        String name();

        List<FieldValue> values(Issue issue);

        /**
         * The number that a value of an ordering comparison (<, >) stands for.
         */
        default Double orderOf(Literal literal) throws SearchException
        {
            throw new SearchException("The field '" + name() + "' does not support ordering comparisons (<, <=, >, >=).");
        }

        /**
         * Whether = compares the numbers of the values rather than their names.
         */
        default boolean comparesByOrder()
        {
            return false;
        }

        /**
         * The operand value as this field reads it (resolution = Unresolved is EMPTY).
         */
        default Literal normalize(Literal literal)
        {
            return literal;
        }

        /**
         * The value that issues are ordered by; null sorts after every value.
         */
        default Comparable<?> sortValue(Issue issue)
        {
            List<FieldValue> values = values(issue);
            if (values.isEmpty())
            {
                return null;
            }
            FieldValue first = values.get(0);
            if (first.order != null)
            {
                return first.order;
            }
            return first.text == null ? null : first.text.toLowerCase(Locale.ROOT);
        }
    }

    private final class Evaluation implements QueryCreationContext
    {
        private final ApplicationUser searcher;
        private final Set<Long> filtersInUse = new LinkedHashSet<>();

        Evaluation(ApplicationUser searcher)
        {
            this.searcher = searcher;
        }

        @Override
        public ApplicationUser getApplicationUser()
        {
            return searcher;
        }

        Predicate<Issue> compile(Clause clause) throws SearchException
        {
            if (clause == null)
            {
                return issue -> true;
            }
            if (clause instanceof AndClause || clause instanceof OrClause)
            {
                List<Predicate<Issue>> parts = new ArrayList<>();
                for (Clause subClause : clause.getClauses())
                {
                    parts.add(compile(subClause));
                }
                if (clause instanceof AndClause)
                {
                    return issue -> parts.stream().allMatch(part -> part.test(issue));
                }
                return issue -> parts.stream().anyMatch(part -> part.test(issue));
            }
            if (clause instanceof NotClause)
            {
                return compile(((NotClause) clause).getSubClause()).negate();
            }
            if (clause instanceof TerminalClause)
            {
                return compileTerminal((TerminalClause) clause);
            }
            throw new SearchException("Unsupported clause: " + clause);
        }

        Comparator<Issue> order(OrderBy orderBy) throws SearchException
        {
            Comparator<Issue> order = (first, second) -> 0;
            if (orderBy != null)
            {
                for (SearchSort sort : orderBy.getSearchSorts())
                {
                    Field field = field(sort.getField());
                    Comparator<Issue> fieldOrder = (first, second) -> compareSortValues(field.sortValue(first), field.sortValue(second));
                    order = order.thenComparing(sort.getSortOrder() == SortOrder.DESC ? fieldOrder.reversed() : fieldOrder);
                }
            }
            return order.thenComparing(Issue::getId);
        }

        private Predicate<Issue> compileTerminal(TerminalClause clause) throws SearchException
        {
            String fieldName = clause.getName() == null ? "" : clause.getName().toLowerCase(Locale.ROOT);
            if (List.of("filter", "savedfilter", "request", "searchrequest").contains(fieldName))
            {
                return compileFilter(clause);
            }
            Field field = field(clause.getName());
            Operator operator = clause.getOperator();
            Operand operand = clause.getOperand();
            List<Literal> literals = new ArrayList<>();
            for (Literal literal : literals(operand, clause))
            {
                literals.add(field.normalize(literal));
            }
            switch (operator)
            {
                case EQUALS:
                case NOT_EQUALS:
                {
                    if (operand instanceof MultiValueOperand)
                    {
                        throw new SearchException("The operator '" + operator.getDisplayString() + "' does not take a list of values; use IN or NOT IN.");
                    }
                    // Here =, != and IN match a value by name alone, so a value that names no
                    // existing project, status, user, issue key, version or the like matches no
                    // issue. Jira instead rejects such a value with a search error.
                    Predicate<Issue> equals = issue -> matchesAny(field, field.values(issue), literals);
                    if (operator == Operator.EQUALS)
                    {
                        return equals;
                    }
                    return issue -> !field.values(issue).isEmpty() && !equals.test(issue);
                }
                case IN:
                    return issue -> matchesAny(field, field.values(issue), literals);
                case NOT_IN:
                    return issue -> !field.values(issue).isEmpty() && !matchesAny(field, field.values(issue), literals);
                case IS:
                    return issue -> field.values(issue).isEmpty();
                case IS_NOT:
                    return issue -> !field.values(issue).isEmpty();
                // This stub applies ~ and !~ to every field and matches against each value's text,
                // or its joined names when it has no text. Jira allows these operators only on
                // text fields and rejects them on fields such as status or project.
                case LIKE:
                case NOT_LIKE:
                {
                    if (literals.size() != 1 || literals.get(0).isEmpty())
                    {
                        throw new SearchException("The operator '" + operator.getDisplayString() + "' takes one text value.");
                    }
                    TextMatch textMatch = new TextMatch(literals.get(0).display());
                    Predicate<Issue> like = issue -> field.values(issue).stream().anyMatch(value -> textMatch.matches(textOf(value)));
                    if (operator == Operator.LIKE)
                    {
                        return like;
                    }
                    return issue -> !field.values(issue).isEmpty() && !like.test(issue);
                }
                default:
                {
                    if (literals.size() != 1 || literals.get(0).isEmpty())
                    {
                        throw new SearchException("The operator '" + operator.getDisplayString() + "' takes one value.");
                    }
                    double bound = field.orderOf(literals.get(0));
                    return issue -> field.values(issue).stream()
                            .anyMatch(value -> value.order != null && compares(operator, Double.compare(value.order, bound)));
                }
            }
        }

        private Predicate<Issue> compileFilter(TerminalClause clause) throws SearchException
        {
            Operator operator = clause.getOperator();
            if (operator != Operator.EQUALS && operator != Operator.NOT_EQUALS && operator != Operator.IN && operator != Operator.NOT_IN)
            {
                throw new SearchException("The field '" + clause.getName() + "' takes only =, !=, IN and NOT IN.");
            }
            List<Predicate<Issue>> filters = new ArrayList<>();
            for (Literal literal : literals(clause.getOperand(), clause))
            {
                SearchRequest filter = literal.isEmpty() ? null : findFilter(literal);
                if (filter == null)
                {
                    throw new SearchException("The saved filter '" + (literal.isEmpty() ? "EMPTY" : literal.display())
                            + "' does not exist or you may not see it.");
                }
                if (!filtersInUse.add(filter.getId()))
                {
                    throw new SearchException("The saved filter '" + filter.getName() + "' refers to itself.");
                }
                filters.add(compile(filter.getQuery().getWhereClause()));
                filtersInUse.remove(filter.getId());
            }
            Predicate<Issue> inFilter = issue -> filters.stream().anyMatch(filter -> filter.test(issue));
            return operator == Operator.EQUALS || operator == Operator.IN ? inFilter : inFilter.negate();
        }

        private SearchRequest findFilter(Literal literal)
        {
            if (literal.number != null || literal.text.matches("\\d+"))
            {
                SearchRequest filter = searchRequestManager.getSearchRequestById(searcher, Long.valueOf(literal.name()));
                if (filter != null)
                {
                    return filter;
                }
            }
            if (literal.text != null)
            {
                for (StoredFilter stored : store.getFilters())
                {
                    if (literal.text.equalsIgnoreCase(stored.getName()))
                    {
                        SearchRequest filter = searchRequestManager.getSearchRequestById(searcher, stored.getId());
                        if (filter != null)
                        {
                            return filter;
                        }
                    }
                }
            }
            return null;
        }

        private List<Literal> literals(Operand operand, TerminalClause clause) throws SearchException
        {
            List<Literal> literals = new ArrayList<>();
            if (operand instanceof EmptyOperand)
            {
                literals.add(Literal.EMPTY);
            }
            else if (operand instanceof SingleValueOperand)
            {
                SingleValueOperand single = (SingleValueOperand) operand;
                literals.add(single.getLongValue() != null ? new Literal(null, single.getLongValue()) : new Literal(single.getStringValue(), null));
            }
            else if (operand instanceof MultiValueOperand)
            {
                for (Operand value : ((MultiValueOperand) operand).getValues())
                {
                    literals.addAll(literals(value, clause));
                }
            }
            else if (operand instanceof FunctionOperand)
            {
                literals.addAll(callFunction((FunctionOperand) operand, clause));
            }
            else
            {
                throw new SearchException("Unsupported operand: " + operand);
            }
            return literals;
        }

        private List<Literal> callFunction(FunctionOperand operand, TerminalClause clause) throws SearchException
        {
            String name = operand.getName().toLowerCase(Locale.ROOT);
            List<String> arguments = operand.getArgs();
            List<Literal> literals = new ArrayList<>();
            JqlFunction function = JqlFunctions.find(name);
            if (function != null)
            {
                if (arguments.size() < function.getMinimumNumberOfExpectedArguments())
                {
                    throw new SearchException("The function '" + operand.getName() + "' expects at least "
                            + function.getMinimumNumberOfExpectedArguments() + " arguments but got " + arguments.size() + ".");
                }
                MessageSet messages = function.validate(searcher, operand, clause);
                if (messages != null && messages.hasAnyErrors())
                {
                    throw new SearchException(String.join("\n", messages.getErrorMessages()));
                }
                for (QueryLiteral value : function.getValues(this, operand, clause))
                {
                    // Jira's function values may also be texts, which Jira matches against the
                    // field. This stub keeps only the number values and silently drops every text
                    // value a plug-in function returns.
                    if (value != null && value.getLongValue() != null)
                    {
                        literals.add(new Literal(null, value.getLongValue()));
                    }
                }
                return literals;
            }
            if (name.equals("currentuser"))
            {
                if (!arguments.isEmpty())
                {
                    throw new SearchException("The function 'currentUser' takes no arguments.");
                }
                if (searcher != null)
                {
                    literals.add(new Literal(searcher.getKey(), null));
                }
                return literals;
            }
            if (name.equals("linkedissues"))
            {
                return linkedIssues(operand);
            }
            throw new SearchException("Unable to find the JQL function '" + operand.getDisplayString() + "'.");
        }

        /**
         * linkedIssues(issue[, link type]): the issues linked to the issue, through links of the
         * type whose name, or whose description in the link's direction, is given.
         */
        private List<Literal> linkedIssues(FunctionOperand operand) throws SearchException
        {
            List<String> arguments = operand.getArgs();
            if (arguments.isEmpty() || arguments.size() > 2)
            {
                throw new SearchException("The function 'linkedIssues' takes an issue and an optional link type.");
            }
            String issueArgument = arguments.get(0).trim();
            Issue issue = store.getIssueByKey(issueArgument);
            if (issue == null && issueArgument.matches("\\d+"))
            {
                issue = store.getIssue(Long.valueOf(issueArgument));
            }
            if (issue == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher))
            {
                throw new SearchException("The issue '" + issueArgument + "' for the function 'linkedIssues' does not exist or you may not see it.");
            }
            String linkType = arguments.size() == 2 ? arguments.get(1).trim() : null;
            if (linkType != null && store.getLinkTypes().stream().noneMatch(type -> linkType.equalsIgnoreCase(type.getName())
                    || linkType.equalsIgnoreCase(type.getInward()) || linkType.equalsIgnoreCase(type.getOutward())))
            {
                throw new SearchException("The issue link type '" + linkType + "' for the function 'linkedIssues' does not exist.");
            }
            List<Literal> literals = new ArrayList<>();
            for (IssueLink link : store.getOutwardLinks(issue.getId()))
            {
                IssueLinkType type = link.getIssueLinkType();
                if (linkType == null || linkType.equalsIgnoreCase(type.getName()) || linkType.equalsIgnoreCase(type.getOutward()))
                {
                    literals.add(new Literal(null, link.getDestinationId()));
                }
            }
            for (IssueLink link : store.getInwardLinks(issue.getId()))
            {
                IssueLinkType type = link.getIssueLinkType();
                if (linkType == null || linkType.equalsIgnoreCase(type.getName()) || linkType.equalsIgnoreCase(type.getInward()))
                {
                    literals.add(new Literal(null, link.getSourceId()));
                }
            }
            return literals;
        }
    }

    private static boolean matchesAny(Field field, List<FieldValue> values, List<Literal> literals)
    {
        for (Literal literal : literals)
        {
            if (literal.isEmpty())
            {
                if (values.isEmpty())
                {
                    return true;
                }
                continue;
            }
            for (FieldValue value : values)
            {
                if (field.comparesByOrder())
                {
                    try
                    {
                        if (value.order != null && value.order.equals(field.orderOf(literal)))
                        {
                            return true;
                        }
                    }
                    catch (SearchException e)
                    {
                        // a value that is no number or date equals none of the field's values
                    }
                }
                else if (value.names.contains(literal.name()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean compares(Operator operator, int comparison)
    {
        switch (operator)
        {
            case GREATER_THAN:
                return comparison > 0;
            case GREATER_THAN_EQUALS:
                return comparison >= 0;
            case LESS_THAN:
                return comparison < 0;
            default:
                return comparison <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareSortValues(Comparable first, Comparable second)
    {
        if (first == null || second == null)
        {
            return first == second ? 0 : first == null ? 1 : -1;
        }
        if (first.getClass() != second.getClass())
        {
            return first.toString().compareTo(second.toString());
        }
        return first.compareTo(second);
    }

    private static String textOf(FieldValue value)
    {
        return value.text != null ? value.text : String.join(" ", value.names);
    }

    /**
     * The words of a ~ value: each must be a word of the text; a word that ends with * matches
     * every word that starts with it.
     */
    private static final class TextMatch
    {
        private final List<String> words = new ArrayList<>();
        private final List<Boolean> prefixes = new ArrayList<>();

        TextMatch(String value)
        {
            for (String part : value.trim().split("\\s+"))
            {
                boolean prefix = part.endsWith("*");
                // Jira reads the value of ~ as Lucene query syntax, with quoted phrases, OR and
                // NOT, and ? as a one-character wildcard. This stub reads none of that: ? and any
                // * inside a word only split it into separate words, and each remaining word must
                // appear in the text.
                List<String> tokens = tokens(part.replace("*", " ").replace("?", " "));
                for (int index = 0; index < tokens.size(); index++)
                {
                    words.add(tokens.get(index));
                    prefixes.add(prefix && index == tokens.size() - 1);
                }
            }
        }

        boolean matches(String text)
        {
            if (text == null)
            {
                return false;
            }
            Set<String> textWords = new HashSet<>(tokens(text));
            for (int index = 0; index < words.size(); index++)
            {
                String word = words.get(index);
                boolean found = prefixes.get(index)
                        ? textWords.stream().anyMatch(textWord -> textWord.startsWith(word))
                        : textWords.contains(word);
                if (!found)
                {
                    return false;
                }
            }
            return !words.isEmpty();
        }
    }

    private static List<String> tokens(String text)
    {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = DefaultIndexManager.ANALYZER_FOR_SEARCHING.tokenStream("text", text))
        {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken())
            {
                tokens.add(term.toString());
            }
            stream.end();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return tokens;
    }

    // ---------------------------------------------------------------- fields

    private Field field(String name) throws SearchException
    {
        String fieldName = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        switch (fieldName)
        {
            case "project":
                return simpleField(name, issue -> single(project(issue), project -> new FieldValue(project.getName(), null,
                        project.getId(), project.getKey(), project.getName())));
            case "key":
            case "issue":
            case "issuekey":
            case "id":
                return new KeyField(name);
            case "issuetype":
            case "type":
                return constantField(name, Issue::getIssueTypeObject);
            case "status":
                return constantField(name, Issue::getStatusObject);
            case "priority":
                return new PriorityField(name);
            case "resolution":
                return new ResolutionField(name);
            case "assignee":
                return userField(name, Issue::getAssignee);
            case "reporter":
                return userField(name, Issue::getReporter);
            case "summary":
                // Text fields here also accept =, !=, IN and NOT IN, which compare the whole
                // lower-cased text. Jira allows only ~, !~, IS and IS NOT on summary, description,
                // environment and text.
                return textField(name, Issue::getSummary);
            case "description":
                return textField(name, Issue::getDescription);
            case "environment":
                return textField(name, Issue::getEnvironment);
            case "text":
                return textField(name, this::allText);
            case "labels":
                return simpleField(name, issue -> values(issue.getLabels(), (Label label) -> new FieldValue(label.getLabel(), null, label.getLabel())));
            case "component":
                return simpleField(name, issue -> values(issue.getComponentObjects(),
                        (ProjectComponent component) -> new FieldValue(component.getName(), null, component.getId(), component.getName())));
            // The field falls back to the default orderOf, so <, <=, > and >= on fixVersion are a
            // search error here. Jira accepts these ordering comparisons on fixVersion.
            case "fixversion":
                return simpleField(name, issue -> values(issue.getFixVersions(),
                        (Version version) -> new FieldValue(version.getName(), null, version.getId(), version.getName())));
            case "created":
            case "createddate":
                return new DateField(name, Issue::getCreated);
            case "updated":
            case "updateddate":
                return new DateField(name, Issue::getUpdated);
            default:
                StoredCustomField customField = customField(fieldName);
                if (customField == null)
                {
                    throw new SearchException("The field '" + name + "' does not exist or you may not see it.");
                }
                return new CustomFieldField(name, customField);
        }
    }

    private StoredCustomField customField(String fieldName)
    {
        Matcher reference = Pattern.compile("cf\\[(\\d+)\\]").matcher(fieldName);
        if (reference.matches())
        {
            return store.getCustomField(Long.valueOf(reference.group(1)));
        }
        if (fieldName.startsWith(StoredCustomField.KEY_PREFIX))
        {
            StoredCustomField customField = store.getCustomField(fieldName);
            if (customField != null)
            {
                return customField;
            }
        }
        for (StoredCustomField customField : store.getCustomFields())
        {
            if (fieldName.equalsIgnoreCase(customField.getName()))
            {
                return customField;
            }
        }
        return null;
    }

    private Project project(Issue issue)
    {
        Project project = issue.getProjectObject();
        return project != null ? project : store.getProject(issue.getProjectId());
    }

    private String allText(Issue issue)
    {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {issue.getSummary(), issue.getDescription(), issue.getEnvironment()})
        {
            if (part != null)
            {
                text.append(part).append('\n');
            }
        }
        for (StoredComment comment : store.getComments(issue.getId()))
        {
            if (comment.getBody() != null)
            {
                text.append(comment.getBody()).append('\n');
            }
        }
        if (issue instanceof StoredIssue)
        {
            for (Object value : ((StoredIssue) issue).getCustomFieldValues().values())
            {
                if (value instanceof String)
                {
                    text.append(value).append('\n');
                }
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    private static <T> List<FieldValue> single(T value, Function<T, FieldValue> reader)
    {
        return value == null ? List.of() : List.of(reader.apply(value));
    }

    private static <T> List<FieldValue> values(Collection<T> items, Function<T, FieldValue> reader)
    {
        List<FieldValue> values = new ArrayList<>();
        if (items != null)
        {
            for (T item : items)
            {
                if (item != null)
                {
                    values.add(reader.apply(item));
                }
            }
        }
        return values;
    }

    private static Field simpleField(String name, Function<Issue, List<FieldValue>> reader)
    {
        return new Field()
        {
            @Override
            public String name()
            {
                return name;
            }

            @Override
            public List<FieldValue> values(Issue issue)
            {
                return reader.apply(issue);
            }
        };
    }

    private static Field constantField(String name, Function<Issue, ? extends IssueConstant> reader)
    {
        return simpleField(name, issue -> single(reader.apply(issue), constant -> new FieldValue(constant.getName(), null, constant.getId(), constant.getName())));
    }

    private static Field textField(String name, Function<Issue, String> reader)
    {
        return simpleField(name, issue -> single(reader.apply(issue), text -> new FieldValue(text, null, text)));
    }

    private static Field userField(String name, Function<Issue, ApplicationUser> reader)
    {
        return simpleField(name, issue -> single(reader.apply(issue),
                user -> new FieldValue(user.getDisplayName(), null, user.getKey(), user.getName())));
    }

    /**
     * The issue itself: its id and key; ordering by project key, then by the key's number.
     */
    private final class KeyField implements Field
    {
        private final String name;

        KeyField(String name)
        {
            this.name = name;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public List<FieldValue> values(Issue issue)
        {
            return List.of(new FieldValue(issue.getKey(), issue.getId().doubleValue(), issue.getId(), issue.getKey()));
        }

        /**
         * A key is turned into its issue id, so key > ABC-5 compares ids across all projects and
         * can return issues of other projects. Jira compares issue keys only within the project of
         * the given key, by the key's number.
         */
        @Override
        public Double orderOf(Literal literal) throws SearchException
        {
            if (literal.number != null)
            {
                return literal.number.doubleValue();
            }
            Issue issue = store.getIssueByKey(literal.text);
            if (issue == null && literal.text.matches("\\d+"))
            {
                issue = store.getIssue(Long.valueOf(literal.text));
            }
            if (issue == null)
            {
                throw new SearchException("The issue '" + literal.text + "' does not exist.");
            }
            return issue.getId().doubleValue();
        }

        @Override
        public Comparable<?> sortValue(Issue issue)
        {
            String key = issue.getKey();
            int dash = key.lastIndexOf('-');
            String number = key.substring(dash + 1);
            return key.substring(0, dash + 1).toUpperCase(Locale.ROOT) + "0".repeat(Math.max(0, 20 - number.length())) + number;
        }
    }

    /**
     * Priorities order as the host lists them, the first (the highest) being the greatest.
     */
    private final class PriorityField implements Field
    {
        private final String name;

        PriorityField(String name)
        {
            this.name = name;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public List<FieldValue> values(Issue issue)
        {
            List<Priority> priorities = store.getPriorities();
            return single(issue.getPriorityObject(), priority -> new FieldValue(priority.getName(),
                    (double) (priorities.size() - priorities.indexOf(priority)), priority.getId(), priority.getName()));
        }
    }

    /**
     * resolution = Unresolved stands for an issue without resolution.
     */
    private final class ResolutionField implements Field
    {
        private final String name;

        ResolutionField(String name)
        {
            this.name = name;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public List<FieldValue> values(Issue issue)
        {
            return single(issue.getResolutionObject(), resolution -> new FieldValue(resolution.getName(), null, resolution.getId(), resolution.getName()));
        }

        @Override
        public Literal normalize(Literal literal)
        {
            if (literal.text != null && literal.text.equalsIgnoreCase("unresolved")
                    && store.getResolutions().stream().noneMatch(resolution -> literal.text.equalsIgnoreCase(resolution.getName())))
            {
                return Literal.EMPTY;
            }
            return literal;
        }
    }

    private static final class DateField implements Field
    {
        private final String name;
        private final Function<Issue, Date> reader;

        DateField(String name, Function<Issue, Date> reader)
        {
            this.name = name;
            this.reader = reader;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public List<FieldValue> values(Issue issue)
        {
            return single(reader.apply(issue), date -> new FieldValue(null, (double) date.getTime()));
        }

        @Override
        public Double orderOf(Literal literal) throws SearchException
        {
            return (double) parseDate(literal);
        }

        @Override
        public boolean comparesByOrder()
        {
            return true;
        }
    }

    /**
     * A custom field's stored values: texts, numbers, lists of them, or a parent and child; a
     * value names itself and, for options, the option's id, for users the user's key and name.
     */
    private final class CustomFieldField implements Field
    {
        private final String name;
        private final StoredCustomField customField;

        CustomFieldField(String name, StoredCustomField customField)
        {
            this.name = name;
            this.customField = customField;
        }

        @Override
        public String name()
        {
            return name;
        }

        @Override
        public List<FieldValue> values(Issue issue)
        {
            List<FieldValue> values = new ArrayList<>();
            if (issue instanceof StoredIssue)
            {
                add(values, ((StoredIssue) issue).getStoredCustomFieldValue(customField.getKey()));
            }
            return values;
        }

        private void add(List<FieldValue> values, Object value)
        {
            if (value instanceof Collection)
            {
                for (Object item : (Collection<?>) value)
                {
                    add(values, item);
                }
            }
            else if (value instanceof Map)
            {
                for (Object item : ((Map<?, ?>) value).values())
                {
                    add(values, item);
                }
            }
            else if (value instanceof Number)
            {
                double number = ((Number) value).doubleValue();
                String text = number == Math.rint(number) && !Double.isInfinite(number) ? Long.toString((long) number) : Double.toString(number);
                values.add(new FieldValue(text, number, text));
            }
            else if (value != null && !value.toString().isEmpty())
            {
                String text = value.toString();
                Set<Object> names = new LinkedHashSet<>();
                names.add(text);
                for (StoredOption option : allOptions(customField.getOptions()))
                {
                    if (text.equalsIgnoreCase(option.getValue()) || text.equals(String.valueOf(option.getId())))
                    {
                        names.add(option.getId());
                        names.add(option.getValue());
                    }
                }
                ApplicationUser user = isUserField() ? userOf(text) : null;
                if (user != null)
                {
                    names.add(user.getKey());
                    names.add(user.getName());
                }
                values.add(new FieldValue(text, isDateField() ? dateOrNull(text) : null, names.toArray()));
            }
        }

        @Override
        public Double orderOf(Literal literal) throws SearchException
        {
            if (isDateField())
            {
                return (double) parseDate(literal);
            }
            if (literal.number != null)
            {
                return literal.number.doubleValue();
            }
            try
            {
                return Double.valueOf(literal.text.trim());
            }
            catch (NumberFormatException e)
            {
                throw new SearchException("The value '" + literal.text + "' is no number for the field '" + name + "'.");
            }
        }

        @Override
        public boolean comparesByOrder()
        {
            return isDateField() || isNumberField();
        }

        private boolean isDateField()
        {
            return customField.getType() != null && customField.getType().startsWith("Date");
        }

        private boolean isNumberField()
        {
            return "NumberCFType".equals(customField.getType());
        }

        private boolean isUserField()
        {
            return customField.getType() != null && customField.getType().contains("User");
        }

        private Double dateOrNull(String text)
        {
            try
            {
                return (double) parseDate(new Literal(text, null));
            }
            catch (SearchException e)
            {
                return null;
            }
        }
    }

    private ApplicationUser userOf(String keyOrName)
    {
        ApplicationUser user = store.getUserByKey(keyOrName);
        return user != null ? user : store.getUserByName(keyOrName);
    }

    private static List<StoredOption> allOptions(List<StoredOption> options)
    {
        List<StoredOption> all = new ArrayList<>();
        for (StoredOption option : options)
        {
            all.add(option);
            all.addAll(allOptions(option.getChildren()));
        }
        return all;
    }

    /**
     * A date of a query: yyyy-MM-dd or yyyy/MM/dd (with an optional HH:mm), milliseconds, or a
     * time relative to now such as -7d, -2w, 4h or 30m.
     */
    private static long parseDate(Literal literal) throws SearchException
    {
        if (literal.number != null)
        {
            return literal.number;
        }
        String text = literal.text.trim();
        Matcher relative = RELATIVE_DATE.matcher(text);
        if (relative.matches())
        {
            long offset = 0;
            Matcher part = RELATIVE_DATE_PART.matcher(relative.group(2));
            while (part.find())
            {
                long amount = Long.parseLong(part.group(1));
                switch (part.group(2))
                {
                    case "w":
                        offset += amount * 7L * 24 * 60 * 60 * 1000;
                        break;
                    case "d":
                        offset += amount * 24L * 60 * 60 * 1000;
                        break;
                    case "h":
                        offset += amount * 60L * 60 * 1000;
                        break;
                    default:
                        offset += amount * 60L * 1000;
                }
            }
            return System.currentTimeMillis() + ("-".equals(relative.group(1)) ? -offset : offset);
        }
        for (String format : DATE_FORMATS)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ROOT);
            dateFormat.setLenient(false);
            try
            {
                Date date = dateFormat.parse(text);
                if (Objects.equals(dateFormat.format(date).length(), text.length()))
                {
                    return date.getTime();
                }
            }
            catch (ParseException e)
            {
                // try the next format
            }
        }
        throw new SearchException("The date '" + text + "' is not valid: use yyyy-MM-dd, yyyy/MM/dd (with HH:mm) or a period such as -7d.");
    }
}
