/*
 * Methods for web page script run inside a BaseWebView, giving a page the SMS composer, share
 * panels from the Umeng social library, the app version, toasts and a photo upload picker.
 * shareToWeb and shareToWeb2 both configure the mController field, so platforms removed and media
 * set by one call stay on that object for later calls. shareToWX instead fetches its own service
 * and shares straight to one platform with a result listener. The upload methods write the target
 * URL and user id into fields of the activity before opening its picker.
 */
package com.ci123.pregnancywap;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;

public class BaseJavaScriptInterface {
	public BaseWebView activity;
	/**
	 * One controller per interface instance, configured afresh in part by each share method that
	 * uses it.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	
	public BaseJavaScriptInterface(BaseWebView act){
		activity = act;
	}
	
	/** 发送短信 */
	public void sendMsg(String msg) {
		// "smsto:" with no number opens the composer with no recipient; msg fills the body through
		// the "sms_body" extra.
		Uri smsToUri=Uri.parse("smsto:");
        Intent mIntent=new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body",msg);
        activity.startActivity(mIntent);
	}
	
	public void shareToWeb(String msg,String share_url,String click_url) {
		String appID = "YOUR_WX_APP_ID";
		mController.getConfig().supportWXPlatform(activity, appID, click_url);//click_url为分享后点击信息的打开url
		mController.getConfig().supportWXCirclePlatform(activity, appID, click_url);
		// The shared image is loaded from share_url, and tapping it leads to click_url.
		UMImage mUMImgBitmap = new UMImage(activity, share_url);
		mUMImgBitmap.setTitle("分享到微信");
		mUMImgBitmap.setTargetUrl(click_url);
		 
		mController.setShareContent(msg);
		//设置分享图片
		mController.setShareMedia(mUMImgBitmap);
		// Takes these platforms off the panel so it shows the rest, including the two WeChat
		// platforms enabled above; openToast turns on toast feedback.
		mController.getConfig().removePlatform(SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL,SHARE_MEDIA.QZONE,SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA, SHARE_MEDIA.RENREN);
		mController.getConfig().openToast();
		mController.openShare(activity, false);
	}
	
	public void shareToWeb2(String msg,String share_url,String click_url) {
		// Keeps SINA, QZONE and SMS, which shareToWeb removes, and removes QQ instead.
		mController.getConfig().removePlatform(SHARE_MEDIA.EMAIL, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ,SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN);
		String appID = "YOUR_WX_APP_ID";
		mController.getConfig().supportWXPlatform(activity, appID, click_url);
		mController.getConfig().supportWXCirclePlatform(activity, appID, click_url);
		//分享平台的出现顺序
		mController.getConfig().setPlatformOrder(
				SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE , SHARE_MEDIA.SMS);
		UMImage logo = new UMImage(activity, share_url);
		//微信好友
		WeiXinShareContent weixinContent = new WeiXinShareContent(logo);
		weixinContent.setShareContent(msg);
		weixinContent.setTitle(msg);
		mController.setShareMedia(weixinContent);
		
		//微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent(logo);
		circleMedia.setShareContent(msg);
		//设置朋友圈title
		circleMedia.setTitle(msg);
		mController.setShareMedia(circleMedia);
		
		//新浪微博
		SinaShareContent sinaMedia = new SinaShareContent();    
		// Sina, QZone and SMS text is msg, a space, then click_url: "Hi" and "u" give "Hi u".
		sinaMedia.setShareContent(msg + " " + click_url);
		mController.setShareMedia(sinaMedia);
		
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(msg + " " + click_url);  
		qzone.setAppWebSite("http://m.example/yunqi/m/down.php");
		mController.setShareMedia(qzone);
		
		SmsShareContent sms = new SmsShareContent();
		sms.setShareContent(msg  + " " + click_url);
		mController.setShareMedia(sms);
		 
		// The plain text and logo image go on the controller after the platform contents.
		mController.setShareContent(msg);
		//设置分享图片
		mController.setShareMedia(logo);
		mController.openShare(activity, false);
	}
		
	public void shareToWX(String msg,String share_url,String click_url) {
		// This local controller hides the field, so settings here go on a separately fetched
		// service, not on mController.
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		
		String appID = "YOUR_WX_APP_ID";
		String contentUrl = "http://www.umeng.com/social";
		// The WeChat link and titles here are fixed strings, not the arguments; click_url reaches
		// only the image's target URL.
		mController.getConfig().supportWXPlatform(activity,appID,contentUrl).setWXTitle("友盟社会化组件还不错...");
		mController.getConfig().supportWXCirclePlatform(activity, appID,contentUrl).setCircleTitle("友盟社会化组件还不错...");
		UMImage mUMImgBitmap = new UMImage(activity, share_url);
		mUMImgBitmap.setTitle("分享到微信");
		mUMImgBitmap.setTargetUrl(click_url);
		 
		mController.setShareContent(msg);
		//设置分享图片
		mController.setShareMedia(mUMImgBitmap);
		// Shares to WEIXIN_CIRCLE with no panel; the listener shows a toast at start and one with
		// the result.
		mController.directShare(activity, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {
				Toast.makeText(activity, "开始分享.", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				// 200 means success, -101 is shown as not authorized, and other codes show the
				// code alone, e.g. 500 gives "分享失败[500] ".
				if (eCode == 200) {
					Toast.makeText(activity, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {
					String eMsg = "";
					if (eCode == -101){
						eMsg = "没有授权";
					}
					Toast.makeText(activity, "分享失败[" + eCode + "] " +eMsg,Toast.LENGTH_SHORT).show();
				}	
			}
		});
	}
	
	/** 得到当前应用的版本号 */
    public String getVersion() {
    	// "1.0" is returned if getVersionName throws.
    	String rs = "1.0";
		try {
			rs = activity.getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return rs;
    }
    
    /** 弹出框 */
    public void setAlertContent(String content) {
    	Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
    }
    
    /** 打开相册 */
    public void uploadPic(String qid) {
    	// Clears earlier picks, sets the upload URL and user id on the activity, then opens the
    	// picker; an empty qid means not signed in and only shows a toast.
    	activity.uri_list.clear();
    	activity.upload_url = "http://m.example/qq/wap/album/upload.php";
    	activity.qq_id = qid;
    	if(activity.qq_id.length() > 0){
    		activity.openAddPhoto();
    	}else{
    		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /** 打开相册 */
    public void uploadPic(String url, String qid) {
    	// Same as the one-argument version, but the caller chooses the upload URL.
    	activity.uri_list.clear();
    	activity.upload_url = url;
    	activity.qq_id = qid;
    	if(activity.qq_id.length() > 0){
    		activity.openAddPhoto();
    	}else{
    		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
    	}
    }
}
