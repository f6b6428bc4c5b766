// Stand-in for DataFixerUpper's DataFixer: upgrades old saved data; there are no rules here, so data is kept as it is.
package com.mojang.datafixers;

public interface DataFixer {
}
