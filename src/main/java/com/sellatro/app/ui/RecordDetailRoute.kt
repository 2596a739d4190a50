/*
 * Looks up the stored record named by the route's id argument and shows its detail page, or pops
 * back when no record matches.
 */
package com.sellatro.app.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.ui.pages.RecordDetailPage

@Suppress("FunctionName")
@Composable
internal fun RecordDetailRoute(ctx: Context, nav: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    // Scans every stored record on each recomposition, and the first record whose id matches is
    // the one shown.
    val rec = DictationRecordStore.all(ctx).firstOrNull { it.id == id }
    if (rec == null) {
        // Unknown record id: leave the screen.
        LaunchedEffect(Unit) { nav.popBackStack() }
    } else {
        RecordDetailPage(record = rec, onBack = { nav.popBackStack() })
    }
}
