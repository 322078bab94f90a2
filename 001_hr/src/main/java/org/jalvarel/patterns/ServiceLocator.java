/*
 * Declares a public marker interface that has no members to implement.
 */
package org.jalvarel.patterns;

public interface ServiceLocator {
	//empty
}
