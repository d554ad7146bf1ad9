/*
 * Wraps one Matcher so that callers step through matches with find and read capture groups with
 * group.
 */
package GaldeTor;

import java.util.regex.Matcher;

/**
 * The matches of a RegexPattern in one input.
 */
public class RegexMatcherResult
{
	private final Matcher matcher;

	RegexMatcherResult(Matcher matcher)
	{
		this.matcher = matcher;
	}

	public boolean find()
	{
		return matcher.find();
	}

	public String group(int group)
	{
		return matcher.group(group);
	}
}
