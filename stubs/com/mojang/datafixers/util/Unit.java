// Stand-in for DataFixerUpper's Unit: the single no-information value.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE
}
