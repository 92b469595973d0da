/*
 * One decoded entry of the stream feed, where type decides which optional fields matter. The is*
 * predicates pair a type constant with the fields that type needs. The to* methods copy message or
 * command fields into DiscordMessageTO or ServerCommandTO. There are no setters, and the
 * six-argument constructor covers only the hello and message fields. Command, files, component,
 * rich and reply fields therefore stay null unless filled reflectively. An unknown type string
 * makes every predicate return false.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;

/**
 * One event of the stream feed: a Discord message, a handshake
 * ({@code hello}), a heartbeat, a server command or a file request.
 */
public final class StreamEventTO {
    /** The event type for a regular Discord message. */
    public static final String TYPE_MESSAGE = "message";

    /** The event type for the handshake. */
    public static final String TYPE_HELLO = "hello";

    /** The event type for the liveness tick. */
    public static final String TYPE_HEARTBEAT = "heartbeat";

    /** The event type for a command to the Minecraft server. */
    public static final String TYPE_COMMAND = "command";

    /** The event type for a file request. */
    public static final String TYPE_FILES = "files";

    /**
     * The position of the event in the feed.
     */
    private Long seq;

    /**
     * The type of the event.
     */
    private String type;

    /**
     * The text of the message.
     */
    @JsonAdapter(StrictText.class)
    private String message;

    /**
     * The date the message was created.
     */
    private LocalDateTime created;

    /**
     * The structured component view of the message, or null.
     */
    @JsonAdapter(StrictText.class)
    private String component;

    /**
     * The interactive view of the message, or null.
     */
    private JsonElement rich;

    /**
     * The direct-reply reference of the message, or null — see
     * {@link ReplyInfoTO}.
     */
    private JsonElement reply;

    /**
     * The protocol version of a hello event.
     */
    private Integer protocol;

    /**
     * The heartbeat interval in seconds of a hello event.
     */
    private Integer heartbeatSeconds;

    /**
     * The id of a command event, otherwise null.
     */
    private String commandId;

    /**
     * The command line of a command event, otherwise null.
     */
    @JsonAdapter(StrictText.class)
    private String command;

    /**
     * The origin of a command event, otherwise null.
     */
    private String issuedBy;

    /**
     * The signature block of a command event, otherwise null.
     */
    private CommandSignatureTO signature;

    /**
     * The request id of a files event, otherwise null.
     */
    private String requestId;

    /**
     * The request payload of a files event, otherwise null.
     */
    private String request;

    /**
     * Every field starts null, type included, so all predicates return false until the fields are
     * filled.
     */
    public StreamEventTO() { }

    /**
     * Has no parameters for component, rich, reply or the command and files fields. An event built
     * here converts to a DiscordMessageTO without views.
     */
    public StreamEventTO(Long seq, String type, String message, LocalDateTime created,
                         Integer protocol, Integer heartbeatSeconds) {
        this.seq = seq;
        this.type = type;
        this.message = message;
        this.created = created;
        this.protocol = protocol;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public Long getSeq() {
        return seq;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public Integer getProtocol() {
        return protocol;
    }

    public Integer getHeartbeatSeconds() {
        return heartbeatSeconds;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getCommand() {
        return command;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    /** The request id of a files event, otherwise null. */
    public String getRequestId() {
        return requestId;
    }

    public String getRequest() {
        return request;
    }

    /**
     * @return True for a files event with a request id.
     */
    public boolean isFiles() {
        // For example, {"type":"files"} without a requestId is not a files event, while request
        // itself may still be null.
        return TYPE_FILES.equals(type) && requestId != null;
    }

    /**
     * @return True for a message event with a text.
     */
    public boolean isMessage() {
        // The type match is exact and case-sensitive, so "Message", or a heartbeat that carries
        // text, is not a message.
        return TYPE_MESSAGE.equals(type) && message != null;
    }

    /**
     * @return True when the event is a {@code hello}.
     */
    public boolean isHello() {
        // No field is required, so protocol and heartbeatSeconds may still be null on a hello.
        return TYPE_HELLO.equals(type);
    }

    /**
     * A command event is processable only with an id and a command.
     *
     * @return True for a complete command event.
     */
    public boolean isCommand() {
        // issuedBy and signature are not required, so an unsigned command with no origin passes. A
        // blank command string passes here but fails ServerCommandTO.isComplete.
        return TYPE_COMMAND.equals(type) && commandId != null && command != null;
    }

    /**
     * @return The message as DTO, structured views included.
     */
    public DiscordMessageTO toDiscordMessage() {
        // rich is turned back into a string only when it is a JSON object, because the
        // DiscordMessageTO constructor takes a string and parses it again. reply is passed as the
        // raw element and normalized later by getReply.
        return new DiscordMessageTO(message, created, component,
                rich != null && rich.isJsonObject() ? rich.toString() : null, reply);
    }

    /**
     * Command as internal model, signature block included. Never
     * {@code null} — test it against {@link #isCommand()}.
     *
     * @return the command payload
     */
    public ServerCommandTO toServerCommand() {
        // Copies the fields without checks, so on a non-command event it yields null id and
        // command, which isComplete reports as incomplete.
        return new ServerCommandTO(commandId, command, issuedBy, signature);
    }

    @Override
    public String toString() {
        // Shows only type and seq, keeping message and command text out of the string form.
        return "StreamEventTO[type=" + type + ", seq=" + seq + "]";
    }
}
