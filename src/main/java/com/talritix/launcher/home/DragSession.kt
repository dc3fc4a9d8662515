package com.talritix.launcher.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap

import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem

/**
 * Состояние текущего drag-сеанса.
 */
class DragSession(
    val item: HomeItem,
    val icon: ImageBitmap?,
    /** Контейнер-источник. */
    val from: Container,
    /** Id папки-источника, если есть. */
    val fromFolderId: Long?,
    /** Страница домашнего экрана-источника. */
    val fromPage: Int,
    /** Размер иконки в пикселях. */
    val iconSizePx: Float,
) {
    /** Экранная позиция пальца. */
    var pointer by mutableStateOf(Offset.Zero)
    /** Цель под пальцем; `null` — цели нет. */
    var target by mutableStateOf<DropTarget?>(null)
    /** Цель, по которой нарисован предпросмотр, пока [target] — слияние: заглушка остаётся на месте. */
    var previewTarget: DropTarget? = null
    /** Момент старта сеанса. */
    var startedAt: Long = System.currentTimeMillis()
}
