package GaldeTor;

import java.util.List;

/**
 * The results list is stored as passed in.
 */
public final class ResultBundle
{
    public final LoginAckToken header;

    public final List<ErrorToken> entries;

    public ResultBundle(LoginAckToken header, List<ErrorToken> results)
    {
        this.header = header;
        this.entries = results;
    }
}
