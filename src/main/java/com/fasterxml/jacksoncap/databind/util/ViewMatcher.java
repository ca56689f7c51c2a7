/*
 * Decides whether a property tagged with a set of view classes is included for the active view.
 * construct picks one of three implementations by array size, and callers then ask
 * isVisibleForView for each active view. A null or empty array maps to one shared matcher that
 * always answers false. One view gets a single-class check, and more views get a loop over the
 * array.
 */
package com.fasterxml.jacksoncap.databind.util;

/**
 * Helper class used for efficient pruning of properties to serialize/deserialize
 * (and possibly even ones to detect), based on active View (if any)
 */
public abstract class ViewMatcher
{
    public ViewMatcher() { }

    /**
     * Choosing by length avoids a loop in the one-view case, and both null and a zero-length array
     * return the same shared Empty instance.
     */
    public static ViewMatcher construct(Class<?>[] views)
    {
        if (views == null) {
            return Empty.instance;
        }
        switch (views.length) {
        case 0:
            return Empty.instance;
        case 1:
            return new Single(views[0]);
        default:
            return new Multi(views);
        }
    }

    public abstract boolean isVisibleForView(Class<?> activeView);

    /*
    /**********************************************************************
    /* Implementations
    /**********************************************************************
     */
    
    private final static class Empty
        extends ViewMatcher
        implements java.io.Serializable
    {
        private final static long serialVersionUID = 1L;

        final static Empty instance = new Empty();
        
        @Override
        public boolean isVisibleForView(Class<?> activeView) {
            return false;
        }
    }

    private final static class Single
        extends ViewMatcher
        implements java.io.Serializable
    {
        private final static long serialVersionUID = 1L;
        
        private final Class<?> _view;

        public Single(Class<?> view) {
            _view = view;
        }

        @Override
        public boolean isVisibleForView(Class<?> activeView) {
            // The identity test catches an exact match first. isAssignableFrom also accepts
            // subclasses, so a property tagged with view A is visible when the active view is B
            // extends A. A null activeView makes isAssignableFrom throw NullPointerException.
            return (activeView == _view) || _view.isAssignableFrom(activeView);
        }
    }

    private final static class Multi
        extends ViewMatcher
        implements java.io.Serializable
    {
        private final static long serialVersionUID = 1L;
        
        private final Class<?>[] _views;

        public Multi(Class<?>[] views) {
            // The caller's array reference is kept as is, so later changes to that array change
            // what matches.
            _views = views;
        }

        @Override
        public boolean isVisibleForView(Class<?> activeView)
        {
            // Returns on the first entry that equals activeView or is a supertype of it. For
            // example, with views {A, B} and active view C extends B, the second entry matches.
            for (int i = 0, len = _views.length; i < len; ++i) {
                final Class<?> view = _views[i];
                if ((activeView == view) || view.isAssignableFrom(activeView)) {
                    return true;
                }
            }
            return false;
        }
    }    
}
