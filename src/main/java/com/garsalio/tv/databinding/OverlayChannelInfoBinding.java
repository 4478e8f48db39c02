/*
 * Binds the channel info overlay layout: app logo and name, channel logo, number and name, a
 * clock, the current program's time, title and ProgressBar, and the next program's time, title and
 * container. inflate builds the view tree from the layout resource, optionally adds it to a
 * parent, and passes the root to bind. bind resolves twelve required children in a fixed order and
 * creates the binding only when all of them exist. If any one is absent, it throws a
 * NullPointerException naming that id.
 */
package com.garsalio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsalio.tv.R;

public final class OverlayChannelInfoBinding implements ViewBinding {
  /**
   * Root of the overlay tree, returned unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView clockText;

  /**
   * A group view rather than a text field. A view with this id of a different type fails the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final LinearLayout nextContainer;

  @NonNull
  public final TextView nextTime;

  @NonNull
  public final TextView nextTitle;

  /**
   * A ProgressBar held apart from the text fields; bind fails here if the view under now_progress
   * is of another type.
   */
  @NonNull
  public final ProgressBar nowProgress;

  @NonNull
  public final TextView nowTime;

  @NonNull
  public final TextView nowTitle;

  /**
   * Private, so a binding can exist only after bind has found all twelve views.
   */
  private OverlayChannelInfoBinding(@NonNull FrameLayout rootView, @NonNull ImageView appLogo,
      @NonNull TextView appName, @NonNull ImageView channelLogo, @NonNull TextView channelName,
      @NonNull TextView channelNumber, @NonNull TextView clockText,
      @NonNull LinearLayout nextContainer, @NonNull TextView nextTime, @NonNull TextView nextTitle,
      @NonNull ProgressBar nowProgress, @NonNull TextView nowTime, @NonNull TextView nowTitle) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.appName = appName;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.clockText = clockText;
    this.nextContainer = nextContainer;
    this.nextTime = nextTime;
    this.nextTitle = nextTitle;
    this.nowProgress = nowProgress;
    this.nowTime = nowTime;
    this.nowTitle = nowTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChannelInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChannelInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater. With attachToParent true, parent must be
    // non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.overlay_channel_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChannelInfoBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error below.
    int id;
    // id is overwritten before each lookup, so at a break it holds the id that failed. For
    // example, if app_logo through channel_number are found but clock_text is absent, the block
    // exits with id equal to R.id.clock_text, and the later views are never searched.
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

      id = R.id.channel_logo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channel_number;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      id = R.id.clock_text;
      TextView clockText = ViewBindings.findChildViewById(rootView, id);
      if (clockText == null) {
        break missingId;
      }

      id = R.id.next_container;
      LinearLayout nextContainer = ViewBindings.findChildViewById(rootView, id);
      if (nextContainer == null) {
        break missingId;
      }

      id = R.id.next_time;
      TextView nextTime = ViewBindings.findChildViewById(rootView, id);
      if (nextTime == null) {
        break missingId;
      }

      id = R.id.next_title;
      TextView nextTitle = ViewBindings.findChildViewById(rootView, id);
      if (nextTitle == null) {
        break missingId;
      }

      id = R.id.now_progress;
      ProgressBar nowProgress = ViewBindings.findChildViewById(rootView, id);
      if (nowProgress == null) {
        break missingId;
      }

      id = R.id.now_time;
      TextView nowTime = ViewBindings.findChildViewById(rootView, id);
      if (nowTime == null) {
        break missingId;
      }

      id = R.id.now_title;
      TextView nowTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowTitle == null) {
        break missingId;
      }

      // All twelve lookups succeeded. The cast requires the overlay layout's root to be a
      // FrameLayout, or a ClassCastException is thrown.
      return new OverlayChannelInfoBinding((FrameLayout) rootView, appLogo, appName, channelLogo,
          channelName, channelNumber, clockText, nextContainer, nextTime, nextTitle, nowProgress,
          nowTime, nowTitle);
    }
    // getResourceName gives the readable package:type/entry name for the failed id, so the message
    // names the view instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
