// Stand-in for Brigadier's RootCommandNode: the nameless top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        // Brigadier's root passes a redirect modifier that returns the context's source as a
        // one-element collection, but this stub passes null, so getRedirectModifier on the root
        // gives null.
        super(null, s -> true, null, null, false);
    }

    public String getName() { return ""; }
    public String getUsageText() { return ""; }
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) { }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }

    public boolean isValidInput(String input) { return false; }

    public ArgumentBuilder<S, ?> createBuilder() {
        throw new IllegalStateException("Cannot convert root into a builder");
    }

    protected String getSortedKey() { return ""; }
    public Collection<String> getExamples() { return List.of(); }

    @Override
    public String toString() { return "<root>"; }
}
