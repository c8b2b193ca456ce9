package util;

/**
 * A set of patterns run together; its Matchers hold one start and end per capture group and one
 * value per counter group.
 */
public interface PatternSet {
	public int getGroupCount();

	public int getCounterCount();
}
