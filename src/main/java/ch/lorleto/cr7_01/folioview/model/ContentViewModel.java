package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * {@link ContentViewModel} manages an overlay and its state, e.g. playing, position of media element, ...
 * This class provides the ability to access some state of the view, and receive signals of when the state changed
 */
public abstract class ContentViewModel<T> {
    @Inject
    SignalFactory _signalFactory;
    
    /**
     * Each model has one read-write lock. Subclasses take the write lock to change state and the
     * read lock to read it, so readers can run at the same time.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    /*
     * The contained overlay model
     */
    public final T model;
    
    /*
     * The article containing the overlay
     */
    public final Article article;

    
    public ContentViewModel(T overlay, Article article) {
        // The overlay is required because model is final and identifies this view model. The
        // article is not checked and may be null.
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        this.model = overlay;
        this.article = article;

        // Injection runs inside this constructor, so _signalFactory is already set when subclass
        // field initializers run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * This method is called to reset the state of the class.
     * This method is invoked if the model should be prepared from scratch
     */
    public abstract void reset();
    
    /**
     * Configures if to dispatch signal
     */
    public static enum DispatchChange { YES, NO }
}
