/* Stand-in for the share SDK (com.umeng.socialize), which no registry here serves: no platform can be signed in to, so nothing is ever shared. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	DOUBAN("豆瓣"), EMAIL("邮件"), QZONE("QQ空间"), TENCENT("腾讯微博"), SINA("新浪微博"), RENREN("人人网"),
	QQ("QQ"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), SMS("短信");

	private final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
