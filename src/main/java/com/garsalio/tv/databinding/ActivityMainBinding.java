/*
 * Binds the views of the main activity layout to typed final fields, so callers reach the three
 * overlays, the PlayerView, the SurfaceView, the loading indicator and the error text without
 * looking them up again. Both inflate overloads build the view tree from the layout and then pass
 * its root to bind. bind resolves each required child id in turn and builds the binding only when
 * all seven are found. The instance only holds references to views that already exist in the tree.
 */
package com.garsalio.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsalio.tv.R;
import com.garsalio.tv.ui.ChannelInfoOverlay;
import com.garsalio.tv.ui.EpgGuideOverlay;
import com.garsalio.tv.ui.NumberInputOverlay;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot; it is the same view that was passed
   * to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ChannelInfoOverlay channelInfoOverlay;

  @NonNull
  public final EpgGuideOverlay epgGuideOverlay;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final NumberInputOverlay numberInputOverlay;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SurfaceView vlcSurface;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * present.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull ChannelInfoOverlay channelInfoOverlay, @NonNull EpgGuideOverlay epgGuideOverlay,
      @NonNull TextView errorText, @NonNull ProgressBar loadingIndicator,
      @NonNull NumberInputOverlay numberInputOverlay, @NonNull PlayerView playerView,
      @NonNull SurfaceView vlcSurface) {
    this.rootView = rootView;
    this.channelInfoOverlay = channelInfoOverlay;
    this.epgGuideOverlay = epgGuideOverlay;
    this.errorText = errorText;
    this.loadingIndicator = loadingIndicator;
    this.numberInputOverlay = numberInputOverlay;
    this.playerView = playerView;
    this.vlcSurface = vlcSurface;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated detached and its XML layout params are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, and attaching is done by hand below. The parent must
    // not be null when attachToParent is true, because it is used for addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error below.
    int id;
    // Lookups run in a fixed order and the first absent view ends the search, so the error names
    // only that id even when several are missing.
    missingId: {
      id = R.id.channel_info_overlay;
      ChannelInfoOverlay channelInfoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoOverlay == null) {
        break missingId;
      }

      id = R.id.epg_guide_overlay;
      EpgGuideOverlay epgGuideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (epgGuideOverlay == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.number_input_overlay;
      NumberInputOverlay numberInputOverlay = ViewBindings.findChildViewById(rootView, id);
      if (numberInputOverlay == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.vlc_surface;
      SurfaceView vlcSurface = ViewBindings.findChildViewById(rootView, id);
      if (vlcSurface == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; binding any other root type
      // throws ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, channelInfoOverlay, epgGuideOverlay,
          errorText, loadingIndicator, numberInputOverlay, playerView, vlcSurface);
    }
    // getResourceName turns the int id into its readable package:type/entry form, so the message
    // ends in something like id/vlc_surface rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
