package ch.lorleto.cr7_01.model.vo;

/**
 * Adds local install state to the article fields. A null value means the state is not known yet,
 * not that it is false.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {
	
	public Boolean isInstalled = null; // specifies if the current version of the article is fully installed
	public Integer installedVersion = null; // version of the article that is currently installed
	public String localStorageId = null; // article ID used in the combination with preferences
	
}
