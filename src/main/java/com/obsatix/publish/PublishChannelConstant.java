/*
 * Treats a channel as CN when its string starts with lst_channel_cn.
 */
package com.obsatix.publish;

public class PublishChannelConstant {

	   public static boolean IsChannelCN(String channel) {
			if(channel.startsWith("lst_channel_cn")) {
				return true;
			}else {
				return false;
			}
		}

}
