/*
 * Wraps an inflated overlay layout whose root is a LinearLayout and keeps direct references to ten
 * of its child views, found by id. inflate builds the hierarchy from R.layout.overlay_epg_guide,
 * optionally adds it to a parent, then passes the root to bind. bind looks up every child in a
 * fixed order and fails on the first one that is absent. Callers then read the public fields
 * instead of repeating lookups, and use getRoot to place the whole overlay.
 */
package com.garsalio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsalio.tv.R;

public final class OverlayEpgGuideBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView channelCount;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final TextView clockText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView programDescription;

  @NonNull
  public final ProgressBar programProgress;

  @NonNull
  public final TextView programTime;

  @NonNull
  public final TextView programTitle;

  private OverlayEpgGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView appLogo,
      @NonNull TextView appName, @NonNull TextView channelCount,
      @NonNull RecyclerView channelList, @NonNull TextView clockText, @NonNull TextView dateText,
      @NonNull TextView programDescription, @NonNull ProgressBar programProgress,
      @NonNull TextView programTime, @NonNull TextView programTitle) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.appName = appName;
    this.channelCount = channelCount;
    this.channelList = channelList;
    this.clockText = clockText;
    this.dateText = dateText;
    this.programDescription = programDescription;
    this.programProgress = programProgress;
    this.programTime = programTime;
    this.programTitle = programTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayEpgGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root gets no layout params from a container and
    // stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayEpgGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can use the parent's layout
    // params for the root without adding it; with true, inflate would return the parent instead of
    // the overlay root that bind needs.
    View root = inflater.inflate(R.layout.overlay_epg_guide, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayEpgGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path while id still
    // holds the id that was not found; for example, if date_text is absent, id equals
    // R.id.date_text and the five views already found are dropped.
    missingId: {
      id = R.id.app_logo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.channel_count;
      TextView channelCount = ViewBindings.findChildViewById(rootView, id);
      if (channelCount == null) {
        break missingId;
      }

      id = R.id.channel_list;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.clock_text;
      TextView clockText = ViewBindings.findChildViewById(rootView, id);
      if (clockText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.program_description;
      TextView programDescription = ViewBindings.findChildViewById(rootView, id);
      if (programDescription == null) {
        break missingId;
      }

      id = R.id.program_progress;
      ProgressBar programProgress = ViewBindings.findChildViewById(rootView, id);
      if (programProgress == null) {
        break missingId;
      }

      id = R.id.program_time;
      TextView programTime = ViewBindings.findChildViewById(rootView, id);
      if (programTime == null) {
        break missingId;
      }

      id = R.id.program_title;
      TextView programTitle = ViewBindings.findChildViewById(rootView, id);
      if (programTitle == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other root type throws
      // ClassCastException here, even after all ten lookups succeed.
      return new OverlayEpgGuideBinding((LinearLayout) rootView, appLogo, appName, channelCount,
          channelList, clockText, dateText, programDescription, programProgress, programTime,
          programTitle);
    }
    // Turns the numeric id into its resource name so the message names the absent view rather than
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding never exists with any field unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
