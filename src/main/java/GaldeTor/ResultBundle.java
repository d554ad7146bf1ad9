package GaldeTor;

import java.util.List;

/**
 * The errors list is stored as passed in.
 */
public final class ResultBundle
{
    public final LoginAckToken loginAck;

    public final List<ErrorToken> errors;

    public ResultBundle(LoginAckToken loginAck, List<ErrorToken> errors)
    {
        this.loginAck = loginAck;
        this.errors = errors;
    }
}
