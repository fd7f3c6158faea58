package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionDescriptor;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the model objects from descriptors, injected and post-constructed. Parts are put in their
 * Section (the one named by the descriptor, else ""), never in the Folio: the Folio adds them itself.
 */
@Singleton
public class FolioFactory {

	@Inject ObjectGraph _graph;

	@Inject
	public FolioFactory() {
	}

	public Folio createFolio(FolioDescriptor descriptor) {
		return init(new Folio(descriptor, this));
	}

	public Section createSection(SectionDescriptor descriptor, Folio folio) {
		return init(new Section(descriptor, folio));
	}

	public Article createArticle(ArticleDescriptor descriptor, Folio folio) {
		return addToSection(init(new Article(descriptor, folio)), descriptor, folio);
	}

	public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		return addToSection(init(new OtherFolioPart(descriptor, folio)), descriptor, folio);
	}

	private <T extends FolioPart<T>> T addToSection(T part, ArticleDescriptor descriptor, Folio folio) {
		Section section = folio.getSections().get(descriptor.section != null ? descriptor.section : "");
		if (section == null) {
			section = folio.getSections().get("");
		}
		if (section != null) {
			part.associateSection(section);
		}
		return part;
	}

	private <T extends ContentImpl<T>> T init(T content) {
		_graph.inject(content);
		content.postConstruct();
		return content;
	}
}
