/*
 * Configures the application-wide share controller held in DemoApplication. Each add method
 * registers one platform's handler with the SDK and sets that platform's share content (title,
 * text, target URL, optional image). addShare and addWeiXinShare register both WeChat targets,
 * limit the board to WeChat Moments and WeChat in that order, and open it with a
 * MySnsPostListener. The WeChat handlers use the keys in this class; the QQ and QZone handlers use
 * the keys in TencentHttps. Every setting lands on the one shared controller, so it stays in place
 * for later shares.
 */
package com.eldera.gamebox.help;

import android.app.Activity;

import com.eldera.gamebox.ui.DemoApplication;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 分享工具类
 */
public class ShareUtil {
	/**
	 * A null image is skipped, giving a text-and-link share. The WeiXinShareContent is what the
	 * SDK uses for the WeChat chat target.
	 */
	public static void addWXPlatform(UMSocialService mController,Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {  
        UMWXHandler wxHandler = new UMWXHandler(activity, APP_ID, APP_SECRET);  
        wxHandler.addToSocialSDK();  
        
        WeiXinShareContent weixinContent = new WeiXinShareContent();  
        weixinContent.setShareContent(content);  
        weixinContent.setTitle(title);  
        weixinContent.setTargetUrl(actionUrl);  
        if(mUMImgBitmap!=null){
        	weixinContent.setShareMedia(mUMImgBitmap);  
        }
        mController.setShareMedia(weixinContent);  
    }  
	
	
	   /**
	    * Same as addWXPlatform, but setToCircle(true) points the handler at WeChat Moments, and
	    * the content goes in a CircleShareContent.
	    */
	   public static void addWXPYQPlatform(UMSocialService mController,Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {  
		   UMWXHandler wxCircleHandler = new UMWXHandler(activity, APP_ID, APP_SECRET);  
		   wxCircleHandler.setToCircle(true);  
		   wxCircleHandler.addToSocialSDK();  
		   
	       CircleShareContent circleMedia = new CircleShareContent();  
	       circleMedia.setShareContent(content);  
	       circleMedia.setTitle(title);
	       if(mUMImgBitmap!=null){
	    	   circleMedia.setShareMedia(mUMImgBitmap); 
	       }
	       circleMedia.setTargetUrl(actionUrl);  
	       mController.setShareMedia(circleMedia);  
	    }  
	   
	   /**
	    * QQ friends share; the handler takes its keys from TencentHttps, not from this class.
	    */
	   public static void addQQShare(UMSocialService mController, Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {
		   UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, TencentHttps.APP_ID, TencentHttps.APP_KEY);  
		   qqSsoHandler.addToSocialSDK();  
		   
		   QQShareContent qqShareContent = new QQShareContent();  
		   qqShareContent.setTitle(title);
		   qqShareContent.setShareContent(content);  
		   if(mUMImgBitmap!=null){
			   qqShareContent.setShareMedia(mUMImgBitmap); 
		   }
		   qqShareContent.setTargetUrl(actionUrl);  
		   mController.setShareMedia(qqShareContent);  
	   }
	   
	   
	   /**
	    * QZone share, built the same way as the QQ one with the same TencentHttps keys.
	    */
	   public static void addQZoneShare(UMSocialService mController, Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {
		   QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,
		            TencentHttps.APP_ID, TencentHttps.APP_KEY);  
		   qZoneSsoHandler.addToSocialSDK();  
		   
		   QZoneShareContent qzone = new QZoneShareContent(); 
		   qzone.setShareContent(content);  
		   qzone.setTargetUrl(actionUrl);  
		   qzone.setTitle(title);
		   if(mUMImgBitmap!=null){
			   qzone.setShareMedia(mUMImgBitmap); 
		   }
		   mController.setShareMedia(qzone);  
	   }
	   
	   
	   /**
	    * Tencent Weibo gets plain controller content instead of a typed object. The URL is
	    * appended straight to the text with no separator: content "abc" and actionUrl "/u" give
	    * "abc/u". The image, if any, is set on the controller as well.
	    */
	   public static void addTencentShare(UMSocialService mController, Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {  
	        // 设置微博SSO handler  
	        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	        mController.setShareContent(content+actionUrl);  
	        mController.setAppWebSite(SHARE_MEDIA.TENCENT, actionUrl);  
	        if(mUMImgBitmap!=null){
	        	mController.setShareMedia(mUMImgBitmap); 
	        }
	    }  

	    /**
	     * Same as addTencentShare, but for Sina Weibo with its own SSO handler.
	     */
	    public static void addSinaShare(UMSocialService mController, Activity activity,String title,String content,UMImage mUMImgBitmap,String actionUrl) {  
	        // 设置微博SSO handler  
	        mController.getConfig().setSsoHandler(new SinaSsoHandler());
	        mController.setShareContent(content+actionUrl);  
	        mController.setAppWebSite(SHARE_MEDIA.SINA, actionUrl);  
	        if(mUMImgBitmap!=null){
	        	mController.setShareMedia(mUMImgBitmap); 
	        }
	    }
	 
	/**
	 * Both WeChat contents must be registered before openShare. setPlatforms limits the board to
	 * those two targets, and setPlatformOrder puts Moments first.
	 */
	public static void addShare(Activity activity,String title,String content,String actionUrl,UMImage mUMImgBitmap){
		addWXPlatform(DemoApplication.mController,activity,title,content,mUMImgBitmap,actionUrl);
		addWXPYQPlatform(DemoApplication.mController,activity,title,content,mUMImgBitmap,actionUrl);
		DemoApplication.mController.getConfig().setSsoHandler(new SinaSsoHandler());
		DemoApplication.mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN);
		DemoApplication.mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN); 
		DemoApplication.mController.openShare(activity, new MySnsPostListener(activity));
	}
	
	/**
	 * Does exactly the same steps as addShare.
	 */
	public static void addWeiXinShare(Activity activity,String title,String content,String actionUrl,UMImage mUMImgBitmap){
		addWXPlatform(DemoApplication.mController,activity,title,content,mUMImgBitmap,actionUrl);
		addWXPYQPlatform(DemoApplication.mController,activity,title,content,mUMImgBitmap,actionUrl);
		DemoApplication.mController.getConfig().setSsoHandler(new SinaSsoHandler());
		DemoApplication.mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN);
		DemoApplication.mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN); 
		DemoApplication.mController.openShare(activity, new MySnsPostListener(activity));
	}
	
	//微信
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	
}
