/*
 * Binds the general_view_song_prompt layout, whose root is a LinearLayout, to the typed fields
 * promptLayout and viewTextMsg. inflate builds the views and hands the root to bind. bind looks up
 * both children by ID in order and throws NullPointerException naming the first one it cannot
 * find. Because the root is cast to LinearLayout, a view tree with any other root type fails with
 * ClassCastException.
 */
package com.ralroza.downloadlink.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralroza.downloadlink.R;

public final class GeneralViewSongPromptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout promptLayout;

  @NonNull
  public final TextView viewTextMsg;

  private GeneralViewSongPromptBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout promptLayout, @NonNull TextView viewTextMsg) {
    this.rootView = rootView;
    this.promptLayout = promptLayout;
    this.viewTextMsg = viewTextMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeneralViewSongPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeneralViewSongPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only to resolve layout parameters; attaching, if requested, happens on the next
    // lines.
    View root = inflater.inflate(R.layout.general_view_song_prompt, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeneralViewSongPromptBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // promptLayout is a separate child found by ID, not the root itself.
      id = R.id.prompt_layout;
      LinearLayout promptLayout = ViewBindings.findChildViewById(rootView, id);
      if (promptLayout == null) {
        break missingId;
      }

      id = R.id.view_text_msg;
      TextView viewTextMsg = ViewBindings.findChildViewById(rootView, id);
      if (viewTextMsg == null) {
        break missingId;
      }

      return new GeneralViewSongPromptBinding((LinearLayout) rootView, promptLayout, viewTextMsg);
    }
    // Maps the absent ID to its resource name, such as com.ralroza.downloadlink:id/view_text_msg,
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
