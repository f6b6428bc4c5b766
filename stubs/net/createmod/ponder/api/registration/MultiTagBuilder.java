// Stand-in for Ponder's MultiTagBuilder: adds components to a ponder tag.
package net.createmod.ponder.api.registration;

public interface MultiTagBuilder {
	interface Tag<T> {
		Tag<T> add(T component);
	}
}
