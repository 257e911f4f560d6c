// Stand-in for Brigadier's CommandDispatcher: walks the registered literal/argument tree word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the input word by word, taking the first permitted child that is either the matching
 * literal or any argument, whereas Brigadier prefers a matching literal and backtracks, so here an
 * argument registered before a literal swallows its word.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the input (without the leading slash) for the source; unknown or incomplete input throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = match(children, word, source, arguments);
            if (node == null) {
                break;
            }
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> children, String word, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return child;
            }
        }
        return null;
    }
}
