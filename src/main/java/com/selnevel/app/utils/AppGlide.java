/*
 * Supplies the single app-level Glide module that Glide's annotation processing picks up; it adds
 * no components of its own and only switches off the manifest search for modules.
 */
package com.selnevel.app.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp in this package from
 * it.
 */
@GlideModule
public final class AppGlide extends AppGlideModule {
    /**
     * No module is declared in any manifest, so Glide skips looking for them.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
