/*
 * Lets the user enter the server host, port, device id and reporting interval, with the fields
 * prefilled from the private ter_data store. On save, globalNetGserver validates the fields. If
 * they pass, it shows a spinner and runs SendAsyncTask, which sends a link message over UDP in the
 * background. Its onPostExecute then stores the fields and broadcasts a check action. It hands the
 * interval to LocationSerivce, by broadcast or by starting it, and opens TerminatorActivity before
 * closing this screen. isServiceRun chooses between those two service paths.
 */
package cn.lantaria.ter.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Iterator;
import java.util.List;

public class SettingActivity extends Activity{
	
	//服务器IP、端口号
	EditText ipEdt,portEdt,mobileEdt,jgEdt;
	//对话框
	private ProgressDialog loginProDialog;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		ipEdt = findViewById(R.id.ipEdt);
		portEdt = findViewById(R.id.portEdt);
		mobileEdt = findViewById(R.id.mobileEdt);
		jgEdt = findViewById(R.id.jgEdt);
		
		
		// Settings live under the keys ip, port, mobile and jg in ter_data, the same store that
		// onPostExecute writes and TerminatorActivity reads on start.
		SharedPreferences sharedPreferences= this.getSharedPreferences("ter_data", MODE_PRIVATE); //私有数据
		if(sharedPreferences.getString("ip","")!= null&&sharedPreferences.getString("ip","")!= ""){
			ipEdt.setText(sharedPreferences.getString("ip",""));
		}
		if(sharedPreferences.getString("port","")!= null&&sharedPreferences.getString("port","")!= ""){
			portEdt.setText(sharedPreferences.getString("port",""));
		}
		if(sharedPreferences.getString("mobile","")!= null&&sharedPreferences.getString("mobile","")!= ""){
			mobileEdt.setText(sharedPreferences.getString("mobile",""));
		}else{
			// With no saved device id, the field is prefilled with the phone's device id so the
			// user has a starting value. Without telephony, or where the system withholds the id
			// (Android 10 and later), the field stays empty for the user to fill in.
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = null;
			// getDeviceId needs phone-state permission. A SecurityException leaves imei null, and
			// setText(null) shows an empty field.
			try {
				imei = tm != null ? tm.getDeviceId() : null;
			} catch (SecurityException e) {
			}
			mobileEdt.setText(imei);
		}
		if(sharedPreferences.getString("jg","")!= null&&sharedPreferences.getString("jg","")!= ""){
			jgEdt.setText(sharedPreferences.getString("jg",""));
		}
		
		
		Button backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default onBackPressed already finishes this screen, so the user returns to
				// whatever was beneath without saving anything typed.
				onBackPressed();
				finish();
			}
		});
		
		Button saveBtn = findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globalNetGserver();
			}
		});
		
	}
	
	/**
	 * Single-button message dialog used for every validation error. Its button only closes the
	 * dialog, so the form keeps what was typed.
	 */
	private void showDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(info).setTitle(getString(R.string.exittitle)).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        
        builder.create().show();
    }
	
	//网络设置
	public void globalNetGserver(){
		// Fields are checked in screen order and only the first problem is reported. For example,
		// an empty port together with interval "5" shows only the port message.
		String ip = ipEdt.getText().toString().trim();
		String port = portEdt.getText().toString().trim();
		String mobile = mobileEdt.getText().toString().trim();
		String jg = jgEdt.getText().toString().trim();
		// An interval that is empty, not a number, or too long for an int maps to 0 and so gets
		// its error below.
		int jgint = 0;
		try {
			jgint = Integer.parseInt(jg);
		} catch (NumberFormatException e) {
		}
		
		
		if(ip.trim().equals("")){
			showDialog(getString(R.string.iperrorcontent));
		}else if(port.trim().equals("")){
			showDialog(getString(R.string.porterrorcontent));
		}else if(mobile.trim().equals("")){
			showDialog(getString(R.string.deviceerrorcontent));
		}else if(jg.trim().equals("")){
			showDialog(getString(R.string.intervalerrorcentent));
		}else if(jgint<10){
			showDialog(getString(R.string.intervalerror));
		}else if(jgint>300){
			showDialog(getString(R.string.intervalerror));
		}else{
			// doInBackground reads this array by index: 0 is the message, 1 the host and 2 the
			// port. The device id sits inside the message between fixed markers.
			String[] params = {"*EX,"+mobile+",LINK#",ip,port};
			// The spinner goes up before the task starts and is dismissed in onPostExecute, so it
			// covers the whole send.
			showProgressDialog(this, getString(R.string.requestserver));
			new SendAsyncTask().execute(params);
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	//数据请求等待对话框显示
	public void showProgressDialog(Context con, String content) {
		// Each call replaces loginProDialog. The dialog is cancelable, but cancelling only hides
		// the spinner; the running task still goes on to onPostExecute.
		loginProDialog = new ProgressDialog(this);
		loginProDialog.setMessage(content);
		loginProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//进度条风格：圆形转动
		// 设置是否可以按退回按键取消
		loginProDialog.setCancelable(true);
		loginProDialog.show();
	}
	
	
	//GPS设置 弹出对话框
    public void showGpsSettingsDialog(String conn){
	   	 // Cancel does nothing. OK opens the general system settings on API levels above 10 and
	   	 // the wireless settings screen on older ones.
	   	 new AlertDialog.Builder(this)  
	   	 .setTitle(getString(R.string.exittitle))  
	   	 .setMessage(conn)  
	   	 .setNegativeButton(getString(R.string.cancel),  
	   	 new DialogInterface.OnClickListener() {  
	   	 public void onClick(DialogInterface dialog, int which) {  
	   	  //取消退出    
	   	 }  
	   	 })  
	   	 .setPositiveButton(getString(R.string.ok),  
	   	 new DialogInterface.OnClickListener() {  
	   	  public void onClick(DialogInterface dialog, int whichButton) {  
	   	   Intent intent ;
	         if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ){//3.0以上 
	        	  intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
	         }else{
	     		  intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
	         } 
	   	   if(intent!=null) startActivity(intent);
	   	  }  
	   	 }).show();  
      }
    
    
  //判断服务是否正在运行
    public boolean isServiceRun(Context context,String servicename) 
    {  
       // Compares fully qualified class names against at most 30 running services reported by the
       // system. It returns false when none match, including when the service is not among those
       // returned.
       boolean isRun = false;  
       ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);      
       List<ActivityManager.RunningServiceInfo> serviceList =activityManager.getRunningServices(30);
       Iterator<ActivityManager.RunningServiceInfo> l = serviceList.iterator();  
        while (l.hasNext()) {  
            ActivityManager.RunningServiceInfo si = l.next(); 
            if(si.service.getClassName().equals(servicename))  
            {  
                isRun = true; 
                break;
            }  
        }  
       return isRun;  
    }  
  
	
	
	/**
	 * Sends the link message off the UI thread, then saves and applies the settings on the UI
	 * thread in onPostExecute.
	 */
	class SendAsyncTask extends AsyncTask<String,Boolean,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				UdpClientSocket client = new UdpClientSocket();  
				client.setSoTimeout(1000);
				client.send(params[1], Integer.parseInt(params[2]), params[0].getBytes());
				return true;
			} catch (Exception e) {
				// Both paths return true, and onPostExecute never reads the result. Settings are
				// therefore saved even when the send throws, e.g. for a port typed as "80a" that
				// fails parseInt.
				return true;
			}
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
				   // Values are read again from the fields rather than from params. commit writes
				   // them synchronously before the broadcasts, so receivers that read ter_data see
				   // the new values.
				   SharedPreferences sharedPreferences= getSharedPreferences("ter_data", MODE_PRIVATE); 
					//实例化SharedPreferences.Editor对象
					SharedPreferences.Editor edit = sharedPreferences.edit(); 
					//用putString的方法保存数据 
					edit.putString("ip", ipEdt.getText().toString().trim()); 
					edit.putString("port", portEdt.getText().toString().trim()); 
					edit.putString("mobile", mobileEdt.getText().toString().trim()); 
					edit.putString("jg", jgEdt.getText().toString().trim()); 
					//提交当前数据 
					edit.commit(); 
					
					//发送广播更新信息
					Intent intent=new Intent();  
					intent.setAction("cn.ter.broadcast.CheckBroadcastReceiver");
				    sendBroadcast(intent);
					
					// jg passed the 10..300 check in globalNetGserver before the task started, so
					// a number is expected here.
					int jgint = Integer.parseInt(jgEdt.getText().toString().trim());
					if(loginProDialog!=null)loginProDialog.dismiss();
					
                    // A running service gets the new interval through the updateintval broadcast.
                    // Otherwise the service is started with the interval as an int extra.
                    if(isServiceRun(SettingActivity.this, LocationSerivce.class.getName())){
                    	Intent updatereIntvalintent = new Intent();
                    	updatereIntvalintent.putExtra("reIntval", jgint);
                    	updatereIntvalintent.setAction("cn.ter.main.updateintval");
            			SettingActivity.this.sendBroadcast(updatereIntvalintent);
                    }else{
                    	Intent serviceIntent = new Intent(SettingActivity.this, LocationSerivce.class);
						serviceIntent.putExtra("reIntval", jgint);
						startService(serviceIntent);
                    }
                    Intent intentlast = new Intent(SettingActivity.this,TerminatorActivity.class);
                	// This marker tells TerminatorActivity that the service was already started or
                	// updated here, so it skips its own settings checks and service start.
                	intentlast.putExtra("startLocationSerice", "startLocationSerice");
                	startActivity(intentlast);
					finish();
		}
	}
}
