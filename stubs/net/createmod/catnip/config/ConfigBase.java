// Stand-in for Catnip's ConfigBase: typed config values that keep their default until set.
package net.createmod.catnip.config;

/**
 * Values live in memory only, starting at the default until set is called; Catnip backs them with
 * a loaded config spec.
 */
public abstract class ConfigBase {
	public static class ConfigValue<T> {
		private final String name;
		private final T defaultValue;
		private T value;

		public ConfigValue(String name, T defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}

		public T getDefault() {
			return defaultValue;
		}

		public String getName() {
			return name;
		}
	}

	public static class ConfigInt extends ConfigValue<Integer> {
		public ConfigInt(String name, int defaultValue) {
			super(name, defaultValue);
		}
	}

	public static class ConfigFloat extends ConfigValue<Double> {
		public ConfigFloat(String name, double defaultValue) {
			super(name, defaultValue);
		}

		public float getF() {
			return get().floatValue();
		}
	}

	public static class ConfigBool extends ConfigValue<Boolean> {
		public ConfigBool(String name, boolean defaultValue) {
			super(name, defaultValue);
		}
	}
}
