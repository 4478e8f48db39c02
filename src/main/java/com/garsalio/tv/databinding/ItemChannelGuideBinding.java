/*
 * Binds one channel row of the guide list: its logo, number, name, the current program's time and
 * title, and the container for the next slot. inflate builds the row from the item layout and may
 * add it to a parent, then hands the root to bind. bind checks eight child ids in a fixed order
 * and throws on the first one that is absent.
 */
package com.garsalio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsalio.tv.R;

public final class ItemChannelGuideBinding implements ViewBinding {
  /**
   * Root of the row; getRoot returns it, so an adapter can hold this binding and still hand the
   * row view to a list.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  /**
   * Typed as a LinearLayout rather than a TextView. If the view with this id is of another type,
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout nextContainer;

  @NonNull
  public final TextView nextPlaying;

  @NonNull
  public final TextView nextTime;

  @NonNull
  public final TextView nowPlaying;

  @NonNull
  public final TextView nowTime;

  /**
   * Private; bind is the only caller, after every lookup has succeeded.
   */
  private ItemChannelGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView channelLogo,
      @NonNull TextView channelName, @NonNull TextView channelNumber,
      @NonNull LinearLayout nextContainer, @NonNull TextView nextPlaying,
      @NonNull TextView nextTime, @NonNull TextView nowPlaying, @NonNull TextView nowTime) {
    this.rootView = rootView;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.nextContainer = nextContainer;
    this.nextPlaying = nextPlaying;
    this.nextTime = nextTime;
    this.nowPlaying = nowPlaying;
    this.nowTime = nowTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row's own layout params from XML are dropped until a
    // container assigns new ones.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. When attachToParent is true, the parent
    // must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.item_channel_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelGuideBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error below.
    int id;
    // These ids are also used by the channel info overlay layout. The lookups are scoped to
    // rootView, so each binding finds its own copy.
    missingId: {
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

      id = R.id.next_container;
      LinearLayout nextContainer = ViewBindings.findChildViewById(rootView, id);
      if (nextContainer == null) {
        break missingId;
      }

      id = R.id.next_playing;
      TextView nextPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nextPlaying == null) {
        break missingId;
      }

      id = R.id.next_time;
      TextView nextTime = ViewBindings.findChildViewById(rootView, id);
      if (nextTime == null) {
        break missingId;
      }

      id = R.id.now_playing;
      TextView nowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nowPlaying == null) {
        break missingId;
      }

      id = R.id.now_time;
      TextView nowTime = ViewBindings.findChildViewById(rootView, id);
      if (nowTime == null) {
        break missingId;
      }

      // Requires the item layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemChannelGuideBinding((LinearLayout) rootView, channelLogo, channelName,
          channelNumber, nextContainer, nextPlaying, nextTime, nowPlaying, nowTime);
    }
    // Converts the id kept from the failed lookup into a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
