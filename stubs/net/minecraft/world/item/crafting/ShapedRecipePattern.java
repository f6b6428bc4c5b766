// Stand-in for Minecraft's ShapedRecipePattern: a shaped recipe's grid of ingredients (pattern rows and symbol key), matched at any offset, mirrored or not.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.NonNullList;

public final class ShapedRecipePattern {
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = Data.MAP_CODEC.flatXmap(ShapedRecipePattern::unpack,
            pattern -> pattern.data.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Cannot encode unpacked recipe")));

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Optional<Data> data;

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Optional<Data> data) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.data = data;
    }

    /** The rows with their blank border (rows and columns of spaces) cut off, each symbol looked up in the key (space: empty). */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        // No size limit is checked here: Minecraft's pattern codec rejects more than three rows or
        // rows longer than three characters, which this stub accepts.
        List<String> rows = data.pattern();
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            if (row.length() != rows.getFirst().length()) return DataResult.error(() -> "Pattern must be rectangular");
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == ' ') continue;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        if (bottom < 0) return DataResult.error(() -> "Pattern is empty");
        int width = right - left + 1, height = bottom - top + 1;
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        Set<Character> unused = new HashSet<>(data.key().keySet());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char symbol = rows.get(top + y).charAt(left + x);
                if (symbol == ' ') continue;
                Ingredient ingredient = data.key().get(symbol);
                if (ingredient == null) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
                unused.remove(symbol);
                ingredients.set(x + y * width, ingredient);
            }
        }
        if (!unused.isEmpty()) return DataResult.error(() -> "Key defines symbols that aren't used in pattern: " + unused);
        return DataResult.success(new ShapedRecipePattern(width, height, ingredients, Optional.of(data)));
    }

    /** The pattern fits the grid at some offset (mirrored or not), and every cell outside it is empty. */
    public boolean matches(CraftingInput input) {
        for (int dx = 0; dx + width <= input.width(); dx++) {
            for (int dy = 0; dy + height <= input.height(); dy++) {
                if (matches(input, dx, dy, false) || matches(input, dx, dy, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - dx, py = y - dy;
                Ingredient ingredient = px >= 0 && py >= 0 && px < width && py < height
                        ? ingredients.get((mirrored ? width - 1 - px : px) + py * width) : Ingredient.EMPTY;
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    public int width() { return width; }

    public int height() { return height; }

    public NonNullList<Ingredient> ingredients() { return ingredients; }

    public record Data(Map<Character, Ingredient> key, List<String> pattern) {
        private static final Codec<Character> SYMBOL_CODEC = Codec.STRING.comapFlatMap(s -> s.length() != 1
                ? DataResult.error(() -> "Invalid key entry: '" + s + "' is an invalid symbol (must be 1 character only).")
                : s.equals(" ") ? DataResult.error(() -> "Invalid key entry: ' ' is a reserved symbol.") : DataResult.success(s.charAt(0)),
                String::valueOf);

        public static final MapCodec<Data> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.unboundedMap(SYMBOL_CODEC, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
        ).apply(i, Data::new));
    }
}
