/*
 * Kinds of home item; Mapping stores each one by its ordinal, so their order matters.
 */
package com.talritix.launcher.core.model

enum class ItemType { App, Folder, Widget, CustomWidget }
