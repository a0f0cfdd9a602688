/*
 * Feedback form: the user enters text and an email address, and on submit both are checked and
 * sent as query parameters of a GET request to the server's feedback endpoint through Volley.
 * responseListener reads the JSON reply and closes the screen on success. errorListener and parse
 * failures only show a failure toast. onResume and onPause report the screen to the MobclickAgent
 * analytics.
 */
package com.eldera.gamebox.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TicklingActivity extends BaseActivity {
	
	private EditText edit_content,edit_email;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickling);
		init();
	}

	@Override
	public void initLayout() {
		edit_content = (EditText)findViewById(R.id.edit_content);
		edit_email = (EditText)findViewById(R.id.edit_email);
		((TextView)findViewById(R.id.title)).setText("反馈");
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.submit_btn).setOnClickListener(this);
		
	}
	
	private void httpRequest(final String content,final String email){
	     if(NetUtil.getAPNType(getApplicationContext())!=-1){
	    	 
	    	 // Uri.encode percent-escapes both values, so spaces, & or = in the text cannot break
	    	 // the query; "a&b" becomes "a%26b".
	    	 String path = AnalysisJsonUtil.httpUrl + "feedback?content=" + Uri.encode(content)
					+ "&email=" + Uri.encode(email);
	    	 // The request queue is created on the first submit and reused after.
	    	 if (mQueue == null) {
	    		 mQueue = Volley.newRequestQueue(getApplicationContext());
	    	 }
	    	     StringRequest stringRequest = new StringRequest(path,responseListener,errorListener); 
	           // 将请求添加到消息队列中
	    	     mQueue.add(stringRequest);    
	             
	         }else{
	       	    if(dlg != null){
	       		    dlg.dismiss();
	       	    }
	       	    ShowToast("请检查网络!");
	         }
	}
	   /**
	    * 获取到数据后的回调函数
	    */
	   Response.Listener<String> responseListener = new Response.Listener<String>() {
		   
		   @Override
		   public void onResponse(String jsonStr) {
	           ShowLog(jsonStr);   
	           
	           try {
	        	   JSONObject jsonobject = new JSONObject(jsonStr);
			       // The server reports success with the string "0" in the "error" field. A
			       // missing field or a body that is not JSON throws JSONException, which counts
			       // as a failure.
			       String error = jsonobject.getString("error");
			       // Only an error value of "0" closes the screen; after a failure the form keeps
			       // its text so it can be sent again.
			       if(error.equals("0")){
			    	   ShowToast("反馈成功!");
			    	   backAnimActivity();
			       }else{
			    	   ShowToast("反馈失败!");
			       }
			} catch (JSONException e) {
				e.printStackTrace();
				ShowToast("反馈失败!");
			}  
		   }
	   };
	   
	   /**
	    * 获取数据出错时候的回调函数 
	    */
	     Response.ErrorListener errorListener = new Response.ErrorListener() {
	       @Override
	       public void onErrorResponse(VolleyError error) {
	       	    Log.e("TAG", error.getMessage(), error);
	       	    if(dlg != null){
	       		    dlg.dismiss();
	       	    }
	       	    ShowToast("反馈失败!");
	             
	       }
	     };

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.submit_btn:
			String content = edit_content.getText().toString();
			String email = edit_email.getText().toString();
			// Both fields must be non-empty, but text made only of spaces passes this check.
			if(content.equals("")||email.equals("")){
				ShowToast("请输入反馈内容和邮箱!");
			}else{
				// Only an address that GbbHelpClass.verifyEmail accepts is sent; otherwise a
				// format warning is shown and nothing is queued.
				if(GbbHelpClass.verifyEmail(email)){
					httpRequest(content, email);
				}else{
					ShowToast("输入邮箱格式不正确!");
				}
			}
			break;
		}		
	}
    public void onResume() {
    	super.onResume();
    	// Each MobclickAgent.onResume here is paired with MobclickAgent.onPause in onPause, so the
    	// analytics sees when this screen starts and stops being shown.
    	MobclickAgent.onResume(this);
    }
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
}
