/*
 * Builds video overlay views by hand on a bare activity and checks the shared playback rules: only
 * one video plays at a time, and pausing through MediaPlaybackManager keeps the position, so the
 * next play continues from it. setUp creates a portrait-only folio and one article through the
 * application's object graph, and each video view is built from a VideoOverlay and the view model
 * that graph gives for it. Robolectric's media player decodes nothing, so every clip is registered
 * with a fixed length first.
 */
package ch.lorleto.cr7_01.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.content.MediaPlaybackManager;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayViewTest {
    /**
     * Application object graph; the folio factory, view model and MediaPlaybackManager are all
     * taken from it, so the test sees the same instances the views use.
     */
    private ObjectGraph _graph;
    private Activity _activity;
    private Article _article;

    /**
     * Creates a portrait-only 768 x 1024 folio holding one article, and a plain activity to host
     * the views.
     */
    @Before
    public void setUp() {
        _graph = MainApplication.getApplication().getApplicationGraph();
        FolioFactory factory = _graph.get(FolioFactory.class);
        FolioDescriptor folio = new FolioDescriptor();
        folio.id = "folio";
        folio.orientation = SupportedOrientations.PORTRAIT_ONLY;
        folio.targetDimensions = new TargetDimension();
        folio.targetDimensions.narrowDimension = 768;
        folio.targetDimensions.wideDimension = 1024;
        Folio f = factory.createFolio(folio);
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = "article";
        _article = factory.createArticle(article, f);
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a playable, pausable in-context video of 100 x 100 named after the argument, attaches
     * it to the activity's content view and returns it.
     */
    private VideoOverlayView video(String name) {
        VideoOverlay overlay = new VideoOverlay(name);
        overlay.uri = Uri.parse("file:///video/" + name + ".mp4");
        overlay.playInContext = true;
        overlay.allowPause = true;
        overlay.portraitBounds = new Rect(0, 0, 100, 100);
        // Gives the Robolectric media player a 10000 ms clip with no preparation delay for this
        // URI, so it can play without decoding the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, overlay.uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoOverlayViewModel model = (VideoOverlayViewModel) _graph.get(FolioViewModel.class).getOverlay(overlay, _article);
        VideoOverlayView view = new VideoOverlayView(_activity, _article, model, Orientation.PORTRAIT, null);
        ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    /**
     * Clicks the child with the given id, then idles the main looper so the work the click posts
     * has run before any assertion.
     */
    private static void click(ViewGroup view, int id) {
        view.findViewById(id).performClick();
        shadowMainLooper().idle();
    }

    private static CustomVideoView player(ViewGroup view) {
        return (CustomVideoView) view.getChildAt(0);
    }

    /**
     * Both views share one playback manager, so starting the second video stops the first.
     */
    @Test
    public void secondVideoStopsTheFirst() {
        VideoOverlayView first = video("first");
        VideoOverlayView second = video("second");
        click(first, R.id.buttonTogglePlay);
        assertTrue(player(first).isPlaying());

        click(second, R.id.buttonTogglePlay);
        assertTrue(player(second).isPlaying());
        assertFalse(player(first).isPlaying());
    }

    @Test
    public void leavingTheActivityPausesAndPlayResumesThere() {
        VideoOverlayView view = video("clip");
        click(view, R.id.buttonTogglePlay);
        // Three seconds of play put the player's progress at 3000 ms.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));

        // Calls the manager's activity-pause hook directly rather than running the activity's
        // lifecycle.
        _graph.get(MediaPlaybackManager.class).onActivityPause();
        assertFalse(player(view).isPlaying());

        click(view, R.id.buttonTogglePlay);
        assertTrue(player(view).isPlaying());
        // Play after the pause continues from 3000 instead of starting over.
        assertEquals(3000, player(view).getProgress());
    }
}
