package jp.co.draratro.ts.lspxsdk;

/**
 * Runs the player's pollLoop; the player field must be set before run().
 */
class PollTask implements Runnable {
    ContentsPlayer player;

    @Override
    public void run() {
        player.pollLoop();
    }
}
