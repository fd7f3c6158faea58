package ch.lorleto.cr7_01.persistence;

/**
 * Objects that implement this interface have a post construct method that will
 * be called when the objects is created from the persistence
 * 
 */
public interface PostConstruct {

	/**
	 * Specification for the post construct method.
	 */
	public void postConstruct();

	/**
	 * Should the post construct method be called on this object
	 * 
	 * @return true if the post construct method should be called
	 */
	public boolean shouldPostConstruct();
}
