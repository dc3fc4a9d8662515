/*
 * Declares an empty, package-private class with no members or behavior.
 */
package com.talritix.launcher.app;

class LauncherApplication_ComponentTreeDeps {
}
