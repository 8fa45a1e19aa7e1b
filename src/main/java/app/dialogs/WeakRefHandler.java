/*
 * Handler holding its target weakly; getReference returns null once that target has been
 * garbage-collected.
 */
package app.dialogs;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class WeakRefHandler<E> extends Handler {

    private final WeakReference<E> reference;
    
    public WeakRefHandler(E ref) 
    {
    	reference = new WeakReference<E>(ref);
    }

    protected final E getReference() 
    {
        return reference.get();
    }
}
