/*
 * Immutable result of trying to save a token: it is built through the saved, failed and
 * unsupported factories, never directly. A failure always carries a problem text for the operator,
 * and unsupported also has a null file.
 */
package eu.mc.sync.config;

/**
 * The outcome of saving a token into the configuration: whether the file
 * holds it, and what to tell the operator when it does not.
 */
public final class TokenSave
{
    private final boolean saved;
    /**
     * Only saved() can set this; the failure factories always leave it false.
     */
    private final boolean replaced;
    private final String file;
    private final String problem;


    private TokenSave(boolean saved, boolean replaced, String file, String problem)
    {
        this.saved = saved;
        this.replaced = replaced;
        this.file = file;
        this.problem = problem;
    }

    /** The token was saved to the file. */
    public static TokenSave saved(String file, boolean replaced)
    {
        return(new TokenSave(true, replaced, file, null));
    }

    /** The token is NOT in the file; {@code problem} says why. */
    public static TokenSave failed(String file, String problem)
    {
        // A failure never counts as replacing, whatever the file held before.
        return(new TokenSave(false, false, file, problem));
    }

    /** This loader cannot write its configuration at all. */
    public static TokenSave unsupported()
    {
        return(new TokenSave(false, false, null, "this loader cannot write its configuration"));
    }


    public boolean isSaved()
    {
        return(this.saved);
    }

    /** The file held a token before and this one replaced it. */
    public boolean replacedToken()
    {
        return(this.replaced);
    }

    /** The configuration file concerned; null when the loader cannot write one. */
    public String file()
    {
        return(this.file);
    }

    /** Why the file does not hold the token (for the operator and the log); null when it does. */
    public String problem()
    {
        return(this.problem);
    }
}
