/*
 * Reads an article's manifest file from the article's root folder, using the folio's target
 * dimensions, then writes the parsed descriptor to the article cache and hands it to the Article
 * under the operation's key. A cancel is checked after parsing, before anything is cached or
 * stored.
 */
package ch.lorleto.cr7_01.model.operation;

import android.net.Uri;

import ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities;
import ch.lorleto.cr7_01.foliomodel.parser.FolioXmlReader;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Reads one article's own manifest (<article folder>/Folio.xml) into the Article, which then
 * dispatches "isArticleManifestLoaded", and keeps it in the article cache.
 */
public class ArticleParse extends Operation<Void> {

	@Inject FolioXmlReader _folioXmlReader;
	@Inject ArticleCacheUtilities _articleCacheUtilities;

	private final Article _article;

	public ArticleParse(Article article) {
		super(false);
		_isCancelable = true;
		_article = article;
	}

	@Override
	protected void doWork() throws Throwable {
		File root = _article.getRoot();
		ArticleDescriptor manifest;
		// try-with-resources closes the stream even when parsing throws.
		try (InputStream in = new FileInputStream(new File(root, Folio.DEFAULT_MANIFEST))) {
			manifest = _folioXmlReader.readArticleXml(in, Uri.fromFile(root), _article.getFolio().getTargetDimensions());
		}
		checkForInterruption();
		_articleCacheUtilities.writeCachedArticleData(root, manifest);
		// Handed to the Article last, after the cache write has succeeded.
		_article.setArticleManifest(_key, manifest);
	}
}
