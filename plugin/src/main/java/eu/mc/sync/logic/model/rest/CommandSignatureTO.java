/*
 * Holds the signature fields of a command, all nullable. There are no setters, so values come
 * either from the five-argument constructor or from reflection into the fields after the
 * no-argument constructor.
 */
package eu.mc.sync.logic.model.rest;

/**
 * Signature block accompanying a {@link ServerCommandTO}.
 */
public final class CommandSignatureTO {
    private String keyId;
    /**
     * The timestamps are boxed Longs, so an absent value stays null rather than 0. No unit is
     * fixed here.
     */
    private Long issuedAt;
    private Long expiresAt;
    private String nonce;
    private String value;

    public CommandSignatureTO() { }

    public CommandSignatureTO(String keyId, Long issuedAt, Long expiresAt, String nonce, String value) {
        this.keyId = keyId;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.nonce = nonce;
        this.value = value;
    }

    public String getKeyId() {
        return keyId;
    }

    public Long getIssuedAt() {
        return issuedAt;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getNonce() {
        return nonce;
    }

    public String getValue() {
        return value;
    }
}
