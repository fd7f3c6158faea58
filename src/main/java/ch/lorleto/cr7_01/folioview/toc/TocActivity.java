/*
 * Shows the table of contents layout in its own activity with the action bar home button acting as
 * up. The constructor injects the view model and device utilities from the application graph, so
 * both are set before onCreate uses them. onCreate applies the view model's orientation, inflates
 * and sets the layout, and enables the up button. Pressing home finishes the activity.
 */
package ch.lorleto.cr7_01.folioview.toc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity for displaying the ToC view.
 */
public class TocActivity extends DpsActivity {

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  FolioViewModel _viewModel;

  /**
   * Constructs a ToC activity with injected members.
   */
  public TocActivity() {
    MainApplication application = MainApplication.getApplication();
    // Injection runs in the constructor so the fields are ready before onCreate is called.
    application.getApplicationGraph().inject(this);
  }

  /**
   * The lint suppression covers the layout flag constant used below.
   */
  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SupportedOrientations requestedOrientation = _viewModel.getOrientationToRequest();
    _deviceUtils.setRequestedOrientation(this, requestedOrientation);

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(R.layout.activity_toc, null);

    // Only API levels 16 and 17 get the stable layout flag; other versions leave system UI
    // visibility as it is.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
      contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    setContentView(contentView);

    // enable the home button in the action bar as an up button.
    final ActionBar actionBar = getActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean successful = false;

    switch (item.getItemId()) {

    case android.R.id.home:
      // dismiss this activity if the home button is pressed.
      this.finish();
      successful = true;
      break;
    }

    // Only items not handled here are passed to the superclass.
    if (!successful) {
      successful = super.onOptionsItemSelected(item);
    }

    return successful;
  }

}
