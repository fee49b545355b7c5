/*
 * Gives typed access to the views of the send_poi_activity layout under a FrameLayout root. These
 * are the action card, bottom sheet and send button, four CheckableButtons (hybrid, normal,
 * satellite, terrain), the latitude, longitude and name input layouts, the more and my-location
 * buttons and the search view. inflate builds the layout and hands it to bind. bind checks each
 * required view in a fixed order and either returns a binding holding them all or throws with the
 * name of the first one missing. The constructor is private, so inflate and bind are the only ways
 * to get an instance.
 */
package app.log.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvitia.garmin.sendpoi.R;
import com.pelvitia.garmin.sendpoi.ui.CheckableButton;

public final class SendPoiActivityBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView actionContainer;

  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final CheckableButton hybridButton;

  @NonNull
  public final TextInputLayout latitudeLayout;

  @NonNull
  public final TextInputLayout longitudeLayout;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final FloatingActionButton myLocationButton;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final CheckableButton normalButton;

  @NonNull
  public final CheckableButton satelliteButton;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final CheckableButton terrainButton;

  private SendPoiActivityBinding(@NonNull FrameLayout rootView, @NonNull CardView actionContainer,
      @NonNull ConstraintLayout bottomSheet, @NonNull Button buttonSend,
      @NonNull CheckableButton hybridButton, @NonNull TextInputLayout latitudeLayout,
      @NonNull TextInputLayout longitudeLayout, @NonNull ImageButton moreButton,
      @NonNull FloatingActionButton myLocationButton, @NonNull TextInputLayout nameLayout,
      @NonNull CheckableButton normalButton, @NonNull CheckableButton satelliteButton,
      @NonNull SearchView searchView, @NonNull Space space, @NonNull CheckableButton terrainButton) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.bottomSheet = bottomSheet;
    this.buttonSend = buttonSend;
    this.hybridButton = hybridButton;
    this.latitudeLayout = latitudeLayout;
    this.longitudeLayout = longitudeLayout;
    this.moreButton = moreButton;
    this.myLocationButton = myLocationButton;
    this.nameLayout = nameLayout;
    this.normalButton = normalButton;
    this.satelliteButton = satelliteButton;
    this.searchView = searchView;
    this.terrainButton = terrainButton;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendPoiActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendPoiActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only provides layout params, and attaching is done by
    // hand below. That step needs a non-null parent whenever attachToParent is true, or addView is
    // called on null.
    View root = inflater.inflate(R.layout.send_poi_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendPoiActivityBinding bind(@NonNull View rootView) {
    // Each lookup stores its id here before checking for null, and a break jumps straight to the
    // throw below with that id. Because lookups run in a fixed order, when both action_container
    // and terrain are absent, only action_container is reported.
    int id;
    missingId: {
      id = R.id.action_container;
      CardView actionContainer = (CardView) rootView.findViewById(id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      ConstraintLayout bottomSheet = (ConstraintLayout) rootView.findViewById(id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      Button buttonSend = (Button) rootView.findViewById(id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.hybrid;
      CheckableButton hybridButton = (CheckableButton) rootView.findViewById(id);
      if (hybridButton == null) {
        break missingId;
      }

      id = R.id.latitude;
      TextInputLayout latitudeLayout = (TextInputLayout) rootView.findViewById(id);
      if (latitudeLayout == null) {
        break missingId;
      }

      id = R.id.longitude;
      TextInputLayout longitudeLayout = (TextInputLayout) rootView.findViewById(id);
      if (longitudeLayout == null) {
        break missingId;
      }

      id = R.id.more;
      ImageButton moreButton = (ImageButton) rootView.findViewById(id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.myLocation;
      FloatingActionButton myLocationButton = (FloatingActionButton) rootView.findViewById(id);
      if (myLocationButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputLayout nameLayout = (TextInputLayout) rootView.findViewById(id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.normal;
      CheckableButton normalButton = (CheckableButton) rootView.findViewById(id);
      if (normalButton == null) {
        break missingId;
      }

      id = R.id.satellite;
      CheckableButton satelliteButton = (CheckableButton) rootView.findViewById(id);
      if (satelliteButton == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = (SearchView) rootView.findViewById(id);
      if (searchView == null) {
        break missingId;
      }

      // A layout without R.id.space fails here like any other missing view, even though no public
      // field holds the Space.
      id = R.id.space;
      Space space = (Space) rootView.findViewById(id);
      if (space == null) {
        break missingId;
      }

      id = R.id.terrain;
      CheckableButton terrainButton = (CheckableButton) rootView.findViewById(id);
      if (terrainButton == null) {
        break missingId;
      }

      // Every lookup has succeeded by this point, so the only remaining failure is a
      // ClassCastException when the root is not a FrameLayout.
      return new SendPoiActivityBinding((FrameLayout) rootView, actionContainer, bottomSheet,
          buttonSend, hybridButton, latitudeLayout, longitudeLayout, moreButton, myLocationButton,
          nameLayout, normalButton, satelliteButton, searchView, space, terrainButton);
    }
    // getResourceName gives the full "<package>:id/<entry>" form, so a missing terrain view is
    // reported with a name ending in "id/terrain".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
