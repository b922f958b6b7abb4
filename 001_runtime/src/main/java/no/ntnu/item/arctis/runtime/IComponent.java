package no.ntnu.item.arctis.runtime;

/**
 * A feature is requested by its Class and returned as a plain Object.
 */
public interface IComponent {
	/**
	 * Returns an implementation of a demanded feature type, if it can be done.
	 */
	public Object adapt(Class<?> feature);

	public void stop();
}
