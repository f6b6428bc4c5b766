// Stand-in for Brigadier's CommandDispatcher: keeps the command tree, parses typed lines against it, runs them and offers completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;
    private ResultConsumer<S> consumer = (context, success, result) -> { };

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        CommandNode<S> merged = root.getChild(build.getName());
        // Returns the literal that the root holds under the new node's name, which after a merge
        // into an existing literal is that earlier node. Brigadier returns the freshly built node.
        return merged instanceof LiteralCommandNode<S> literal ? literal : build;
    }

    public void setConsumer(ResultConsumer<S> consumer) {
        this.consumer = consumer;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> original = parse.getContext().build(command);

        // Walk the chain of redirected contexts, applying each redirect modifier to the sources.
        List<CommandContext<S>> contexts = List.of(original);
        boolean forked = false;
        boolean foundCommand = false;
        int result = 0;
        int successes = 0;
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (!child.hasNodes()) continue;
                    foundCommand = true;
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if (modifier == null) {
                        next.add(child.copyFor(context.getSource()));
                    } else {
                        try {
                            for (S source : modifier.apply(context)) next.add(child.copyFor(source));
                        } catch (CommandSyntaxException e) {
                            consumer.onCommandComplete(context, false, 0);
                            if (!forked) throw e;
                        }
                    }
                } else if (context.getCommand() != null) {
                    foundCommand = true;
                    try {
                        int value = context.getCommand().run(context);
                        result += value;
                        consumer.onCommandComplete(context, true, value);
                        successes++;
                    } catch (CommandSyntaxException e) {
                        consumer.onCommandComplete(context, false, 0);
                        if (!forked) throw e;
                    }
                }
            }
            contexts = next;
        }
        if (!foundCommand) {
            consumer.onCommandComplete(original, false, 0);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return forked ? successes : result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();

        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }

            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }

        if (!potentials.isEmpty()) {
            if (potentials.size() > 1) {
                potentials.sort((a, b) -> {
                    if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
                    if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
                    if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
                    if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
                    return 0;
                });
            }
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        CommandNode<S> parent = nodeBeforeCursor.parent;
        int start = Math.min(nodeBeforeCursor.startPos, cursor);

        String fullInput = parse.getReader().getString();
        String truncatedInput = fullInput.substring(0, cursor);
        String truncatedInputLowerCase = truncatedInput.toLowerCase(Locale.ROOT);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            if (!node.canUse(context.getSource())) continue;
            try {
                // Each provider's future is joined on the calling thread before the next node is
                // asked, so a slow provider blocks this call. Brigadier instead combines the
                // futures and returns without waiting.
                all.add(node.listSuggestions(context.build(truncatedInput), new SuggestionsBuilder(truncatedInput, truncatedInputLowerCase, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that fails offers nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(fullInput, all));
    }

    public Collection<String> getPath(CommandNode<S> target) {
        List<String> path = new ArrayList<>();
        if (findPath(root, target, path)) return path;
        return List.of();
    }

    private boolean findPath(CommandNode<S> node, CommandNode<S> target, List<String> path) {
        if (node == target) return true;
        for (CommandNode<S> child : node.getChildren()) {
            path.add(child.getName());
            if (findPath(child, target, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }

    /** Every runnable path below the node, as usage lines ("a b <c>"). */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        collectUsage(node, source, result, "", restricted);
        return result.toArray(new String[0]);
    }

    private void collectUsage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null) result.add(prefix);
        if (node.getRedirect() != null) {
            // A redirect to the root is shown as "-> ..." here, where Brigadier shows just "...".
            // With an empty prefix, this stub writes no node name before the arrow, while
            // Brigadier starts the line with the node's own usage text.
            result.add((prefix.isEmpty() ? "" : prefix + " ") + "-> " + (node.getRedirect() == root ? "..." : node.getRedirect().getUsageText()));
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                collectUsage(child, source, result, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(), restricted);
            }
        }
    }
}
