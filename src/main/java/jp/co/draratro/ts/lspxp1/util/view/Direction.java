package jp.co.draratro.ts.lspxp1.util.view;

/**
 * Enumeration of possible directional focus moves.
 */
public enum Direction {
    /**
     * None means no move; the last four combine a vertical and a horizontal step.
     */
    None, Up, Down, Left, Right, Up_Left, Up_Right, Down_Left, Down_Right
}
