/*
 * View binding for a layout whose CoordinatorLayout root holds one required RecyclerView.
 * inflate() creates the layout, and bind() finds the list, throwing if it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;
import androidx.viewbinding.ViewBindings;

public final class RecyclerItemBinding {
    private final CoordinatorLayout rootView;
    public final RecyclerView recyclerView;

    private RecyclerItemBinding(CoordinatorLayout root, RecyclerView recyclerView) {
        this.rootView = root;
        this.recyclerView = recyclerView;
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static RecyclerItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView after inflation, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(LayoutIds.recyclerItem, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecyclerItemBinding bind(View rootView) {
        int id = ViewIds.itemRecyclerView;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            // Throws ClassCastException when rootView is not a CoordinatorLayout.
            return new RecyclerItemBinding((CoordinatorLayout) rootView, recyclerView);
        }
        // Reached only when no view with ViewIds.itemRecyclerView is found; its resource name goes
        // into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
