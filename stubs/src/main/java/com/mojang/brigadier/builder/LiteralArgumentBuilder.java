// Stand-in for Brigadier's LiteralArgumentBuilder: a node that matches one fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    /**
     * This constructor is public here; Brigadier keeps it protected behind a static literal
     * factory.
     */
    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public int match(String rest, Map<String, Object> arguments) {
        int end = rest.indexOf(' ');
        return (end < 0 ? rest : rest.substring(0, end)).equals(literal) ? literal.length() : 0;
    }
}
