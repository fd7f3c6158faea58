package ch.lorleto.cr7_01.library.preview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Library preview images of folios, fetched from the distribution server. Previews of the folios
 * in the memory window are kept decoded (portrait ones scaled to the cover width), those of the
 * folios in the disk window are kept as files; anything outside both windows is dropped.
 * A preview is identified by folio id, orientation and preview version, so a new version on the
 * server replaces the old one.
 */
@Singleton
public class FolioPreviewProvider
{
    /**
     * Receives a preview on the UI thread. The bitmap is retained for the listener, which must
     * release it when done with it.
     */
    public interface PreviewListener
    {
        void onPreviewLoaded(Folio folio, RefCountedBitmap preview);
    }

    @Inject
    DistributionService _distributionService;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<PreviewLoadPriority> _scheduler;
    private final File _diskCacheDirectory;
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _memoryPriorities =
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_CACHE);
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _diskPriorities =
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_CACHE);

    // Guarded by this.
    private final Map<String, RefCountedBitmap> _memoryCache = new HashMap<String, RefCountedBitmap>();
    private final Map<String, LoadTask> _loads = new HashMap<String, LoadTask>();
    private Set<String> _memoryKeys = Collections.emptySet();
    private Set<String> _diskKeys = Collections.emptySet();
    private List<Folio> _memoryFolios = Collections.emptyList();
    private int _portraitWidth = 0;
    private Orientation _prefetchOrientation = Orientation.PORTRAIT;

    @Inject
    public FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory)
    {
        _scheduler = dependencyFactory.createLoadScheduler();
        _diskCacheDirectory = dependencyFactory.getDiskCacheDirectory();
    }

    /**
     * Returns the preview at once if it is in memory (retained for the caller, who must release
     * it), otherwise null, and the listener gets it when it has been loaded.
     */
    public synchronized RefCountedBitmap getPreview(Folio folio, Orientation orientation, PreviewLoadPriority priority, PreviewListener listener)
    {
        String key = createKey(folio, orientation);
        RefCountedBitmap preview = _memoryCache.get(key);
        if (preview != null)
        {
            preview.retain();
            return preview;
        }
        schedule(folio, orientation, key, priority)._listeners.add(listener);
        return null;
    }

    /**
     * Width the portrait previews in memory are scaled to. A new width drops them and reloads
     * the memory window.
     */
    public synchronized void setPortraitWidthToCache(int width)
    {
        if (width != _portraitWidth)
        {
            _portraitWidth = width;
            releaseMemoryCache(Collections.<String>emptySet());
            setFoliosToCacheInMemory(_memoryFolios);
        }
    }

    /**
     * The orientation whose previews the memory and disk windows fetch.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation)
    {
        _prefetchOrientation = orientation;
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios)
    {
        _memoryFolios = new ArrayList<Folio>(folios);
        _memoryKeys = createKeys(folios);
        releaseMemoryCache(_memoryKeys);
        for (Folio folio : folios)
        {
            String key = createKey(folio, _prefetchOrientation);
            if (!_memoryCache.containsKey(key))
            {
                schedule(folio, _prefetchOrientation, key, _memoryPriorities.generate());
            }
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "%d previews kept in memory", folios.size());
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios)
    {
        final Set<String> keys = createKeys(folios);
        _diskKeys = keys;
        for (Folio folio : folios)
        {
            // A load finds a file already there and then ends without fetching.
            schedule(folio, _prefetchOrientation, createKey(folio, _prefetchOrientation), _diskPriorities.generate());
        }
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                File[] files = _diskCacheDirectory.listFiles();
                for (File file : files == null ? new File[0] : files)
                {
                    if (!keys.contains(file.getName()))
                    {
                        file.delete();
                    }
                }
            }
        });
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "%d previews kept on disk", folios.size());
    }

    private static String createKey(Folio folio, Orientation orientation)
    {
        int version = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
        return folio.getId().replaceAll("[^A-Za-z0-9._-]", "_") + "_" + orientation + "_" + version + ".png";
    }

    private Set<String> createKeys(List<Folio> folios)
    {
        Set<String> keys = new HashSet<String>();
        for (Folio folio : folios)
        {
            keys.add(createKey(folio, _prefetchOrientation));
        }
        return keys;
    }

    private void releaseMemoryCache(Set<String> keysToKeep)
    {
        Iterator<Map.Entry<String, RefCountedBitmap>> entries = _memoryCache.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<String, RefCountedBitmap> entry = entries.next();
            if (!keysToKeep.contains(entry.getKey()))
            {
                entry.getValue().release();
                entries.remove();
            }
        }
    }

    /**
     * Queues the load of a preview once; a waiting load asked for again with a higher priority is
     * moved up. A load already running may have decided not to decode, so it is queued anew.
     */
    private LoadTask schedule(Folio folio, Orientation orientation, String key, PreviewLoadPriority priority)
    {
        LoadTask task = _loads.get(key);
        if (task == null || task._started.get())
        {
            task = new LoadTask(folio, orientation, key, priority);
            _loads.put(key, task);
            _scheduler.schedule(task, priority);
        }
        else if (priority.compareTo(task._priority) < 0)
        {
            task._priority = priority;
            _scheduler.schedule(task, priority);
        }
        return task;
    }

    private class LoadTask implements Runnable
    {
        final Folio _folio;
        final Orientation _orientation;
        final String _key;
        final List<PreviewListener> _listeners = new ArrayList<PreviewListener>();
        PreviewLoadPriority _priority;
        private final AtomicBoolean _started = new AtomicBoolean(false);

        LoadTask(Folio folio, Orientation orientation, String key, PreviewLoadPriority priority)
        {
            _folio = folio;
            _orientation = orientation;
            _key = key;
            _priority = priority;
        }

        @Override
        public void run()
        {
            // A task moved up in the queue is queued twice; it runs once.
            if (!_started.compareAndSet(false, true))
            {
                return;
            }
            RefCountedBitmap preview = null;
            int width;
            boolean wanted;
            boolean toDisk;
            synchronized (FolioPreviewProvider.this)
            {
                width = _orientation == Orientation.PORTRAIT ? _portraitWidth : 0;
                wanted = !_listeners.isEmpty() || _memoryKeys.contains(_key);
                toDisk = _diskKeys.contains(_key);
            }
            try
            {
                File file = new File(_diskCacheDirectory, _key);
                if (file.exists())
                {
                    preview = wanted ? _bitmapFactory.decodeFile(file.getPath()) : null;
                }
                else if (wanted || toDisk)
                {
                    preview = _distributionService.getLibraryPreview(_folio, _orientation);
                    if (preview != null && toDisk)
                    {
                        write(preview, file);
                    }
                }
                if (preview != null && width > 0 && preview.getBitmap().getWidth() != width)
                {
                    Bitmap bitmap = preview.getBitmap();
                    RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(preview, width,
                            Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()));
                    preview.release();
                    preview = scaled;
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            catch (RuntimeException e)
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Loading the preview %s failed", _key);
            }
            deliver(preview, width);
        }

        private void write(RefCountedBitmap preview, File file)
        {
            try
            {
                FileOutputStream stream = new FileOutputStream(file);
                boolean written;
                try
                {
                    written = preview.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                finally
                {
                    stream.close();
                }
                if (!written)
                {
                    file.delete();
                }
            }
            catch (IOException e)
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Writing the preview %s failed", _key);
                file.delete();
            }
        }

        /**
         * Puts the preview into memory if it is in the memory window and was scaled to the
         * current width, and hands it to every listener.
         */
        private void deliver(final RefCountedBitmap preview, int width)
        {
            List<PreviewListener> listeners;
            synchronized (FolioPreviewProvider.this)
            {
                _loads.remove(_key, this);
                listeners = new ArrayList<PreviewListener>(_listeners);
                if (preview != null && _memoryKeys.contains(_key) && !_memoryCache.containsKey(_key)
                        && width == (_orientation == Orientation.PORTRAIT ? _portraitWidth : 0))
                {
                    preview.retain();
                    _memoryCache.put(_key, preview);
                }
            }
            if (preview == null)
            {
                return;
            }
            for (final PreviewListener listener : listeners)
            {
                preview.retain();
                _uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onPreviewLoaded(_folio, preview);
                    }
                });
            }
            preview.release();
        }
    }
}
