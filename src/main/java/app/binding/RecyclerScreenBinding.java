/*
 * Base data binding for a list screen with a RecyclerView and a ContentLoadingProgressBarEx. The
 * static inflate methods create the concrete binding for LayoutIds.recyclerScreen through
 * ViewDataBinding.inflateInternal.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.ui.ContentLoadingProgressBarEx;

import app.connection2.LayoutIds;

public abstract class RecyclerScreenBinding extends ViewDataBinding {

    public final RecyclerView recyclerView;
    public final ContentLoadingProgressBarEx progressBar;

    /**
     * Views arrive already found by the subclass; localFieldCount is forwarded unchanged.
     */
    protected RecyclerScreenBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView, ContentLoadingProgressBarEx progressBar) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.progressBar = progressBar;
    }

    public static RecyclerScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Same as inflateWithComponent, using the component returned by DataBindingUtil.getDefaultComponent().
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static RecyclerScreenBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        // The result of inflateInternal is cast to this type; attachToParent is passed through to
        // layout inflation.
        return (RecyclerScreenBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.recyclerScreen, parent, attachToParent, bindingComponent);
    }
}
