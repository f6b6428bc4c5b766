// Stand-in for DataFixerUpper's Applicative: here it only combines n parts into one value with a function.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
