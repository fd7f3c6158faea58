/*
 * Mutable, Serializable record of one folio's metadata. The descriptors of its articles and
 * sections are held in two lists that start empty rather than null, so callers can add to them at
 * once. Other reference fields start as null to mean "not given".
 */
package ch.lorleto.cr7_01.model.vo;

import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.model.DistributionState;
import ch.lorleto.cr7_01.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {
	/**
	 * Unlike the other wrappers it has no explicit initializer, but it still starts as null.
	 */
	public Long downloadSize;
	/**
	 * The only primitive boolean here, so it can never be null and defaults to false.
	 */
	public boolean updateOnly = false;
	public String id = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public SupportedOrientations orientation = null;
	public Boolean isRightBinding = null;
	public TargetDimension targetDimensions = null;
	public Date date = null;
	public Date lastUpdated = null;
	public File root = null; // local folder of the FolioDescriptor
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
	public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
	public String magazineTitle = null;
	public String folioNumber = null;
	public String description = null;
	public String issueTitle = null;
	public String subpath = null;
	public String filter = null;
	public Date coverDate = null;
	public String productId = null;	// Product ID - identifies the magazine
	public Boolean isFree = null;
	public Integer serverVersion = null;
	public Boolean hasSections = null;
	public DistributionState distributionState = null;
	public Integer landscapePreviewVersion = null;
	public Integer portraitPreviewVersion = null;
	public String issueId = null;	// Issue id on server
	public String price = null;
	public String entitlementType = null;
	public String subscriberId = null;
	public String subscriberType = null;

}
