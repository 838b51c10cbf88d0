/*
 * Finds views of a given class by a depth-first, pre-order walk of a view tree, either the first
 * match or the match at an index among all matches. The require variants throw
 * IllegalStateException naming the type instead of returning null.
 */
package com.renravel.wearbili.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewTreeBinder {
    ViewTreeBinder() {
    }

    public static <T extends View> T requireFirst(View root, Class<T> type) {
        T view = findFirst(root, type);
        if (view == null) {
            throw new IllegalStateException("Missing view: " + type.getSimpleName());
        }
        return view;
    }

    /**
     * Index counts matches in pre-order with the root first, so index 1 is the second match found.
     */
    public static <T extends View> T requireAt(View root, Class<T> type, int index) {
        List<T> views = collect(root, type);
        if (index < 0 || index >= views.size()) {
            throw new IllegalStateException("Missing view at index " + index + ": " + type.getSimpleName());
        }
        return views.get(index);
    }

    public static <T extends View> T findFirst(View root, Class<T> type) {
        if (root == null) {
            return null;
        }
        // isInstance also matches subclasses, so a query for TextView can return a Button.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = findFirst(group.getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T extends View> List<T> collect(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        collectInternal(root, type, result);
        return result;
    }

    private static <T extends View> void collectInternal(View root, Class<T> type, List<T> result) {
        if (root == null) {
            return;
        }
        // The root is added before its children, so a matching group comes before any matching
        // descendants.
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            collectInternal(group.getChildAt(i), type, result);
        }
    }

}
