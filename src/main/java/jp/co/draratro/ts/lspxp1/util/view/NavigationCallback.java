package jp.co.draratro.ts.lspxp1.util.view;

/**
 * Callback interface for a DirectionalNavigator.
 */
public interface NavigationCallback {
}
