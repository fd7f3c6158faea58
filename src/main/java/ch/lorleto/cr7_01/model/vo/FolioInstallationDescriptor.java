package ch.lorleto.cr7_01.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds install state to the folio fields. The installation lists sit beside the inherited
 * descriptor lists, and all four start empty.
 */
public class FolioInstallationDescriptor extends FolioDescriptor {
	
	public Boolean isInstalled = null; // specifies if the current version of the folio is fully installed
	public Integer installedVersion = null; // version of the folio that is currently installed
	public String localStorageId = null; // folio ID used in the combination with preferences
	
	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
	
}
