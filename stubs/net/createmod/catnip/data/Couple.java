// Stand-in for Catnip's Couple: a pair of two values of one type, iterable first then second.
package net.createmod.catnip.data;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * get and set take true for the first value and false for the second; iteration and toList give
 * first, then second.
 */
public class Couple<T> implements Iterable<T> {
	private T first;
	private T second;

	protected Couple(T first, T second) {
		this.first = first;
		this.second = second;
	}

	public static <T> Couple<T> create(T first, T second) {
		return new Couple<>(first, second);
	}

	public T getFirst() {
		return first;
	}

	public T getSecond() {
		return second;
	}

	public T get(boolean first) {
		return first ? this.first : second;
	}

	public void set(boolean first, T value) {
		if (first)
			this.first = value;
		else
			second = value;
	}

	public <S> Couple<S> map(Function<T, S> function) {
		return new Couple<>(function.apply(first), function.apply(second));
	}

	@Override
	public Iterator<T> iterator() {
		return java.util.Arrays.asList(first, second).iterator();
	}

	public List<T> toList() {
		return java.util.Arrays.asList(first, second);
	}
}
