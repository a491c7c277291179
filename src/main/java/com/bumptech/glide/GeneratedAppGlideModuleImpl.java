package com.bumptech.glide;

import android.content.Context;

import app.glide.AppRequestManager;

import java.util.Collections;
import java.util.Set;

// Written by hand in place of the class Glide's annotation processor generates: Glide finds it by
// name and builds every RequestManager through its factory, so GlideApp.with gets an AppRequestManager.
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
