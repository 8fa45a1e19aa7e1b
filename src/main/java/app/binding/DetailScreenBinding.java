/*
 * Base data binding for the detail screen, keeping eleven view references and a MeFragment
 * variable. Its static inflate methods create the concrete binding through
 * ViewDataBinding.inflateInternal with the detail layout. The generated subclass supplies the
 * views, and callers set the fragment afterwards with setFragment().
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.LayoutIds;
import app.connection2.MeFragment;

public abstract class DetailScreenBinding extends ViewDataBinding {

    public final TextView headerText;
    public final Button firstButton;
    public final AppCompatTextView subtitleText;
    public final RecyclerView itemsList;
    public final AppCompatTextView statusText;
    public final Button secondaryButton;
    public final AppCompatTextView detailText;
    public final AppCompatTextView footerText;
    public final ImageView iconImage;
    public final Button actionButton;
    public final AppCompatTextView hintText;

    /**
     * Null until setFragment() is called; read back through getFragment().
     */
    protected MeFragment mFragment;

    /**
     * Receives views already resolved by the subclass; localFieldCount goes to ViewDataBinding.
     */
    protected DetailScreenBinding(Object bindingComponent, View root, int localFieldCount, TextView headerText, View divider, Button firstButton, AppCompatTextView subtitleText, RecyclerView itemsList, AppCompatTextView statusText, Button secondaryButton, AppCompatTextView detailText, AppCompatTextView footerText, ImageView iconImage, Button actionButton, AppCompatTextView hintText) {
        super(bindingComponent, root, localFieldCount);
        this.headerText = headerText;
        this.firstButton = firstButton;
        this.subtitleText = subtitleText;
        this.itemsList = itemsList;
        this.statusText = statusText;
        this.secondaryButton = secondaryButton;
        this.detailText = detailText;
        this.footerText = footerText;
        this.iconImage = iconImage;
        this.actionButton = actionButton;
        this.hintText = hintText;
    }

    public static DetailScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Same as inflateWithComponent, using the component returned by DataBindingUtil.getDefaultComponent().
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DetailScreenBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        // inflateInternal inflates LayoutIds.detailScreen and returns the binding made for it,
        // which is cast to this type.
        return (DetailScreenBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.detailScreen, parent, attachToParent, bindingComponent);
    }

    /**
     * Returns whatever setFragment() last stored, or null.
     */
    public MeFragment getFragment() {
        return mFragment;
    }

    /**
     * Only stores the reference; it neither marks bindings dirty nor requests a rebind.
     */
    public void setFragment(MeFragment fragment) {
        mFragment = fragment;
    }
}
