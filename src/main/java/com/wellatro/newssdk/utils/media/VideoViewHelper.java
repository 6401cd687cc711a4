/*
 * Copies a list item's screen and position onto a player's public fields, with no other effect.
 */
package com.wellatro.newssdk.utils.media;

import com.wellatro.newssdk.libraries.ydvd.YdVideoPlayerStandard;

public class VideoViewHelper {

    // 列表中的播放器: 记下 screen 和位置
    public static void configure(YdVideoPlayerStandard player, int screen, int position) {
        player.currentScreen = screen;
        player.positionInList = position;
    }
}
