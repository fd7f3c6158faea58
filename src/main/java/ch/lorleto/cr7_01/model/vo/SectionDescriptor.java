/*
 * Serializable record of a section's name and server version, both null until set.
 */
package ch.lorleto.cr7_01.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
	public String name = null;
	public Integer serverVersion = null;
}
