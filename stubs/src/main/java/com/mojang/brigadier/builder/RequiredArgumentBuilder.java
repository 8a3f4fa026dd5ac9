// Stand-in for Brigadier's RequiredArgumentBuilder: a named node whose value its type parses.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    /**
     * This constructor is public here; Brigadier's is private and reached through its static
     * argument factory.
     */
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public int match(String rest, Map<String, Object> arguments) {
        int length = type.length(rest);
        if (length > 0) {
            arguments.put(name, type.parse(rest.substring(0, length)));
        }
        return length;
    }
}
