// Stand-in for Minecraft's ResourceArgument: an id naming an element of one registry, found in the server's registries.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ResourceArgument<T> implements ArgumentType<ResourceKey<T>> {
    private static final Dynamic2CommandExceptionType ERROR_NOT_FOUND = new Dynamic2CommandExceptionType((id, registry) ->
            Component.translatableWithFallback("argument.resource.not_found", "Can't find element '%s' of type '%s'", id, registry));
    private final ResourceKey<? extends Registry<T>> registryKey;

    public ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        // The context is ignored in this stub. Minecraft's keeps the context's lookup for this
        // registry and checks parsed ids against it.
        this.registryKey = registryKey;
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name, ResourceKey<Registry<T>> registryKey)
            throws CommandSyntaxException {
        ResourceKey<T> key = context.getArgument(name, ResourceKey.class);
        return context.getSource().registryAccess().registryOrThrow(registryKey).getHolder(key)
                .orElseThrow(() -> ERROR_NOT_FOUND.create(key.location(), registryKey.location()));
    }

    @Override
    public ResourceKey<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && ResourceLocation.isAllowedInResourceLocation(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_NOT_FOUND.createWithContext(reader, reader.getRemaining(), registryKey.location());
        }
        // Only the form of the id is checked. An id missing from the registry passes parse and
        // fails later in getResource, whereas Minecraft's parse throws.
        return ResourceKey.create(registryKey, id);
    }
}
