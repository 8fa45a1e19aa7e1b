/*
 * Binds a detail panel layout by looking up fifteen required child views and exposing eleven of
 * them, plus the root, through final fields. inflate creates the view from LayoutIds.detailPanel
 * and passes it to bind. bind can also be called on a view that is already inflated. The lookups
 * stop at the first absent view and throw a NullPointerException naming that view's resource, so
 * an instance exists only when every required view was found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;

public final class DetailPanelBinding {
    public final TextView titleText;
    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;
    public final TextView subtitleText;
    public final MaterialButton actionButton;
    public final TextView captionText;
    public final TextView detailText;
    public final ImageView iconImage;
    public final MaterialButton cancelButton;
    public final MaterialButton confirmButton;
    public final MaterialButton closeButton;
    /**
     * Kept private and returned by getRoot, so callers receive it typed as a ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * Parameter and field names differ: text becomes subtitleText, text3 becomes captionText and
     * imageView becomes iconImage. text2, text4, detail3 and detail2 must be present for bind to
     * succeed, but they are stored in no field.
     */
    private DetailPanelBinding(ConstraintLayout rootView, @NonNull TextView titleText, @NonNull TextView text2, @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton, @NonNull TextView text, @NonNull MaterialButton actionButton, @NonNull TextView text3, @NonNull TextView text4, @NonNull ImageView imageView, @NonNull View detail3, @NonNull View detail2, @NonNull TextView detailText, @NonNull MaterialButton cancelButton, @NonNull MaterialButton confirmButton, @NonNull MaterialButton closeButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.subtitleText = text;
        this.actionButton = actionButton;
        this.captionText = text3;
        this.detailText = detailText;
        this.iconImage = imageView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.closeButton = closeButton;
    }

    @NonNull
    public static DetailPanelBinding bind(@NonNull View rootView) {
        // id holds the id of the lookup in progress. When a lookup returns null, the code after
        // the block can therefore still tell which view was missing.
        int id;
        // Nothing breaks to this label. Every failed null check falls out of the nested ifs to the
        // error code below the block.
        missingId:
        {
            id = ViewIds.titleText;
            // findChildViewById searches the views below rootView rather than rootView itself, so
            // each child may sit at any depth under the root.
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText != null) {
                id = ViewIds.text2;
                TextView text2 = ViewBindings.findChildViewById(rootView, id);
                if (text2 != null) {
                    id = ViewIds.primaryButton;
                    MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
                    if (primaryButton != null) {
                        id = ViewIds.secondaryButton;
                        MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
                        if (secondaryButton != null) {
                            id = ViewIds.subtitleText;
                            TextView text = ViewBindings.findChildViewById(rootView, id);
                            if (text != null) {
                                id = ViewIds.actionButton;
                                MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
                                if (actionButton != null) {
                                    id = ViewIds.captionText;
                                    TextView text3 = ViewBindings.findChildViewById(rootView, id);
                                    if (text3 != null) {
                                        id = ViewIds.text4;
                                        TextView text4 = ViewBindings.findChildViewById(rootView, id);
                                        if (text4 != null) {
                                            id = ViewIds.iconImage;
                                            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                                            if (imageView != null) {
                                                id = ViewIds.detail3;
                                                View detail3 = ViewBindings.findChildViewById(rootView, id);
                                                if (detail3 != null) {
                                                    id = ViewIds.detail2;
                                                    View detail2 = ViewBindings.findChildViewById(rootView, id);
                                                    if (detail2 != null) {
                                                        id = ViewIds.detailText;
                                                        TextView detailText = ViewBindings.findChildViewById(rootView, id);
                                                        if (detailText != null) {
                                                            id = ViewIds.cancelButton;
                                                            MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
                                                            if (cancelButton != null) {
                                                                id = ViewIds.confirmButton;
                                                                MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
                                                                if (confirmButton != null) {
                                                                    id = ViewIds.closeButton;
                                                                    MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
                                                                    if (closeButton != null) {
                                                                        // The cast requires rootView to be a
                                                                        // ConstraintLayout. Any other root type throws
                                                                        // ClassCastException here, after all fifteen lookups
                                                                        // have succeeded.
                                                                        return new DetailPanelBinding((ConstraintLayout) rootView, titleText, text2, primaryButton, secondaryButton, text, actionButton, text3, text4, imageView, detail3, detail2, detailText, cancelButton, confirmButton, closeButton);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if titleText and text2 exist but primaryButton does not, id still holds
        // ViewIds.primaryButton. The message then ends with that view's full resource name in
        // package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static DetailPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets parent supply layout params. The view is
        // added afterwards only when attachToParent is true, and parent must be non-null in that
        // case.
        View root = inflater.inflate(LayoutIds.detailPanel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Runs the same required-view checks as a direct bind call, so a layout missing any
        // required view fails here.
        return bind(root);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
