/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach each view
 * without repeated lookups. The inflate overloads build the view tree from R.layout.activity_main,
 * attach it to a parent only when asked, and pass the root to bind. bind looks up each required
 * child by ID in a fixed order and throws NullPointerException naming the first ID it cannot find.
 * As a result, a returned binding always has every field filled. The root itself is cast to
 * RelativeLayout and serves as both rootView and the main field.
 */
package com.ralroza.downloadlink.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralroza.downloadlink.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout and the value getRoot returns; it is the same object as main.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView blankImg;

  @NonNull
  public final ImageView codeImg;

  @NonNull
  public final TextView ipText;

  @NonNull
  public final View lineView;

  @NonNull
  public final RelativeLayout listView;

  /**
   * Not looked up by ID: bind fills it by casting the root view, so it always refers to rootView.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final RelativeLayout qrcode;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView title2;

  @NonNull
  public final TextView title3;

  @NonNull
  public final TextView title4;

  @NonNull
  public final TextView title5;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull ImageView blankImg,
      @NonNull ImageView codeImg, @NonNull TextView ipText, @NonNull View lineView,
      @NonNull RelativeLayout listView, @NonNull RelativeLayout main,
      @NonNull RelativeLayout qrcode, @NonNull RecyclerView recyclerView, @NonNull TextView title,
      @NonNull TextView title2, @NonNull TextView title3, @NonNull TextView title4,
      @NonNull TextView title5) {
    this.rootView = rootView;
    this.blankImg = blankImg;
    this.codeImg = codeImg;
    this.ipText = ipText;
    this.lineView = lineView;
    this.listView = listView;
    this.main = main;
    this.qrcode = qrcode;
    this.recyclerView = recyclerView;
    this.title = title;
    this.title2 = title2;
    this.title3 = title3;
    this.title4 = title4;
    this.title5 = title5;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not applied against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the returned root is the layout's own root and not the parent; attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or addView is called on null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID being checked, so after a break it still names the view that was absent.
    int id;
    // Labeled block: any failed lookup breaks out to the error path after it, and only reaching
    // its end returns a binding.
    missingId: {
      id = R.id.blank_img;
      // findChildViewById returns null when no child carries this ID, which sends control to the
      // error path.
      ImageView blankImg = ViewBindings.findChildViewById(rootView, id);
      if (blankImg == null) {
        break missingId;
      }

      id = R.id.code_img;
      ImageView codeImg = ViewBindings.findChildViewById(rootView, id);
      if (codeImg == null) {
        break missingId;
      }

      id = R.id.ip_text;
      TextView ipText = ViewBindings.findChildViewById(rootView, id);
      if (ipText == null) {
        break missingId;
      }

      id = R.id.line_view;
      View lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = R.id.list_view;
      RelativeLayout listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // The root is the main view, so no lookup happens; a root that is not a RelativeLayout fails
      // here with ClassCastException.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.qrcode;
      RelativeLayout qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title2;
      TextView title2 = ViewBindings.findChildViewById(rootView, id);
      if (title2 == null) {
        break missingId;
      }

      id = R.id.title3;
      TextView title3 = ViewBindings.findChildViewById(rootView, id);
      if (title3 == null) {
        break missingId;
      }

      id = R.id.title4;
      TextView title4 = ViewBindings.findChildViewById(rootView, id);
      if (title4 == null) {
        break missingId;
      }

      id = R.id.title5;
      TextView title5 = ViewBindings.findChildViewById(rootView, id);
      if (title5 == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed, so no field of the new binding is null.
      return new ActivityMainBinding((RelativeLayout) rootView, blankImg, codeImg, ipText, lineView,
          listView, main, qrcode, recyclerView, title, title2, title3, title4, title5);
    }
    // Turns the numeric ID of the absent view into its resource name, for example
    // com.ralroza.downloadlink:id/qrcode, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
