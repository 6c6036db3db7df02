/*
 * Pairs a marker bitmap with its fractional anchor point on the map.
 */
package amap.card

import android.graphics.Bitmap

data class MarkerIconDescriptor(
    val bitmap: Bitmap,
    val anchorX: Float,
    val anchorY: Float
)
