package com.talritix.launcher.core.model

/** Categories apps are grouped into, with their display titles. */
enum class AppCategory(val title: String) {
    /** Suggested apps. */
    Suggestions("Suggestions"),

    /** Recently installed apps. */
    RecentlyAdded("Recently Added"),

    /**
     * Several titles differ from the constant name. For example, Productivity displays as
     * "Productivity & Finance".
     */
    Utilities("Utilities"),
    Productivity("Productivity & Finance"),
    Social("Social"),
    Entertainment("Entertainment"),
    Games("Games"),
    Creativity("Creativity"),
    Information("Information & Reading"),
    Shopping("Shopping & Food"),
    Travel("Travel"),
    Health("Health & Fitness"),
    Education("Education"),
    Samsung("Samsung"),
    Other("Other"),
}
