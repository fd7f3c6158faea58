/*
 * Builds persistent cache paths of the form base/folios/article/OverlayResources or
 * StackResources/name_pageN.png, splits a content URI into folio, article and file name, and reads
 * a filesystem's free and total space through StatFs. Each path builder appends to the one before
 * it, so the path from assembleCachedFilePath always lies inside assembleCachedFileParentDirPath
 * for the same arguments.
 */
package ch.lorleto.cr7_01.persistentcache;

import android.net.Uri;
import android.os.StatFs;

import ch.lorleto.cr7_01.content.LoadPriority.ContentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistentCacheUtils {
	
	public static final String CACHE_FOLDER = "/folios";
	public static final String OVERLAY_RESOURCES = "OverlayResources";
	public static final String STACK_RESOURCES = "StackResources";
	
	public static final String FOLIO_NAME = "FolioName";
	public static final String ARTICLE_NAME = "ArticleName";
	public static final String FILE_NAME = "FileName";
	
	@Inject
	public PersistentCacheUtils()
	{
		
	}
	
	 public Map<String,String> parseUri(Uri filePath,ContentType contentType)
	 {
		 Map<String,String> parsedPath = null;
		 
		 // Only OVERLAY and TILE_FOREGROUND are parsed; any other content type returns null rather
		 // than an empty map.
		 if(ContentType.OVERLAY == contentType)
		 {
			 parsedPath = parseUriHelper(filePath,OVERLAY_RESOURCES);
		 }
		 else if(ContentType.TILE_FOREGROUND == contentType)
		 {
			 parsedPath = parseUriHelper(filePath,STACK_RESOURCES);
		 }
	
		 return parsedPath;
	 }
	 
	 
	 public String assembleCachedFolderPath(String cacheBaseDir)
	 {
		 return cacheBaseDir + CACHE_FOLDER;
	 }
	 
	 public String assembleCachedArticlePath(String cacheBaseDir,String articleName)
	 {
		 return assembleCachedFolderPath(cacheBaseDir) + "/" + articleName;
	 }
	 
	 public String assembleCachedFileParentDirPath(ContentType contentType,String cacheBaseDir,String articleName)
	 {
		 String cachedParentDirPath = null;
		 if(ContentType.OVERLAY == contentType)
		 {
			 cachedParentDirPath = assembleCachedFolderPath(cacheBaseDir) + "/" + articleName + "/" + OVERLAY_RESOURCES;
		 }
		 else
		 {
			 cachedParentDirPath = assembleCachedFolderPath(cacheBaseDir) + "/" + articleName + "/" + STACK_RESOURCES;
		 }
		 return cachedParentDirPath;
	 }
	 
	 public String assembleCachedFileName(String fileName,int page)
	 {
		 return (fileName + "_page" + page + ".png");
	 }
	 
	 /**
	  * For example, OVERLAY, "/data", "A", "img" and 3 give
	  * "/data/folios/A/OverlayResources/img_page3.png".
	  */
	 public String assembleCachedFilePath(ContentType contentType,String cacheBaseDir,String articleName,String fileName,int page)
	 {
		 return assembleCachedFileParentDirPath(contentType,cacheBaseDir,articleName) + "/" + assembleCachedFileName(fileName,page);
	 }
	
	 
	 public double getFreeSpace(String directoryPath) 
	 {

		 StatFs stat = new StatFs(directoryPath);
		 // Both block values are widened to double before multiplying, because the int product
		 // overflows past about 2 GB, as with 1,000,000 blocks of 4096 bytes.
		 double freeSpace = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
		 return freeSpace;
	 
	 }

     public double getTotalSpace(String directoryPath){
	 
    	 StatFs stat = new StatFs(directoryPath);
    	 double totalSpace = (double)stat.getBlockCount() * (double)stat.getBlockSize();
    	 return totalSpace;
	 }
     
     private Map<String,String> parseUriHelper(Uri filePath,String type)
	 {
		 List<String> pathSegements = filePath.getPathSegments();

		 Map<String,String> parsedPath = null;
		 
		 for(int i=0;i<pathSegements.size();i++)
		 {
			 // The first segment that matches type, ignoring case, and has at least two segments
			 // before it supplies the folio and article names from those two. For example,
			 // segments [x, f1, a2, OverlayResources, img.png] give folio f1 and article a2.
			 if(pathSegements.get(i).equalsIgnoreCase(type) && i>=2)
			 {
				 parsedPath = new HashMap<String,String>();
				 parsedPath.put(FOLIO_NAME, pathSegements.get(i-2));
				 parsedPath.put(ARTICLE_NAME, pathSegements.get(i-1));
				 break;
			 }
		 }
		 
		 String fileName = pathSegements.get(pathSegements.size()-1);
		 // Only the text after the last dot is dropped, so "img.tar.png" becomes "img.tar"; a name
		 // with no dot is kept whole, and without a matching segment the map holds only FILE_NAME.
		 if(fileName.contains("."))
			 fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		 
		 if(parsedPath == null)
		 {
			 parsedPath = new HashMap<String,String>();
		 }
		 
		 parsedPath.put(FILE_NAME, fileName);
		 return parsedPath;
	 }
}
