package ch.lorleto.cr7_01.model.vo;

/**
 * Adds local install state to a section. Null fields mean the state is not known yet.
 */
public class SectionInstallationDescriptor extends SectionDescriptor {
	
	public Boolean isInstalled = null; // specifies if the current version of the section is fully installed
	public Integer installedVersion = null; // version of the section that is currently installed
	public String localStorageId = null; // section ID used in the combination with preferences
	
}
