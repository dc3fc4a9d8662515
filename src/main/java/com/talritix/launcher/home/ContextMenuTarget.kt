package com.talritix.launcher.home

import androidx.compose.ui.geometry.Rect

import com.talritix.launcher.core.model.HomeItem

/** Привязка контекст-меню к иконке и её экранному прямоугольнику. */
data class ContextMenuTarget(val item: HomeItem, val anchor: Rect)
