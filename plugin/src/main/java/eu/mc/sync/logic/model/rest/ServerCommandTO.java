/*
 * Holds a command for the server, plus an optional signature. Fields are set only by the
 * constructors or by reflection, and isComplete tells whether the id and command line are filled
 * in.
 */
package eu.mc.sync.logic.model.rest;

/**
 * A command for the Minecraft server, with its optional signature block.
 */
public final class ServerCommandTO {
    /** The command id. */
    private String id;

    /** The command line. */
    private String command;

    /** The origin of the command. Optional. */
    private String issuedBy;

    /** Signature block, or {@code null} when unsigned. */
    private CommandSignatureTO signature;

    /**
     * Leaves every field null, so isComplete returns false until the fields are filled.
     */
    public ServerCommandTO() { }

    public ServerCommandTO(String id, String command, String issuedBy) {
        this(id, command, issuedBy, null);
    }

    public ServerCommandTO(String id, String command, String issuedBy, CommandSignatureTO signature) {
        this.id = id;
        this.command = command;
        this.issuedBy = issuedBy;
        this.signature = signature;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public CommandSignatureTO getSignature() {
        return signature;
    }

    /**
     * @return True when the id is non-empty and the command line is not blank.
     */
    public boolean isComplete() {
        // id is only tested for being non-empty, while the command must contain a non-whitespace
        // char. So an id of " " passes but a command of " " fails.
        return id != null && !id.isEmpty() && command != null && !command.trim().isEmpty();
    }

    @Override
    public String toString() {
        // issuedBy and signature are left out of the string form.
        return "ServerCommandTO[id=" + id + ", command=" + command + "]";
    }
}
