/*
 * Shows one ResourceFile layout in a dialog: its icon, version, author, description and an
 * underlined signature, plus buttons whose visibility follows the layout's sync state, whether it
 * is a web resource, and whether the dialog came from a long press. newInstance packs the layout
 * and flag into arguments, onCreate copies them into fields, and onCreateView fills the binding
 * and wires the listeners. Each listener is a static method given the fragment and the layout. It
 * dismisses the dialog and hands the work to the profile store, to a LayoutsFragment or
 * TouchPadMoreFragment found in the parent fragment manager, or to another activity for login,
 * sharing or email.
 */
package app.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.binding.DetailPanelBinding;
import app.connection2.DrawableRes;
import app.connection2.StringIds;
import app.connection2.StyleRes;
import app.connection2.TouchPadMoreFragment;
import app.crypto.AndroidUtils;
import app.joystick.LayoutStore;

import com.zenrimex.controls.ResourceFile;
import com.zenrimex.core.ui.login.LoginActivity;
import com.zenrimex.network.ConnectionMaintainService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class LayoutDetailFragment extends AppCompatDialogFragment {
  public static final Companion Companion = new Companion(null);
  /**
   * Null until onCreate finds arguments; onCreateView then does nothing beyond inflation.
   */
  private ResourceFile layoutInfo;
  /**
   * When true, onCreateView hides confirmButton whatever else applies.
   */
  private boolean isLongPress;
  private DetailPanelBinding binding;

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker2) {
      this();
    }

    /**
     * Arguments travel in a Bundle so they survive when the fragment is recreated, and onCreate reads
     * them back.
     */
    public final LayoutDetailFragment newInstance(ResourceFile layoutInfo, boolean isLongPress) {
      Intrinsics.checkNotNullParameter(layoutInfo, "layoutInfo");
      Bundle arguments = new Bundle();
      arguments.putParcelable("layoutInfo", layoutInfo);
      arguments.putBoolean("isLongPress", isLongPress);

      LayoutDetailFragment fragment = new LayoutDetailFragment();
      fragment.setArguments(arguments);
      fragment.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.a);
      return fragment;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Without arguments, layoutInfo stays null and onCreateView returns an unfilled panel.
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.layoutInfo = arguments.getParcelable("layoutInfo");
      this.isLongPress = arguments.getBoolean("isLongPress");
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");

    DetailPanelBinding binding = DetailPanelBinding.inflate(inflater, container, false);
    Intrinsics.checkNotNullExpressionValue(binding, "inflate(inflater, container, false)");
    this.binding = binding;

    // Copied into a local so the click lambdas below capture this exact non-null layout.
    ResourceFile layout = this.layoutInfo;
    if (layout == null) {
      // binding was checked non-null just above, so this returns the bare inflated root.
      return binding != null ? binding.getRoot() : null;
    }

    Context context = getContext();
    Bitmap iconBitmap = null;
    if (context != null) {
      // Any failure to load the icon is printed and swallowed, leaving iconBitmap null so the
      // fallback drawable is shown and the view still builds.
      try {
        iconBitmap = LayoutStore.INSTANCE.findLayoutIcon(context, layout.getSha1());
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // Also reached when there is no context, because the lookup is then skipped.
    if (iconBitmap == null) {
      binding.iconImage.setImageResource(DrawableRes.U);
    } else {
      binding.iconImage.setImageBitmap(iconBitmap);
    }

    binding.detailText.setText(layout.getVersion());

    // The author goes to subtitleText and the description to titleText; an empty string in either
    // shows StringIds.d3 in italics instead.
    String author = layout.getAuthor();
    if (author.length() == 0) {
      // Italic marks the placeholder text shown when there is no author.
      binding.subtitleText.setTypeface(null, Typeface.ITALIC);
      binding.subtitleText.setText(StringIds.d3);
    } else {
      binding.subtitleText.setText(author);
    }

    String description = layout.getDescription();
    if (description.length() == 0) {
      binding.titleText.setTypeface(null, Typeface.ITALIC);
      binding.titleText.setText(StringIds.d3);
    } else {
      binding.titleText.setText(description);
    }

    // this.layoutInfo is the same non-null object as layout here, so the signature is always read.
    binding.captionText.setText(this.layoutInfo != null ? this.layoutInfo.getSignature() : null);
    // This replaces all of the paint's flags with the underline flag alone.
    binding.captionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    // A tap sends an email only when the signature is non-empty.
    binding.captionText.setOnClickListener(v -> onContactSupportClicked(layout, this, v));

      // Later blocks can override these settings: web resources hide primaryButton again, and the
      // confirmButton block runs after this one. Cloud hides actionButton and turns primaryButton
      // into a download button. Removing hides three buttons. BuildIn leaves actionButton as
      // inflated. Synced, Uploading and Downloading hide only primaryButton. Other states keep
      // their inflated visibility.
      switch (layout.getSyncState()) {
          case BuildIn:
              binding.primaryButton.setVisibility(View.GONE);
              binding.secondaryButton.setVisibility(View.GONE);
              break;
          case Local:
              binding.primaryButton.setVisibility(View.VISIBLE);
              binding.primaryButton.setIconResource(DrawableRes.n0);
              binding.primaryButton.setOnClickListener(v -> onLocalActionClicked(this, layout, v));
              break;
          case Cloud:
              binding.actionButton.setVisibility(View.GONE);
              binding.primaryButton.setVisibility(View.VISIBLE);
              binding.primaryButton.setIconResource(DrawableRes.l0);
              binding.primaryButton.setText(StringIds.download);
              binding.primaryButton.setOnClickListener(v -> onCloudActionClicked(this, layout, v));
              break;
          case Removing:
              binding.primaryButton.setVisibility(View.GONE);
              binding.actionButton.setVisibility(View.GONE);
              binding.secondaryButton.setVisibility(View.GONE);
              break;
          case Synced:
          case Uploading:
          case Downloading:
              binding.primaryButton.setVisibility(View.GONE);
              break;
          default:
              break;
      }

    // These listeners are attached in every state; a button hidden above simply cannot be tapped.
    binding.secondaryButton.setOnClickListener(v -> showDeleteConfirmation(this, layout, v));
    binding.actionButton.setOnClickListener(v -> onUpdateLayoutClicked(this, layout, v));

    // closeButton acts as the share button here. It is shown only when a cached file exists and is
    // left untouched when there is no context.
    Context shareContext = getContext();
    if (shareContext != null) {
      File cachedFile = layout.getCachedFile(shareContext);
      if (cachedFile != null) {
        binding.closeButton.setVisibility(View.VISIBLE);
        binding.closeButton.setOnClickListener(v -> onShareLayoutClicked(this, shareContext, cachedFile, v));
      } else {
        binding.closeButton.setVisibility(View.GONE);
      }
    }

    // cancelButton opens the layout through onOpenClicked, without setting the openLayoutDirectly
    // preference.
    binding.cancelButton.setOnClickListener(v -> onOpenClicked(this, layout, v));
    if (layout.isWebResource()) {
      binding.cancelButton.setVisibility(View.GONE);
      binding.confirmButton.setVisibility(View.GONE);
      binding.primaryButton.setVisibility(View.GONE);
    }

    // This block runs last, so it decides the final visibility of confirmButton, which stays hidden for web resources.
    if (isLongPress) {
      binding.confirmButton.setVisibility(View.GONE);
    } else if (!layout.isWebResource()) {
      binding.confirmButton.setVisibility(View.VISIBLE);
      binding.confirmButton.setOnClickListener(v -> onOpenDirectlyClicked(this, layout, v));
    }

    return binding.getRoot();
  }

  /**
   * Does nothing at all when the fragment has no activity.
   */
  private static void onLocalActionClicked(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    FragmentActivity activity = fragment.getActivity();
    if (activity != null) {
      // When isLoggedIn() is false, the store call is skipped. dismiss() runs and the login screen opens
      // instead.
      if (!ConnectionMaintainService.Companion.getConnectionEvents().isLoggedIn()) {
        fragment.dismiss();
        activity.startActivity(new Intent(activity, LoginActivity.class));
      } else {
        // The upload is handed to the profile store before the dialog is dismissed.
        ConnectionMaintainService.Companion.getProfileStore().uploadLayout(activity, resourceFile);
        fragment.dismiss();
      }
    }
  }

  private static void onCloudActionClicked(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    // A context is needed for the download call; without one the tap is ignored.
    Context context = fragment.getContext();
    if (context != null) {
      if (!ConnectionMaintainService.Companion.getConnectionEvents().isLoggedIn()) {
        fragment.dismiss();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
          // The activity is looked up again here because dismiss() ran in between.
          activity.startActivity(new Intent(fragment.getActivity(), LoginActivity.class));
        }
      } else {
        ConnectionMaintainService.Companion.getProfileStore().startDownload(context, resourceFile);
        fragment.dismiss();
      }
    }
  }

  private static void onShareLayoutClicked(LayoutDetailFragment fragment, Context context, File file, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(context, "context");

    fragment.dismiss();

    Intent send = new Intent("android.intent.action.SEND");
    send.setType("application/octet-stream");

    String packageName = context.getApplicationInfo().packageName;
    // FileProvider needs an authority that matches one declared in the manifest. Here it is the
    // package name plus ".fileProvider", so "com.example.app" gives
    // "com.example.app.fileProvider". getUriForFile throws if the file lies outside the provider's
    // configured paths.
    send.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(context, Intrinsics.stringPlus(packageName, ".fileProvider"), file));

    Intent chooser = Intent.createChooser(send, fragment.getResources().getString(StringIds.J2));
    fragment.startActivity(chooser);
  }

  /**
   * Web resources are edited by the TouchPadMoreFragment tagged "layout_more_fragment", and others
   * by the LayoutsFragment tagged "layout_fragment". If the tagged fragment is missing or of
   * another type, the tap only dismisses the dialog.
   */
  private static void onUpdateLayoutClicked(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    fragment.dismiss();
    if (resourceFile.isWebResource()) {
      Fragment moreFragment = fragment.getParentFragmentManager().findFragmentByTag("layout_more_fragment");
      if (!(moreFragment instanceof TouchPadMoreFragment)) {
        moreFragment = null;
      }
      if (moreFragment != null) {
        ((TouchPadMoreFragment) moreFragment).editLayout(resourceFile);
        return;
      }
      return;
    }

    Fragment layoutsFragment = fragment.getParentFragmentManager().findFragmentByTag("layout_fragment");
    if (!(layoutsFragment instanceof LayoutsFragment)) {
      layoutsFragment = null;
    }
    if (layoutsFragment != null) {
      ((LayoutsFragment) layoutsFragment).openLayoutBuilder(resourceFile);
    }
  }

  private static void showDeleteConfirmation(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    // Only the positive button acts; the negative one maps to a no-op, and the alert closes itself
    // after either.
    AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
        .setTitle(StringIds.t0)
        .setMessage(StringIds.H)
        .setPositiveButton(
            StringIds.p,
            (dialog1, which) -> onDeleteConfirmed(fragment, resourceFile, dialog1, which)
        )
        .setNegativeButton(
            StringIds.t,
            (dialog1, which) -> onDeleteCancelled(dialog1, which)
        )
        .create();
    dialog.show();
  }

  /**
   * The profile store removal is skipped without a context, yet the list fragment is still told to
   * drop the layout, using the same tag routing as onUpdateLayoutClicked.
   */
  private static void onDeleteConfirmed(LayoutDetailFragment fragment, ResourceFile resourceFile, DialogInterface dialog, int which) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    Context context = fragment.getContext();
    if (context != null) {
      ConnectionMaintainService.Companion.getProfileStore().removeLayout(context, resourceFile);
    }

    fragment.dismiss();
    if (resourceFile.isWebResource()) {
      Fragment moreFragment = fragment.getParentFragmentManager().findFragmentByTag("layout_more_fragment");
      if (!(moreFragment instanceof TouchPadMoreFragment)) {
        moreFragment = null;
      }
      if (moreFragment != null) {
        ((TouchPadMoreFragment) moreFragment).removeLayout(resourceFile);
        return;
      }
      return;
    }

    Fragment layoutsFragment = fragment.getParentFragmentManager().findFragmentByTag("layout_fragment");
    if (!(layoutsFragment instanceof LayoutsFragment)) {
      layoutsFragment = null;
    }
    if (layoutsFragment != null) {
      ((LayoutsFragment) layoutsFragment).deleteLayout(resourceFile);
    }
  }

  /**
   * Empty; the negative button only closes the alert.
   */
  private static void onDeleteCancelled(DialogInterface dialog, int which) {
  }

  private static void onContactSupportClicked(ResourceFile resourceFile, LayoutDetailFragment fragment, View it) {
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");
    Intrinsics.checkNotNullParameter(fragment, "fragment");

    String signature = resourceFile.getSignature();
    if (signature.length() > 0) {
      FragmentActivity activity = fragment.getActivity();
      if (activity != null) {
        // The subject is the version in brackets, so version 1.4 gives "[1.4]", and the body is
        // empty.
        AndroidUtils.sendEmail(activity, signature, "support@vendor.example", "[" + resourceFile.getVersion() + ']', "");
      }
    }
  }

  private static void onOpenDirectlyClicked(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    Context context = fragment.getContext();
    if (context == null) {
      return;
    }

    // apply() writes asynchronously. The flag is set to true before the layout opens, and this
    // class never resets it to false.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("openLayoutDirectly", true);
    editor.apply();

    // findFrom may return null; the layout is then not opened, but the dialog still closes.
    LayoutsFragment layoutsFragment = LayoutsFragment.Companion.findFrom(fragment);
    if (layoutsFragment != null) {
      layoutsFragment.openLayout(resourceFile);
    }
    fragment.dismiss();
  }

  private static void onOpenClicked(LayoutDetailFragment fragment, ResourceFile resourceFile, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    Intrinsics.checkNotNullParameter(resourceFile, "resourceFile");

    // Same open path as onOpenDirectlyClicked, minus the preference write.
    LayoutsFragment layoutsFragment = LayoutsFragment.Companion.findFrom(fragment);
    if (layoutsFragment != null) {
      layoutsFragment.openLayout(resourceFile);
    }
    fragment.dismiss();
  }
}
