/*
 * Publisher that reports the PUBLISH_GP_GLOBAL channel and a fixed preference uid.
 */
package com.obsatix.publish;

public class PublishImpl implements IPublishChannel{
	@Override
	public String getPublishChannel() {
		
		return PUBLISH_GP_GLOBAL;
	}

	@Override
	public String GetPrefUid() {
		return "hg_ams_gp";
	}
 
}
