// Stand-in for Brigadier's ArgumentType: reads one argument's value from the input.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * How many characters at the start of rest this argument takes; 0 when none.
     */
    int length(String rest);

    T parse(String text);
}
