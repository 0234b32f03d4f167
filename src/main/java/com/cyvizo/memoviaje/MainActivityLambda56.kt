package com.cyvizo.memoviaje

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class MainActivityLambda56(
    val text: String,
    val count: Int,
    val items: List<String>,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val leading: (@Composable () -> Unit)?,
    val trailing: (@Composable () -> Unit)?,
    val subtitle: String?,
    val onChange: (String) -> Unit,
    val onSelect: (String) -> Unit,
    val onDismiss: (String) -> Unit,
    val hint: String,
    val label: String,
    val minValue: Int,
    val maxValue: Int,
    val step: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments go to renderItem by position, and several share a type. A reordering would still
     * compile but silently swap values, so keep this order in step with renderItem's parameters.
     */
    override fun invoke(composer: Composer, changed: Int) {
        renderItem(
            text, count, items, enabled, onClick, leading, trailing, subtitle,
            onChange, onSelect, onDismiss, hint, label, minValue, maxValue, step, composer, changed,
        )
    }
}
