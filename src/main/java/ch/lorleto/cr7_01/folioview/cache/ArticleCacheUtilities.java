package ch.lorleto.cr7_01.folioview.cache;

import android.util.LruCache;

import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the last read article manifests in memory, by article folder, so an article opened again
 * (e.g. the same folio read anew) can show its pages before its manifest is parsed again.
 */
@Singleton
public class ArticleCacheUtilities {

	private final LruCache<String, ArticleDescriptor> _cache = new LruCache<>(64);

	@Inject
	public ArticleCacheUtilities() {
	}

	/**
	 * @return the cached manifest of the article in that folder, or null
	 */
	public ArticleDescriptor readCachedArticleData(File articleRoot) {
		return articleRoot == null ? null : _cache.get(articleRoot.getAbsolutePath());
	}

	public void writeCachedArticleData(File articleRoot, ArticleDescriptor manifest) {
		_cache.put(articleRoot.getAbsolutePath(), manifest);
	}
}
