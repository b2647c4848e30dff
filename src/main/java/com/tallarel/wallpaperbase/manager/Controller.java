/*
 * Stores favourite image ids as one string set in its own preferences file. Each add or remove
 * reads the stored set, copies it, changes the copy and writes the whole set back. setContext must
 * come before any other call, since every read goes through the stored context; any instance, not
 * only the singleton, reads the same file.
 */
package com.tallarel.wallpaperbase.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallarel.wallpaperbase.model.FlickerImage;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the favourite images in SharedPreferences, so they survive a restart.
 */
public class Controller {

    private static final String KEY_FAVORITES = "favorites";
    private static Controller instance;
    private Context context;

    public static synchronized Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Holding the application context keeps this process-wide object from retaining an
        // activity.
        this.context = context.getApplicationContext();
    }

    public boolean isImageFavorite(String id) {
        return favorites().contains(id);
    }

    public void addImageToFavorites(FlickerImage image) {
        // The copy is needed because the set returned by getStringSet must not be modified in
        // place.
        Set<String> ids = new HashSet<>(favorites());
        ids.add(image.getId());
        preferences().edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    public void removeImageToFavorites(String id) {
        Set<String> ids = new HashSet<>(favorites());
        ids.remove(id);
        preferences().edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    private Set<String> favorites() {
        return preferences().getStringSet(KEY_FAVORITES, new HashSet<String>());
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("favorites_pref", Context.MODE_PRIVATE);
    }
}
