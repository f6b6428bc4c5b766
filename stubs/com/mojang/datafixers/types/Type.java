// Stand-in for DataFixerUpper's Type: a data-fixer type description; only passed around, never used here.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
