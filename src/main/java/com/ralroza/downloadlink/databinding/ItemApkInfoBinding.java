/*
 * Binds the item_apk_info layout to typed fields: a ShapeableImageView icon, name and size
 * TextViews, and install and delete TextViews. inflate builds the view tree and hands the root to
 * bind. bind finds the five children by ID in a fixed order and throws NullPointerException naming
 * the first one absent. A binding is created only once all five are found, and its root must be a
 * RelativeLayout.
 */
package com.ralroza.downloadlink.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.ralroza.downloadlink.R;

public final class ItemApkInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as TextView, so the delete control in the layout must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnInstall;

  @NonNull
  public final ShapeableImageView ivApkIcon;

  @NonNull
  public final TextView tvApkName;

  @NonNull
  public final TextView tvApkSize;

  private ItemApkInfoBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnDelete,
      @NonNull TextView btnInstall, @NonNull ShapeableImageView ivApkIcon,
      @NonNull TextView tvApkName, @NonNull TextView tvApkSize) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnInstall = btnInstall;
    this.ivApkIcon = ivApkIcon;
    this.tvApkName = tvApkName;
    this.tvApkSize = tvApkSize;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemApkInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not resolved against any
    // container; pass the parent to the three-argument form to keep them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemApkInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the item root even when a parent is given.
    View root = inflater.inflate(R.layout.item_apk_info, parent, false);
    // Passing true with a null parent fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemApkInfoBinding bind(@NonNull View rootView) {
    // Keeps the last ID tried, so the error path can report exactly which child was absent.
    int id;
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_install;
      TextView btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.iv_apk_icon;
      // The declared type drives the generic cast inside findChildViewById, so a plain ImageView
      // under this ID would fail with ClassCastException.
      ShapeableImageView ivApkIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivApkIcon == null) {
        break missingId;
      }

      id = R.id.tv_apk_name;
      TextView tvApkName = ViewBindings.findChildViewById(rootView, id);
      if (tvApkName == null) {
        break missingId;
      }

      id = R.id.tv_apk_size;
      TextView tvApkSize = ViewBindings.findChildViewById(rootView, id);
      if (tvApkSize == null) {
        break missingId;
      }

      // Runs only after all five lookups succeed; the root is cast to RelativeLayout to become
      // rootView.
      return new ItemApkInfoBinding((RelativeLayout) rootView, btnDelete, btnInstall, ivApkIcon,
          tvApkName, tvApkSize);
    }
    // For example, an absent size field yields a message ending in
    // com.ralroza.downloadlink:id/tv_apk_size.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
