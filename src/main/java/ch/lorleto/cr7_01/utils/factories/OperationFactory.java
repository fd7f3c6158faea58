/*
 * Creates FolioParse and ArticleParse operations and passes each through init. init injects the
 * operation from the application's object graph, calls postConstruct, then sets the parsed folio
 * or article as its owner.
 */
package ch.lorleto.cr7_01.utils.factories;

import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.operation.ArticleParse;
import ch.lorleto.cr7_01.model.operation.FolioParse;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationOwner;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the folio parsing operations, injected, post-constructed and owned by what they parse.
 */
@Singleton
public class OperationFactory {

	@Inject ObjectGraph _graph;

	@Inject
	public OperationFactory() {
	}

	public FolioParse createFolioParseOperation(Folio folio, int firstArticleIndex) {
		return init(new FolioParse(folio, firstArticleIndex), folio);
	}

	public ArticleParse createArticleParseOperation(Article article) {
		return init(new ArticleParse(article), article);
	}

	/**
	 * postConstruct runs after inject, so the injected fields are already set when it runs. The
	 * owner is set last, on a fully prepared operation.
	 */
	private <T extends Operation<?>> T init(T operation, OperationOwner owner) {
		_graph.inject(operation);
		operation.postConstruct();
		operation.setOwner(owner);
		return operation;
	}
}
