/*
 * Read by upper-casing the manifest value, e.g. "isomorphic".
 */
package ch.lorleto.cr7_01.foliomodel;

public enum ScalingBehavior {
	ISOMORPHIC,
	ANISOMORPHIC
}
