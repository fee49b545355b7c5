/*
 * Holds the views of the info_activity layout: a ScrollView root with the log checkbox and the
 * remove and send buttons. inflate builds the layout and passes it to bind. bind looks up each
 * required view and fails with the resource name of the first one it can't find.
 */
package app.log.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvitia.garmin.sendpoi.R;

public final class InfoActivityBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox enableLogCheckBox;

  @NonNull
  public final Button removeLogButton;

  @NonNull
  public final Button sendLogButton;

  private InfoActivityBinding(@NonNull ScrollView rootView, @NonNull CheckBox enableLogCheckBox,
      @NonNull Button removeLogButton, @NonNull Button sendLogButton) {
    this.rootView = rootView;
    this.enableLogCheckBox = enableLogCheckBox;
    this.removeLogButton = removeLogButton;
    this.sendLogButton = sendLogButton;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the parent only supplies layout params. Attaching
    // happens below, and it needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.info_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoActivityBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so after a break it names the missing view. For
    // example, a layout without R.id.remove_log throws with that resource's name.
    int id;
    missingId: {
      id = R.id.enable_log;
      CheckBox enableLogCheckBox = (CheckBox) rootView.findViewById(id);
      if (enableLogCheckBox == null) {
        break missingId;
      }

      id = R.id.remove_log;
      Button removeLogButton = (Button) rootView.findViewById(id);
      if (removeLogButton == null) {
        break missingId;
      }

      id = R.id.send_log;
      Button sendLogButton = (Button) rootView.findViewById(id);
      if (sendLogButton == null) {
        break missingId;
      }

      // The cast means bind expects the ScrollView root of info_activity itself; any other root
      // type throws ClassCastException.
      return new InfoActivityBinding((ScrollView) rootView, enableLogCheckBox, removeLogButton,
          sendLogButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
