/*
 * Suspending pass-through that returns the description string ModelVersions builds for a context.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.ModelVersions

internal suspend fun describeModels(ctx: Context): String = ModelVersions.describe(ctx)
