package co.calnoria.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The row of tags shown on product details.
 */
class TagLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
