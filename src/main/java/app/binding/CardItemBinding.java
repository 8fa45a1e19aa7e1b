/*
 * View binding for a card item layout: inflate() creates the layout, and bind() finds eight
 * required children under a ConstraintLayout root, failing fast if any one is absent. Six of the
 * found views are exposed as public fields, and the root is exposed through getRoot(). The
 * references do not change after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;
import androidx.viewbinding.ViewBindings;

public final class CardItemBinding {
    private final ConstraintLayout rootView;
    public final ImageView imageView;
    public final TextView titleText;
    public final MaterialButton actionButton;
    public final ProgressBar progressBar;
    public final MaterialButton secondaryButton;
    public final TextView subtitleText;

    /**
     * Private; instances come only from bind(), which has checked every argument for null.
     */
    private CardItemBinding(ConstraintLayout root, ImageView imageView, TextView titleText, ImageView iconImage, MaterialButton actionButton, ProgressBar progressBar, MaterialButton secondaryButton, TextView subtitleText, ImageView badgeImage) {
        this.rootView = root;
        this.imageView = imageView;
        this.titleText = titleText;
        this.actionButton = actionButton;
        this.progressBar = progressBar;
        this.secondaryButton = secondaryButton;
        this.subtitleText = subtitleText;
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static CardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attach set to false so the parent still supplies layout params, then added
        // by hand. parent must be non-null when attachToParent is true.
        View root = inflater.inflate(LayoutIds.cardItem, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardItemBinding bind(View rootView) {
        // id always holds the id of the lookup in progress, so after a failed check it names the
        // first missing view.
        int id = ViewIds.itemImage;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
        // Each lookup runs only when every earlier one succeeded; the first null falls through to
        // the exception below.
        if (imageView != null) {
            id = ViewIds.itemTitleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText != null) {
                id = ViewIds.itemIconImage;
                ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (iconImage != null) {
                    id = ViewIds.itemActionButton;
                    MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                    if (actionButton != null) {
                        id = ViewIds.itemProgressBar;
                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                        if (progressBar != null) {
                            id = ViewIds.itemSecondaryButton;
                            MaterialButton secondaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                            if (secondaryButton != null) {
                                id = ViewIds.itemSubtitleText;
                                TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (subtitleText != null) {
                                    id = ViewIds.badgeImage;
                                    ImageView badgeImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (badgeImage != null) {
                                        // The root cast throws ClassCastException if rootView is
                                        // not a ConstraintLayout.
                                        return new CardItemBinding((ConstraintLayout) rootView, imageView, titleText, iconImage, actionButton, progressBar, secondaryButton, subtitleText, badgeImage);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if itemTitleText is the first id not found, id still equals
        // ViewIds.itemTitleText, and its resource name is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
