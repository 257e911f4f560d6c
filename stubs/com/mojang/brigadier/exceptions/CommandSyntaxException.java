// Stand-in for Brigadier's CommandSyntaxException: a command the source cannot run as typed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
