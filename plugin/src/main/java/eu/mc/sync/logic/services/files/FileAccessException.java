/*
 * Signals a failure of the remote-file service as a short code word, normally one of the constants
 * below, plus an optional free-text detail kept as the exception message; callers branch on code()
 * and FileFrame.failure turns both into an error answer.
 */
package eu.mc.sync.logic.services.files;

/**
 * Fault of the remote-file service. The code is one of the stable words a caller matches on —
 * {@code forbidden}, {@code not-found}, {@code exists}, {@code read-only}, {@code disabled},
 * {@code conflict}, {@code too-large}, {@code not-a-directory}, {@code is-a-directory},
 * {@code bad-request}, {@code io}, {@code p2p-unavailable}, {@code premium}, {@code busy},
 * {@code no-space}, {@code unsigned} and {@code signature}.
 */
public final class FileAccessException extends Exception {

    public static final String FORBIDDEN = "forbidden";
    public static final String NOT_FOUND = "not-found";
    public static final String EXISTS = "exists";
    public static final String READ_ONLY = "read-only";
    public static final String DISABLED = "disabled";
    public static final String CONFLICT = "conflict";
    public static final String TOO_LARGE = "too-large";
    public static final String CODE = "code";
    public static final String NOT_A_DIRECTORY = "not-a-directory";
    public static final String IS_A_DIRECTORY = "is-a-directory";
    public static final String BAD_REQUEST = "bad-request";
    public static final String IO = "io";
    public static final String P2P_UNAVAILABLE = "p2p-unavailable";
    public static final String PREMIUM = "premium";
    public static final String BUSY = "busy";
    public static final String NO_SPACE = "no-space";
    public static final String UNSIGNED = "unsigned";
    public static final String SIGNATURE = "signature";

    private final String code;

    /**
     * The detail may be null, in which case FileFrame.failure leaves the detail field out of the
     * answer and only the code reaches the other side.
     */
    public FileAccessException(final String code, final String detail) {
        super(detail);
        this.code = code;
    }

    /**
     * Returns the code exactly as given; it is not checked against the constants here.
     */
    public String code() {
        return code;
    }
}
