/*
 * Computes keyboard panel sizes in dp from measured view and screen sizes. height caps the
 * preferred content height by the space above the bottom inset, which is cut to 60% in landscape.
 * It then derives paddings and a key height, and returns them in Height with fitScale, the ratio
 * of the capped height to the height the layout naturally needs. compact splits a width into edge
 * padding and eight key slots.
 */
package com.sellatro.app.ime.panel

internal object KeyboardViewportGeometry {
    private const val LANDSCAPE_CONTENT_FRACTION = 0.60f
    private const val MIN_KEY_HEIGHT_DP = 32

    fun availableHeight(
        parentMaxDp: Float,
        screenDp: Float,
    ): Float = maxOf(parentMaxDp, screenDp)

    /**
     * Removes both side insets and a further fixed 10 dp, clamped so a narrow view gives 0 instead
     * of a negative width.
     */
    fun contentWidth(
        measuredWidthDp: Float,
        leftInsetDp: Float,
        rightInsetDp: Float,
    ): Float = (measuredWidthDp - leftInsetDp - rightInsetDp - 10f).coerceAtLeast(0f)

    fun height(
        preferredScale: Float,
        availableHeightDp: Float,
        bottomInsetDp: Float,
        landscape: Boolean,
        compact: Boolean = false,
        heightAdjusting: Boolean = false,
        voice: Boolean = false,
        overlayMinHeightDp: Float = 0f,
    ): Height {
        val navigationHeightDp = (availableHeightDp - bottomInsetDp).coerceAtLeast(0f)
        val maxBudgetDp = if (landscape) {
            navigationHeightDp * LANDSCAPE_CONTENT_FRACTION
        } else {
            navigationHeightDp
        }
        val compactMinHeightDp = 64f
        val preferredContentDp = if (compact) compactMinHeightDp else panelContentHeightDp(preferredScale, heightAdjusting)
        val panelContentDp = preferredContentDp.coerceAtLeast(overlayMinHeightDp)

        val contentHeightDp = minOf(panelContentDp, maxBudgetDp)
        // Compression is flagged only when the cap actually cut the preferred height; in compact
        // mode the roomier paddings stay even when capped.
        val compressed = contentHeightDp < panelContentDp && !compact
        val topPaddingDp = if (compressed) 2f else 6f
        val bottomPaddingDp = if (compressed) 4f else 5.7f
        val keyTopPaddingDp = if (compressed) 4f else 0f
        // The key top padding only applies to the fixed-height section.
        val keyHeightTarget = if (heightAdjusting) 68f else 56f + keyTopPaddingDp
        val overhead = topPaddingDp + keyHeightTarget + 19.8f + bottomPaddingDp
        // The first matching case wins, so an overlay minimum applies only outside compact mode.
        val minContentHeightDp = when {
            compact -> compactMinHeightDp
            overlayMinHeightDp > 0f -> overlayMinHeightDp
            voice -> maxOf(236f, preferredContentDp)
            else -> overhead + 128f
        }
        // The natural height can exceed the capped one, for example capped 150 with a natural 270
        // gives fitScale 150/270, about 0.56.
        val naturalContentHeightDp = maxOf(contentHeightDp, minContentHeightDp)
        // Takes the smaller of the scale's key height and a quarter of what remains after
        // overhead, floored at 32; for example natural 300 minus overhead 87.5 (6+56+19.8+5.7)
        // gives round(53.125) = 53.
        val minKeyHeightDp = minOf(
            keyHeightDp(preferredScale),
            Math.round((naturalContentHeightDp - overhead) / 4f),
        ).coerceAtLeast(MIN_KEY_HEIGHT_DP)
        return Height(
            preferredScale = preferredScale,
            contentHeightDp = contentHeightDp,
            naturalContentHeightDp = naturalContentHeightDp,
            keyHeightDp = minKeyHeightDp,
            topPaddingDp = topPaddingDp,
            bottomPaddingDp = bottomPaddingDp,
            keyTopPaddingDp = keyTopPaddingDp,
            fitScale = if (naturalContentHeightDp > 0f) (contentHeightDp / naturalContentHeightDp).coerceIn(0f, 1f) else 1f,
        )
    }

    /**
     * Padding is 6 or half the width if smaller; for example 360 gives 348 usable, 43.5 slots, a
     * 96 pill (116 capped) and a 116 shift.
     */
    fun compact(widthDp: Float): Compact {
        val safeWidth = widthDp.coerceAtLeast(0f)
        val padding = minOf(6f, safeWidth / 2f)
        val usableWidthDp = (safeWidth - padding * 2f).coerceAtLeast(0f)
        val allocatedWidthDp = usableWidthDp / 8f
        return Compact(
            edgePaddingDp = padding,
            keyWidthDp = allocatedWidthDp,
            gapDp = 0f,
            micCenterDp = safeWidth / 2f,
            pillWidthDp = minOf(96f, usableWidthDp / 3f),
            translateShiftDp = usableWidthDp / 3f,
        )
    }

    data class Height(
        val preferredScale: Float,
        val contentHeightDp: Float,
        val naturalContentHeightDp: Float,
        val keyHeightDp: Int,
        val topPaddingDp: Float,
        val bottomPaddingDp: Float,
        val keyTopPaddingDp: Float,
        val fitScale: Float,
    )

    data class Compact(
        val edgePaddingDp: Float,
        val keyWidthDp: Float,
        val gapDp: Float,
        val micCenterDp: Float,
        val pillWidthDp: Float,
        val translateShiftDp: Float,
    )
}
