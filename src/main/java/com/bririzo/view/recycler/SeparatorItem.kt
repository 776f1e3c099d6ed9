/*
 * A colored separator row, with height in dp and color an int.
 */
package com.bririzo.view.recycler

class SeparatorItem(val height: Float, val color: Int)
