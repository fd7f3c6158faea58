/*
 * Keeps a sorted list of displayable folios, with one chosen rendition per issue, and announces
 * when that list changes. The constructor subscribes to the library model's changed signal. When
 * the model's current state-changing operation becomes a LibraryUpdate or SignOut, a handler waits
 * for that operation's work-done signal and, if no throwable was recorded, calls
 * updateDisplayableFolios. That method runs on the background executor: it drops folios that
 * cannot be shown, keeps the best-fitting rendition for each issue key, sorts the result and
 * dispatches the changed signal only if the new list differs from the stored one.
 */
package ch.lorleto.cr7_01.library.model;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.library.operation.LibraryUpdate;
import ch.lorleto.cr7_01.library.operation.SignOut;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel
{
    /**
     * Dispatched with a null payload whenever _displayableFolios is replaced; listeners are
     * expected to re-read getDisplayableFolios.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * These four fields are set by member injection after the constructor has returned, so they
     * are still null inside the constructor; that is why the constructor uses its libraryModel
     * parameter instead of _libraryModel.
     */
    @Inject LibraryModel _libraryModel;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
    {
        // Field initializers such as _changeHandler run before this constructor body, so the
        // handler registered just below is already non-null.
        this._changedSignal = signalFactory.createSignal();
        
        // Listen for state changes
        libraryModel.getChangedSignal().add(this._changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return this._changedSignal;
    }
    
    /**
     * Stays null until the first background update finishes, and is replaced only by that task.
     */
    private List<Folio> _displayableFolios = null;
    
    /**
     * Returns at once; the filtering, rendition selection and sorting happen on _executor, and any
     * result is announced through _changedSignal.
     */
    public void updateDisplayableFolios()
    {
        this._executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Copies the model's folio values into a new list, so removing entries through the
                // iterator leaves the model's map untouched.
                final List<Folio> allFolios = new ArrayList<Folio>(LibraryViewModel.this._libraryModel.getFolios().values());
                Iterator<Folio> i = allFolios.iterator();
                
                
                // Remove folios that can't be displayed
                while (i.hasNext())
                {
                    final Folio folio = i.next();
                    // When the settings service's content-viewer flag is set, a folio is dropped
                    // only if it is neither free nor viewable; otherwise the stricter rule below
                    // applies.
                    if (LibraryViewModel.this._settingsService.isAdobeContentViewer())
                    {
                    	if (!folio.isFree() && !folio.isViewable())
                    	{
                    		i.remove();
                    	}
                    }
                    else if (!folio.isViewable() 
                            // There is no operation for this folio
                            && folio.getCurrentStateChangingOperation() == null
                            // Not free and not offered for purchase
                            && (!(folio.isFree())
                            && (Strings.isNullOrEmpty(folio.getEntitlementType()) && Strings.isNullOrEmpty(folio.getPrice()))))
                    {   
                        // A folio is dropped here only if it is not viewable, has no running
                        // operation, is not free and has neither an entitlement type nor a price;
                        // a non-viewable paid folio with price "" and a null entitlement type is
                        // removed, while the same folio with a price set is kept.
                        i.remove();
                    }
                }

                // Filter folios by the best rendition (used for displaying)
                List<Folio> filteredFolios = LibraryViewModel.this.filterFolioByRenditions(allFolios);
                // Sort them
                Collections.sort(filteredFolios, LibraryViewModel.this._folioComparator);
                
                // List equality compares elements in order, which is why sorting happens first;
                // because the stored list starts as null, the first run always dispatches, even
                // for an empty result.
                if (!filteredFolios.equals(LibraryViewModel.this._displayableFolios))
                {
                    LibraryViewModel.this._displayableFolios = filteredFolios;
                    // Dispatched from the executor's thread, not from the caller of
                    // updateDisplayableFolios.
                    LibraryViewModel.this._changedSignal.dispatch(null);
                }
            }
        });
    }
    
    /**
     * Returns null before the first update has finished.
     */
    public List<Folio> getDisplayableFolios()
    {
        return this._displayableFolios;
    }
    
    /**
     * Reacts only to changes of the model's currentStateChangingOperation; other property changes
     * in the same batch are ignored.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    final Operation operation = LibraryViewModel.this._libraryModel.getCurrentStateChangingOperation();
                    // An instanceof test on null is false, so a change to "no operation" adds no
                    // listener.
                    if ((operation instanceof LibraryUpdate || operation instanceof SignOut))
                    {
                        // Attaches to the operation's work-done signal, so the refresh happens
                        // when the update or sign-out finishes rather than when it starts.
                        operation.getWorkDoneSignal().addOnce(LibraryViewModel.this._updateDoneHandler);
                    }
                }
            }
        }
    };
    
    /**
     * Skips the refresh when the finished operation recorded a throwable, leaving the previous
     * list in place.
     */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            // Only update if there was no exception
            if (operation.getThrowable() == null)
            {
                LibraryViewModel.this.updateDisplayableFolios();
            }
        }
    };
    
    /**
     * Orders undated folios first, then dated ones newest first; ties fall to the magazine title,
     * then the folio number, then stage folios ahead of non-stage ones.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {
        @Override
        public int compare(Folio folio1, Folio folio2)
        {
            int result;
            final Date d1 = folio1.getDate();
            final Date d2 = folio2.getDate();
            
            if ((d1 == null) && (d2 == null))
            {
                result = 0;
            }
            else if (d1 == null)
            {
                // A null date sorts before any real date, so a folio without a date appears ahead
                // of dated ones.
                result = -1;
            }
            else if (d2 == null)
            {
                result = 1;
            }
            else
            {
                // Use the comparable from the date and reverse the order.
                result = -(d1.compareTo(d2));
            }
            
            if (result == 0)
            {
                final String s1 = folio1.getMagazineTitle();
                final String s2 = folio2.getMagazineTitle();

                if ((s1 == null) && (s2 == null))
                {
                    result = 0;
                }
                else if (s1 == null)
                {
                    result = -1;
                }
                else if (s2 == null)
                {
                    result = 1;
                }
                else
                {
                    // A missing title sorts first; otherwise the titles are compared
                    // alphabetically, ignoring case.
                    result = s1.compareToIgnoreCase(s2);
                }
                
                if (result == 0)
                {
                    final String fn1 = folio1.getFolioNumber();
                    final String fn2 = folio2.getFolioNumber();
                    
                    if ((fn1 == null) && (fn2 == null))
                    {
                        result = 0;
                    }
                    else if (fn1 == null)
                    {
                        result = -1;
                    }
                    else if (fn2 == null)
                    {
                        result = 1;
                    }
                    else
                    {
                        // Folio numbers are compared as text, so "10" sorts before "9".
                        result = fn1.compareToIgnoreCase(fn2);
                    }
                }
                
                // Prefer stage issues if there would be any
                if (result == 0)
                {
                    final Boolean isStage1 = folio1.isStage();
                    final Boolean isStage2 = folio2.isStage();
                    
                    // The arguments are reversed, and Boolean orders false before true, so a stage
                    // folio paired with a non-stage one gives -1 and comes first.
                    result = isStage2.compareTo(isStage1);
                }
            }
            
            return result;
        }
    };
    
    /**
     * Keeps one folio per key. A key that has no folio yet takes the current one. A non-viewable
     * stored folio is replaced by a viewable one, or else by a rendition that
     * compareFolioRenditions ranks higher. On a rendition tie the older dated folio wins. Once a
     * viewable folio is stored for a key it is never replaced.
     */
    private List<Folio> filterFolioByRenditions(List<Folio> input)
    {
        Map<String, Folio> result = new HashMap<String, Folio>();
        final Dimension portraitDimensions = this._deviceUtils.getPortraitDisplaySpace();
        final Dimension landscapeDimensions = this._deviceUtils.getLandscapeDisplaySpace();
        final Orientation currentOrientation = this._deviceUtils.getDefaultOrientation();
        
        for (Folio currentFolio : input)
        {
            String key = currentFolio.getIssueId();
            
            
            // For stage issues add subpath to key
            if (currentFolio.isStage())
            {
                // Adding the subpath keeps stage folios apart from the non-stage folio with the
                // same issue id, and apart from each other.
                key += "_" + currentFolio.getSubpath();
            }
            
            final Folio fs = result.get(key);
            
            // Nothing in list yet so insert it   
            if (fs == null)
            {
                result.put(key, currentFolio);
            }
            else
            {
                // Always prefer viewable ones
                if (!fs.isViewable())
                {
                    if (currentFolio.isViewable())
                    {
                        // Replace item in list
                        result.put(key, currentFolio);
                    }
                    else
                    {
                        // The device's default orientation is passed as the preferred orientation,
                        // which weights exact matches and letterbox areas.
                        int compare = compareFolioRenditions(currentFolio, fs, portraitDimensions, landscapeDimensions, currentOrientation);
                        
                        if (compare > 0)
                        {
                            // Replace item in list
                            result.put(key, currentFolio);
                        }
                        else if (compare == 0)
                        {
                            // Take the older one
                            boolean firstIsOlder = false;
                            // Dates are only consulted when the two renditions rank equally.
                            final Date dateIs = fs.getDate();
                            final Date dateShould = currentFolio.getDate();
                            // Always prefer a dated one over a non dated one
                            if ((dateShould != null) && (dateIs == null))
                            {
                                // A dated folio replaces an undated stored one; two undated folios
                                // keep the stored one.
                                firstIsOlder = true;
                            }
                            else if ((dateIs != null) && (dateShould != null) && dateShould.before(dateIs))
                            {
                                firstIsOlder = true;
                            }

                            if (firstIsOlder)
                            {
                                // Replace item in list
                                result.put(key, currentFolio);
                            }
                        }
                    }
                }
            }
        }
        
        // The HashMap gives no useful order, so the caller sorts the result afterwards.
        return new ArrayList<Folio>(result.values());
    }
    
    /**
     * Pixel count is narrow times wide target dimension; for example, 768 by 1024 gives 786432.
     */
    protected Integer getFolioPixelCount(Folio folio)
    {
        final TargetDimension dimension = folio.getTargetDimensions();
        
        return dimension.narrowDimension * dimension.wideDimension;
    }
    
    /**
     * Returns 1 for each orientation in which the rendition covers the display in both directions,
     * and 0 when it is smaller or that orientation is unsupported. A null SupportedOrientations is
     * treated like BOTH. Equal sizes count as covering, so a 768x1024 rendition on a 768-wide,
     * 1024-high portrait space scores 1 there.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(Folio currentFolio, Dimension portraitDimensions, Dimension landscapeDimensions)
    {
        Map<Orientation, Integer> values = new HashMap<Orientation, Integer>();
        values.put(Orientation.LANDSCAPE, 0);
        values.put(Orientation.PORTRAIT, 0);
        
        final SupportedOrientations currentFoliosSupportedOrientations = currentFolio.getSupportedOrientations();
        final TargetDimension currentFolioTargetDimension = currentFolio.getTargetDimensions();
        
        // Check portrait renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY))
        {
            // In portrait the narrow side is checked against the display width; in the landscape
            // check below it is checked against the display height.
            boolean isTooLarge = (currentFolioTargetDimension.narrowDimension >= portraitDimensions.width) 
                    && (currentFolioTargetDimension.wideDimension >= portraitDimensions.height);
            
            if (isTooLarge)
            {
                values.put(Orientation.PORTRAIT, 1);
            }
        }

        // Check landscape renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY))
        {
            boolean isTooLarge = (currentFolioTargetDimension.narrowDimension >= landscapeDimensions.height) 
                    && (currentFolioTargetDimension.wideDimension >= landscapeDimensions.width);
            
            if (isTooLarge)
            { 
                values.put(Orientation.LANDSCAPE, 1);
            }
        }
                
        return values;
    }
    
    /**
     * An orientation the folio does not support keeps Integer.MAX_VALUE, so it always loses a
     * smaller-area comparison. For a supported one, the rendition is scaled to fill the display
     * height; if it then comes out too wide, it is scaled to the width instead and the area left
     * empty is measured.
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(Folio currentFolio, Dimension portraitDimensions, Dimension landscapeDimensions)
    {
        Map<Orientation, Integer> values = new HashMap<Orientation, Integer>();
        values.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        values.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
        
        final SupportedOrientations currentFoliosSupportedOrientations = currentFolio.getSupportedOrientations();
        final TargetDimension currentFolioTargetDimension = currentFolio.getTargetDimensions();
        
        // Check portrait renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY))
        {
            // Rename dimensions for better code readability
            final int portraitHeight = portraitDimensions.height;
            final int portraitWidth = portraitDimensions.width;
            final float tfn = currentFolioTargetDimension.narrowDimension;
            final float tfw = currentFolioTargetDimension.wideDimension;
            
            // For a 768x1024 portrait space and a 600x1000 rendition, renderWidth = 600*1024/1000
            // = 614, so the sides are boxed: 1024*(768-614) = 157696. An 800x900 rendition gives
            // 910 > 768, so renderHeight = 768*900/800 = 864 and the area is 768*(1024-864) =
            // 122880.
            final int renderWidth = (int)((tfn * (portraitHeight)) / tfw);
            
            final int letterboxArea;
            
            if (renderWidth > portraitWidth)
            {
                final int renderHeight = (int)((portraitWidth * tfw) / tfn);
                
                letterboxArea = portraitWidth * (portraitHeight - renderHeight);
                
            }
            else
            {
                // We have to letterbox the sides.
                letterboxArea = portraitHeight * (portraitWidth - renderWidth);
            }
                    
            values.put(Orientation.PORTRAIT, letterboxArea);
        }

        // Check landscape renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY))
        {
            // Rename dimensions for better code readability
            final int landscapeHeight = landscapeDimensions.height;
            final int landscapeWidth = landscapeDimensions.width;
            final float tfn = currentFolioTargetDimension.narrowDimension;
            final float tfw = currentFolioTargetDimension.wideDimension;
            
            // In landscape the wide side runs along the display width, so the formula uses tfw
            // over tfn; a 600x1000 rendition on a 1024x768 space gives 1280 > 1024, then
            // renderHeight 614 and area 1024*(768-614) = 157696.
            final int renderWidth = (int)((tfw * landscapeHeight) / tfn);
            
            final int letterboxArea;
            
            if (renderWidth > landscapeWidth)
            {
                final int renderHeight = (int)((landscapeWidth * tfn)/ tfw);

                letterboxArea = landscapeWidth * (landscapeHeight - renderHeight);
            }
            else
            {
                // We have to letterbox the sides.
                letterboxArea = landscapeHeight * (landscapeWidth - renderWidth);
            }
            
            values.put(Orientation.LANDSCAPE, letterboxArea);
        }
       
        return values;
    }
    
    
    /**
     * Scores an exact size match per orientation: 2 if it is the preferred orientation, 1 if not,
     * and 0 for no exact match or an unsupported orientation.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(Folio currentFolio, Dimension portraitDimensions, Dimension landscapeDimensions, Orientation preferedOrientation)
    {
        Map<Orientation, Integer> values = new HashMap<Orientation, Integer>();
        values.put(Orientation.LANDSCAPE, 0);
        values.put(Orientation.PORTRAIT, 0);
        
        SupportedOrientations currentFoliosSupportedOrientations = currentFolio.getSupportedOrientations();
        TargetDimension currentFolioTargetDimension = currentFolio.getTargetDimensions();
        
        // Check portrait renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY))
        {
            boolean isPerfect = (currentFolioTargetDimension.narrowDimension == portraitDimensions.width) 
                    && (currentFolioTargetDimension.wideDimension == portraitDimensions.height);
            
            if (isPerfect)
            {
                // Exact match means narrow equals display width and wide equals display height,
                // with no tolerance.
                values.put(Orientation.PORTRAIT, (preferedOrientation == Orientation.PORTRAIT) ? 2 : 1);
            }
        }

        // Check landscape renditions
        if ((currentFoliosSupportedOrientations == null) || 
                (currentFoliosSupportedOrientations == SupportedOrientations.BOTH) ||
                (currentFoliosSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY))
        {
            boolean isPerfect = (currentFolioTargetDimension.narrowDimension == landscapeDimensions.height) 
                    && (currentFolioTargetDimension.wideDimension == landscapeDimensions.width);
            
            if (isPerfect)
            { 
                values.put(Orientation.LANDSCAPE, (preferedOrientation == Orientation.LANDSCAPE) ? 2 : 1);
            }
        }
                
        return values;
    }
    

    // result = 1 -> f1 > f2
    protected int compareFolioRenditions(Folio f1, Folio f2, Dimension portraitDimensions, Dimension landscapeDimensions, Orientation preferedOrientation)
    {
        // See if we have a perfect match on screen
        final Map<Orientation, Integer> r1DisplaySpaceMatch = matchDisplaySpace(f1, portraitDimensions, landscapeDimensions, preferedOrientation);
        // Returns a positive number when f1 is the better rendition. An exact display match
        // decides first. Failing that, coverage of the display decides, then pixel count, and when
        // both renditions are too large, the smaller letterbox area wins.
        final Map<Orientation, Integer> r2DisplaySpaceMatch = matchDisplaySpace(f2, portraitDimensions, landscapeDimensions, preferedOrientation);
        
        // The summed score ranges from 0 to 3; for example, a rendition that exactly fits both
        // orientations, with portrait preferred, scores 2 + 1 = 3.
        final Integer fp1 = (r1DisplaySpaceMatch.get(Orientation.PORTRAIT) + r1DisplaySpaceMatch.get(Orientation.LANDSCAPE));
        final Integer fp2 = (r2DisplaySpaceMatch.get(Orientation.PORTRAIT) + r2DisplaySpaceMatch.get(Orientation.LANDSCAPE));
        
        // If either rendition matches exactly, the higher score wins, and nothing below is
        // consulted.
        if ((fp1 > 0) || (fp2 > 0))
        {
            return fp1.compareTo(fp2);
        }
        else
        {
            // Check if any of the folios have a render that is too large
            final Map<Orientation, Integer> r1TooLargeAreas = this.largerThanDisplaySpace(f1, portraitDimensions, landscapeDimensions);
            final Map<Orientation, Integer> r2TooLargeAreas = this.largerThanDisplaySpace(f2, portraitDimensions, landscapeDimensions);
            
            // Each sum counts how many orientations the rendition covers: 0, 1 or 2.
            final Integer r1AreaTooLarge = (r1TooLargeAreas.get(Orientation.PORTRAIT) + r1TooLargeAreas.get(Orientation.LANDSCAPE)); 
            final Integer r2AreaTooLarge = (r2TooLargeAreas.get(Orientation.PORTRAIT) + r2TooLargeAreas.get(Orientation.LANDSCAPE));
            
            // A zero product means at least one rendition covers no orientation. The sums are at
            // most 2 and come from the Integer cache through autoboxing, so != acts as a value
            // comparison here.
            if ((r1AreaTooLarge * r2AreaTooLarge) == 0)
            {
                // At least one is not too large.
                if (r1AreaTooLarge != r2AreaTooLarge)
                {
                    // The rendition that covers the display in more orientations ranks higher; for
                    // example, 1 against 0 returns a positive result for f1.
                    return r1AreaTooLarge.compareTo(r2AreaTooLarge);
                }
                else
                {
                    // When neither covers the display, more pixels win; for example, 786432
                    // against 480000 favours f1.
                    final Integer r1pixelCount = getFolioPixelCount(f1);
                    final Integer r2pixelCount = getFolioPixelCount(f2);
                    
                    return r1pixelCount.compareTo(r2pixelCount);
                }
            }
            else
            {
                // Both too large
                // Prefer the one with the smaller letterbox area
                final Map<Orientation, Integer> r1LetterboxAreas = this.getFolioLetterBoxArea(f1, portraitDimensions, landscapeDimensions);
                // A rendition that does not support the preferred orientation gets
                // Integer.MAX_VALUE here and loses to one that does.
                final Integer r1LetterboxArea = r1LetterboxAreas.get(preferedOrientation);
                
                final Map<Orientation, Integer> r2LetterboxAreas = this.getFolioLetterBoxArea(f2, portraitDimensions, landscapeDimensions);
                final Integer r2LetterboxArea = r2LetterboxAreas.get(preferedOrientation);
                
                // Reverse the natural order of the Integer comparison because we prefer the *smaller* area
                int compareResult = -(r1LetterboxArea.compareTo(r2LetterboxArea));
                
                // Check what happens if we turn the device
                if (compareResult == 0)
                {
                    Orientation oppositeOrientation = (preferedOrientation == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                    
                    // Equal areas in the preferred orientation fall back to the other orientation,
                    // again preferring the smaller area; if those also match, the result is 0 and
                    // the caller compares dates.
                    compareResult = -(r1LetterboxAreas.get(oppositeOrientation).compareTo(r2LetterboxAreas.get(oppositeOrientation)));
                }
                
                return compareResult;
            }
        }
    }
    
}
