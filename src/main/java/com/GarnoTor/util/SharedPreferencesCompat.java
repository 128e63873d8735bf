/*
 * Saves SharedPreferences edits through Editor.apply when the runtime provides it, and otherwise
 * through commit.
 */
package com.GarnoTor.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {

    /**
     * Resolved once, when the class loads; it stays null when Editor has no apply method.
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {

            return null;
        }
    }

    // Uses apply() when available, otherwise falls back to commit()
    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                // Returning here keeps a successful apply from being followed by a commit.
                return;
            } catch (InvocationTargetException unused) {

            } catch (IllegalAccessException unused) {

            }
        }
        // Reached when apply is missing or its reflective call threw. commit writes synchronously.
        editor.commit();
    }

}
