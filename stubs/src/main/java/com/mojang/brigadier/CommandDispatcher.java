// Stand-in for Brigadier's CommandDispatcher: holds the registered trees and parses input by
// spaces from the root, trying literals before arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Each tree is kept as a separate root, whereas Brigadier merges literals of the same name
        // into one node.
        roots.add(command);
    }

    /**
     * Runs input (without the leading slash) and returns the command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int position = 0;
        while (node == null || position < input.length()) {
            if (node != null && input.charAt(position++) != ' ') {
                throw new CommandSyntaxException("Expected a space at position " + (position - 1) + ": " + input);
            }
            String rest = input.substring(position);
            ArgumentBuilder<S, ?> next = null;
            int used = 0;
            // The first matching child wins with no backtracking, whereas Brigadier parses each
            // remaining candidate and keeps the best result.
            for (int pass = 0; pass < 2 && next == null; pass++) {
                for (ArgumentBuilder<S, ?> child : children) {
                    if ((child instanceof LiteralArgumentBuilder) == (pass == 0) && (used = child.match(rest, arguments)) > 0) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input.substring(0, position) + "<--[HERE]");
            }
            node = next;
            children = node.getArguments();
            position += used;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
