/*
 * Forwards the description string produced by ModelVersions.describe without changing it.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.ModelVersions

suspend fun modelVersionsDescription(ctx: Context): String = ModelVersions.describe(ctx)
