/*
 * An empty abstract base type without members or behaviour.
 */
package unnamed;

public abstract class Component {}
