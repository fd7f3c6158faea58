/*
 * Plain mutable record of one article's metadata. It is Serializable, so it can be stored or
 * passed as a whole. Every field is a nullable wrapper or reference that starts as null, so
 * callers must read null as "not given" rather than as false or zero.
 * ArticleInstallationDescriptor builds on these fields and adds the installed state.
 */
package ch.lorleto.cr7_01.model.vo;

import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.foliomodel.Tile;
import ch.lorleto.cr7_01.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleDescriptor implements Serializable {
	public String id = null;
	public String serverId = null;
	public Integer serverVersion = null;
	public Long downloadSize = null;
	public Long uncompressedSize = null;
	public String md5 = null;
	public String section = null;
	/**
	 * May be null, since DownloadPriority.fromString returns null for text that matches no
	 * constant.
	 */
	public DownloadPriority downloadPriority = null;
	public Integer portraitPages = null;
	public Integer landscapePages = null;
	/**
	 * Portrait and landscape each keep their own page counts, tile lists, layout policies and
	 * smooth-scrolling flags, so each orientation is described on its own.
	 */
	public List<Tile> portraitTiles = null;
	public List<Tile> landscapeTiles = null;
	public LayoutType portraitLayoutPolicy = null;
	public SupportedOrientations orientations = null;
	public Boolean isPortraitSmoothscrolling = null;
	public LayoutType landscapeLayoutPolicy = null;
	public Boolean isLandscapeSmoothscrolling = null;
	public String title = null;
	public String description = null;
	public String author = null;
	public String kicker = null;
	public Boolean hasPhoto = null;
	public Boolean hasVideo = null;
	public Boolean hasAudio = null;
	public Boolean hasSlideshow = null;
	public Boolean isAdvertisement = null;
	public Boolean hideFromToc = null;
	public TargetDimension targetDimensions = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public String portraitThumbnail = null;
	public String landscapeThumbnail = null;
	public String tocThumbnail = null;
	public Date lastUpdated = null;
	public Boolean alwaysDisplayOverlays = null;
	public Boolean enableZooming = null;
	/**
	 * Unlike the other fields it has no explicit initializer, but as an Integer field it still
	 * starts as null.
	 */
	public Integer index; // Used to store the position of the article in the descriptor file
	public ArrayList<String> tags = null;
	public ArrayList<String> intents = null;
	public HashMap<String, String> otherMetadata = null;
	public File root = null; // local folder of the ArticleDescriptor
}
