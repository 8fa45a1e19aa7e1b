/*
 * Abstract binding base for the control list layout. It holds the back, play, delete, edit and
 * more buttons and the item RecyclerView as public final fields, which a subclass constructor
 * fills once. The static inflate methods inflate LayoutIds.controlList through the data binding
 * library. The library builds whichever concrete binding is registered for that layout, and the
 * result is returned cast to this type.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.connection2.LayoutIds;

public abstract class ButtonListBaseBinding extends ViewDataBinding {

    public final android.widget.ImageButton backButton;
    public final android.widget.ImageButton playButton;
    public final android.widget.ImageButton deleteButton;
    public final android.widget.ImageButton editButton;
    public final androidx.recyclerview.widget.RecyclerView itemList;
    public final android.widget.ImageButton moreButton;
    /**
     * Receives the views in the order a subclass passes them. listDivider and loadingBar are taken
     * but not kept in fields, so only the six stored views are reachable through this type.
     */
    protected ButtonListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.ImageButton backButton
            , android.view.View listDivider
            , android.widget.ImageButton playButton
            , android.widget.ImageButton deleteButton
            , android.widget.ProgressBar loadingBar
            , android.widget.ImageButton editButton
            , androidx.recyclerview.widget.RecyclerView itemList
            , android.widget.ImageButton moreButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.playButton = playButton;
        this.deleteButton = deleteButton;
        this.editButton = editButton;
        this.itemList = itemList;
        this.moreButton = moreButton;
    }

    @Nullable
    public static ButtonListBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with DataBindingUtil.getDefaultComponent(), so it behaves like the
        // four-argument form given the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable
    @Deprecated
    public static ButtonListBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast throws ClassCastException if the binding registered for LayoutIds.controlList
        // is not a ButtonListBaseBinding subclass.
        return (ButtonListBaseBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.controlList, root, attachToRoot, component);
    }
}
