// Stand-in for Brigadier's StringArgumentType: one word of 0-9 A-Z a-z _ - . +, or the rest of the
// line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /**
     * Only the word and greedy forms exist here; Brigadier also offers a quoted string form.
     */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int length(String rest) {
        if (greedy) {
            return rest.length();
        }
        int end = 0;
        while (end < rest.length() && isWordCharacter(rest.charAt(end))) {
            end++;
        }
        return end;
    }

    private static boolean isWordCharacter(char character) {
        return character >= '0' && character <= '9' || character >= 'A' && character <= 'Z' || character >= 'a' && character <= 'z'
                || character == '_' || character == '-' || character == '.' || character == '+';
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
