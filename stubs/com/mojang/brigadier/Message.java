// Stand-in for Brigadier's Message: a text that can be shown to the command source.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
