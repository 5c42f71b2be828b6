// Stand-in of brigadier for running the mod here: a cursor over the typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's StringReader also reads quoted strings, booleans, floats and doubles, which this one
 * does not.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    public String getRemaining() { return string.substring(cursor); }

    /** Reads letters, digits and _-.+ up to the next other character. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) && peek() < 128 || "_-.+".indexOf(peek()) >= 0)) skip();
        return string.substring(start, cursor);
    }

    private String readNumber(String what) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) skip();
        if (start == cursor) throw error("Expected " + what);
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber("integer");
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + s + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber("long");
        try { return Long.parseLong(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + s + "'"); }
    }

    /**
     * Brigadier's StringReader has no such method; brigadier builds these errors from its built-in
     * exception types.
     */
    public CommandSyntaxException error(String text) { return new CommandSyntaxException(() -> text, string, cursor); }
}
