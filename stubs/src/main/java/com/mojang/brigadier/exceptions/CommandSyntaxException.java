// Stand-in of brigadier for running the mod here: a command that cannot be parsed or run, with where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() { return message; }

    public int getCursor() { return cursor; }

    /** The typed text up to the error, or null without one. */
    public String getContext() { return input == null || cursor < 0 ? null : input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]"; }

    @Override
    public String getMessage() {
        String c = getContext();
        return message.getString() + (c == null ? "" : " at position " + cursor + ": " + c);
    }
}
