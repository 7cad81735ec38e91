package com.drabelor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

/**
 * A base class for use with {@link android.widget.ListAdapter} classes. We provide convenience
 * methods for obtaining a {@link Resources} and a {@link LayoutInflater}.
 */
public abstract class AbstractListAdapter<T> extends ArrayAdapter<T> 
{
    /**
     * Both fields are set once in the constructor from the same context and never reassigned, so
     * every subclass row shares one inflater and one resources instance.
     */
    private Resources mResources;
    private LayoutInflater mInflater;

    /** Construct a new adapter. */
    public AbstractListAdapter(Context context) 
    {
        // The ArrayAdapter requires this, but we aren't using any features of ArrayAdapter
        // that use this.
        super(context, 0);

        // Grab a handle to resources for easier access.
        mResources = context.getResources();

        // Optimization: Create one LayoutInflater and reuse that.
        mInflater = LayoutInflater.from(context);
    }

    /** Returns the resources instance tied to this adapter. */
    protected Resources getResources() 
    {
        return mResources;
    }

    /** Returns the layout inflater tied to the context this adapter was created with. */
    protected LayoutInflater getLayoutInflater() 
    {
        // Inflating with this inflater uses the construction context's theme, not the parent
        // view's.
        return mInflater;
    }

    /** Returns the accessibility description for the given item. */
    protected abstract String getContentDescription(T item);
}
