/*
 * Runs an ArticleParse for each article of a Folio whose manifest is not yet loaded, in order of
 * distance from a starting index, taking the next article after it and then the one before it.
 * Each parse runs inline on this thread, and failures are logged and counted, not thrown. The loop
 * ends once every article is counted as parsed or failed. A FolioReaderException carrying the last
 * error is thrown only when the folio has articles and none could be read.
 */
package ch.lorleto.cr7_01.model.operation;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.parser.FolioReaderException;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.utils.factories.OperationFactory;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Reads the manifests of a Folio's articles, starting at the given article and going outward
 * (i, i+1, i-1, i+2, ...). An article that cannot be read is left unloaded; the operation fails only
 * when no article could be read.
 */
public class FolioParse extends Operation<FolioParse.Progress> {

	public static class Progress {
	}

	@Inject OperationFactory _operationFactory;

	private final Folio _folio;
	private final int _firstArticleIndex;

	public FolioParse(Folio folio, int firstArticleIndex) {
		super(false);
		_isCancelable = true;
		_folio = folio;
		_firstArticleIndex = firstArticleIndex;
	}

	public String getFolioId() {
		return _folio.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		// Works on a copy, so the list and its size stay fixed for the whole loop.
		List<Article> articles = new ArrayList<>(_folio.getArticles());
		int total = articles.size();
		int parsed = 0;
		int failed = 0;
		Throwable lastError = null;
		// Clamps the start into range: with 5 articles, index 9 becomes 4 and -3 becomes 0; with
		// none it is 0 and the loop never runs.
		int first = Math.max(0, Math.min(_firstArticleIndex, total - 1));
		for (int step = 0; parsed + failed < total; step++) {
			// Steps alternate around first: with first 2, steps 0 to 4 give indexes 2, 3, 1, 4, 0.
			int index = first + (step % 2 == 1 ? (step + 1) / 2 : -step / 2);
			// Once one side passes an end, its steps are skipped while the other side goes on.
			if (index < 0 || index >= total) {
				continue;
			}
			checkForInterruption();
			Article article = articles.get(index);
			if (!article.isArticleManifestLoaded()) {
				ArticleParse parse = _operationFactory.createArticleParseOperation(article);
				parse.run();
				if (parse.getThrowable() != null) {
					lastError = parse.getThrowable();
					DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, lastError, "Article [%s] could not be read", article.getId());
					failed++;
					continue;
				}
			}
			// Articles already loaded also count as parsed, so a fully loaded folio never throws.
			parsed++;
		}
		if (parsed == 0 && total > 0) {
			throw new FolioReaderException("No article of folio " + getFolioId() + " could be read", lastError);
		}
	}
}
