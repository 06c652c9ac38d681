package co.calnoria.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * The grid layout of the product list; its type tells the grid from the list.
 */
class MyGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
