// Stand-in for the host's JQL text forms: how names and values are written back as JQL, written from this project's calls.
package standin.search;

import java.util.Locale;
import java.util.Set;

/**
 * Writes field names, values and function arguments back as JQL text, quoting them where the parser
 * would otherwise read them differently.
 */
public final class JqlText
{
    private static final Set<String> RESERVED_WORDS = Set.of("and", "or", "not", "in", "is", "empty", "null", "order", "by", "asc", "desc");

    private JqlText()
    {
    }

    public static String quoteIfNeeded(String text)
    {
        if (text == null)
        {
            return "\"\"";
        }
        boolean plain = !text.isEmpty() && !RESERVED_WORDS.contains(text.toLowerCase(Locale.ROOT));
        for (int index = 0; plain && index < text.length(); index++)
        {
            plain = isUnquotedCharacter(text.charAt(index));
        }
        return plain ? text : quote(text);
    }

    public static String quote(String text)
    {
        StringBuilder quoted = new StringBuilder("\"");
        for (char character : text.toCharArray())
        {
            if (character == '"' || character == '\\')
            {
                quoted.append('\\');
            }
            quoted.append(character);
        }
        return quoted.append('"').toString();
    }

    /**
     * Characters that an unquoted word may hold: everything but white space, quotes and the
     * characters that the grammar itself uses.
     */
    static boolean isUnquotedCharacter(char character)
    {
        return !Character.isWhitespace(character) && "\"'=!<>~(),[]{}|&^".indexOf(character) < 0;
    }
}
