package jp.co.draratro.ts.lspxp1.util.view;

/**
 * Base class for all view components.
 */
public abstract class BaseViewComponent {
}
