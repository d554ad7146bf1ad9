/*
 * Compiles a pattern once and hands out a new RegexMatcherResult for each input string.
 */
package GaldeTor;

import java.util.regex.Pattern;

/**
 * A compiled regular expression; the flags are those of java.util.regex.Pattern.
 */
public class RegexPattern
{
	private final Pattern pattern;

	public RegexPattern(String regex, int flags)
	{
		// An invalid expression makes Pattern.compile throw PatternSyntaxException here.
		pattern = Pattern.compile(regex, flags);
	}

	public RegexMatcherResult matcher(String input)
	{
		return new RegexMatcherResult(pattern.matcher(input));
	}
}
