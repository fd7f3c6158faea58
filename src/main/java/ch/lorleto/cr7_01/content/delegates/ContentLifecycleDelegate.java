package ch.lorleto.cr7_01.content.delegates;

import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.content.LoadSubPriority;

/**
 * Basic {@link IContentLifecycle} implementation managing the lifecycle state of an {@link IContent}.
 *
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    /**
     * The current {@link LifecycleState} of the associated {@link IContent content}.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;

    /**
     * Current renderer priority based on the underlying
     * {@link #_state "state"} and the defined
     * {@link LoadPriority.ContentType content type}.
     */
    protected LoadPriority _loadPriority;

    /**
     * A bollean value indicating whether this delegate is associated to
     * a focused {@link IContent} element.
     */
    protected boolean _isFocused = false;

    /**
     * Listener notified when {@link #isReadyToDisplay()} changes.
     */
    protected OnReadyToDisplayListener _readyToDisplayListener = null;

    /**
     * The element's "isReadyToDisplay" current state.
     */
    protected boolean _readyToDisplay = false;

    protected final IContent _content;

    protected final LoadPriority.ContentType _contentType;

    /**
     * Constructor.
     * @param content
     * @param contentType
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType) {
        _content = content;
        _contentType = contentType;
    }

    @Override
    public synchronized void onFar(LoadSubPriority subPriority) {
        // The state is set before updateLoadPriority because that method compares against _state.
        _state = LifecycleState.FAR;
        updateLoadPriority(subPriority);
    }

    @Override
    public synchronized void onNear(LoadSubPriority subPriority) {
        _state = LifecycleState.NEAR;
        updateLoadPriority(subPriority);
    }

    @Override
    public synchronized void onInView() {
        _state = LifecycleState.IN_VIEW;
        // Content in view always gets the HIGHEST sub-priority, whatever its previous one was.
        updateLoadPriority(LoadSubPriority.HIGHEST);
    }

    @Override
    public synchronized void onExitFar() {
        _state = LifecycleState.OUTSIDE;
        // The priority is null both here and before any zone callback, so getLoadPriority callers
        // must handle null.
        _loadPriority = null;
    }

    @Override
    public synchronized void onFocus() {
        _isFocused = true;
    }

    @Override
    public synchronized void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public synchronized void setReadyToDisplay(boolean readyToDisplay) {
        // The listener fires only on an actual change, so setting the same value twice notifies
        // once. The call runs while this delegate's lock is held.
        if (_readyToDisplay != readyToDisplay) {
            _readyToDisplay = readyToDisplay;
            if (_readyToDisplayListener != null) {
                _readyToDisplayListener.onReadyToDisplay(_content, readyToDisplay);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public synchronized void setOnReadyToDisplayListener(OnReadyToDisplayListener listener) {
        _readyToDisplayListener = listener;
    }

    @Override
    public synchronized boolean isReadyToDisplay() {
        return _readyToDisplay;
    }

    /**
     * A new LoadPriority is created only when the content type, state or sub-priority differs.
     * Repeated calls with the same zone and sub-priority keep the same instance.
     */
    protected void updateLoadPriority(LoadSubPriority subPriority) {
        if (_loadPriority == null
                || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
