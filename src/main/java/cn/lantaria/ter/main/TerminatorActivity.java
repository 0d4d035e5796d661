/*
 * Main screen that shows the latest location fix: longitude, latitude, fix time, provider and
 * address. When created, it either accepts a marker from SettingActivity or checks the saved
 * settings. After that check it restores today's cached fix from gps_data and starts
 * LocationSerivce with the saved interval. If a setting is missing, a dialog leads to
 * SettingActivity instead. CheckBroadcastReceiver is registered in onCreate and unregistered in
 * onDestroy; it fills the views and the cache when a location broadcast arrives and toggles the
 * searching indicator. Back and the background button return to the home screen, and the exit
 * button stops the service and ends the process.
 */
package cn.lantaria.ter.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TerminatorActivity extends Activity{
	
	
	AlarmManager  alarmManager;//定时器
	PendingIntent pendingIntent;
	
	/**
	 * Holds the ter_data settings written by SettingActivity: ip, port, mobile and jg.
	 */
	SharedPreferences sharedPreferences;
	
	//经 度
	TextView lngConView ;
	//纬 度
	TextView latConView ;
	//时 间
	TextView timeConView ;
	//位置提供商
	TextView providerText ;
	//地址
	TextView addressText;
	
	Button logoutBtn;
	
	Button houtaiBtn;
	
	//检查更新广播接收器
   CheckBroadcastReceiver checkBroadcastReceiver;
   
   //定位图标
   LinearLayout gpsing;
   
   //缓冲数据
   SharedPreferences shared;
   
   /** Called when the activity is first created. */
   @Override
   @SuppressLint("SimpleDateFormat")
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.main);
       
       alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE); //定时器
       
       // Searching indicator. Hiding it marks that the service is started or a fix has arrived;
       // the GPSing broadcast shows it again.
       gpsing = this.findViewById(R.id.gpsing);
       lngConView = this.findViewById(R.id.lng_content);
       latConView = this.findViewById(R.id.lat_content);
       timeConView = this.findViewById(R.id.time_content);
       providerText = this.findViewById(R.id.Provider_content);
       addressText = this.findViewById(R.id.address_content);
       
       logoutBtn = this.findViewById(R.id.logoutBtn);
       Button setBtn = this.findViewById(R.id.setBtn);
       houtaiBtn= this.findViewById(R.id.houtaibtn);
       
       // Stamp with day precision, so cached data counts as current only on the calendar day it
       // was saved.
       SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
       
       //存储(私有数据)MODE_PRIVATE  
       sharedPreferences = this.getSharedPreferences("ter_data", MODE_PRIVATE);
       
       // gps_data caches the last fix together with the day it was saved. CheckBroadcastReceiver
       // writes it, and the block below reads it back.
       shared=this.getSharedPreferences("gps_data", MODE_PRIVATE);
       
       
       //----------------------------将GPS数据保存至相应的控件里-----------------------------
       try{
      	 String startLocationService = this.getIntent().getStringExtra("startLocationSerice");
      	 // A launch from SettingActivity carries this marker. The service was already handled
      	 // there, so only the indicator is hidden and no settings are checked.
      	 if(startLocationService!=null&&startLocationService!=""&&startLocationService.trim().equals("startLocationSerice")){
      		 gpsing.setVisibility(View.INVISIBLE);//隐藏
      	 }else{
      		 // Settings are checked in the order ip, port, mobile, jg, and the first missing one
      		 // shows its dialog with nothing else run. For example, with ip saved but no port,
      		 // only porterrorcontent appears and the service is not started.
      		 if(sharedPreferences.getString("ip","")!= null&&sharedPreferences.getString("ip","")!= ""){
      			 if(sharedPreferences.getString("port","")!= null&&sharedPreferences.getString("port","")!= ""){
          			if(sharedPreferences.getString("mobile","")!= null&&sharedPreferences.getString("mobile","")!= ""){
              		   if(sharedPreferences.getString("jg","")!= null&&sharedPreferences.getString("jg","")!= ""){
              			try{
                      	   //获取缓冲数据（仅当天的数据）
                            if(shared!=null){
                          	String currdate =sd.format(new Date());
                          	if(shared.getString("nowtime","")!= null&&shared.getString("nowtime","")!= ""){
                          		// The cache is restored only when its nowtime equals today's
                          		// stamp. Data from an earlier day leaves the views at their layout
                          		// defaults.
                          		if(currdate.equals(shared.getString("nowtime",""))){
                          			if(shared.getString("lng","")!= null&&shared.getString("lng","")!= ""){
                                           lngConView.setText(shared.getString("lng",""));
                                   }
                                      if(shared.getString("lat","")!= null&&shared.getString("lat","")!= ""){
                                           latConView.setText(shared.getString("lat",""));
                                   }
                                      if(shared.getString("gpstime","")!= null&&shared.getString("gpstime","")!= ""){
                                           timeConView.setText(shared.getString("gpstime",""));
                                   }
                                      if(shared.getString("provider","")!= null&&shared.getString("provider","")!= ""){
                                           providerText.setText(shared.getString("provider",""));
                                   }
                                      if(shared.getString("address","")!= null&&shared.getString("address","")!= ""){
                                           addressText.setText(shared.getString("address",""));
                                     }
                          		}
                          		
                          	}
                          	
                            }
                         } catch (Exception e) {
                         }
              			 
              			 //获取时间间隔
              			 String jg=sharedPreferences.getString("jg",null); 
              			 if(jg!=null&&jg!=""){
              				 // A saved jg that is not a number throws here. The outer catch
              				 // swallows it, so neither the service start nor the indicator change
              				 // happens.
              				 int jgint = Integer.parseInt(jg);
              				 if(jgint>0){
              					  // 定位服务--获取位置关键
              			        Intent serviceIntent = new Intent(TerminatorActivity.this, LocationSerivce.class);
              			        // The interval travels as the saved String here, whereas
              			        // SettingActivity puts it as an int under the same key.
              			        serviceIntent.putExtra("reIntval", jg);
              			        startService(serviceIntent);
              			        gpsing.setVisibility(View.INVISIBLE);//隐藏
              				 }
              				 
              			 }
              			 
              		   }else{
              			  showMissingSettingDialog(getString(R.string.exittitle),getString(R.string.intervalerrorcentent));  
              		   }
              		   
              		}else{
              			showMissingSettingDialog(getString(R.string.exittitle),getString(R.string.deviceerrorcontent));   
              		}
              		
      			 }else{
      				showMissingSettingDialog(getString(R.string.exittitle),getString(R.string.porterrorcontent));   
      			 }
      			 
      		}else{
      			 showMissingSettingDialog(getString(R.string.exittitle),getString(R.string.iperrorcontent));   
      		}
      		 
      	 }
       }catch (Exception e) {
		}
       
     //-------------------------------------------------------------------------------------------------------------------------
       
       
       setBtn.setOnClickListener(new View.OnClickListener() {
           
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(TerminatorActivity.this, SettingActivity.class);
               TerminatorActivity.this.startActivity(intent);
           }
       });
       
       // Moves the app to the background by launching the home screen and finishing this screen;
       // the location service keeps running.
       houtaiBtn.setOnClickListener(new View.OnClickListener() {
           
           @Override
           public void onClick(View v) {
               Intent intent =new Intent();
               intent .setAction(Intent.ACTION_MAIN);
               intent .addCategory(Intent.CATEGORY_HOME);
               startActivity(intent);
               finish();
           }
       });
       
       logoutBtn.setOnClickListener(new View.OnClickListener() {
           
           @Override
           public void onClick(View v) {
        	   showExitDialog();
           }
       });
       
       
       // One receiver handles all three actions. On Android 13 and later it is registered not
       // exported, so broadcasts from other apps do not reach it.
       IntentFilter intentFilter = new IntentFilter();
       intentFilter.addAction("cn.ter.broadcast.CheckBroadcastReceiver");
       intentFilter.addAction("cn.ter.broadcast.LocBroadcastReceiver");
       intentFilter.addAction("cn.ter.broadcast.GPSingBroadcastReceiver");
       checkBroadcastReceiver = new CheckBroadcastReceiver();
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           registerReceiver(checkBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
       } else {
           registerReceiver(checkBroadcastReceiver,intentFilter);
       }
       
       
   
   }
   
   @Override
   protected void onDestroy() {
       
       // Pairs with the single registration in onCreate. Each instance registers once and
       // unregisters once.
       unregisterReceiver(checkBroadcastReceiver);
       super.onDestroy(); 
   }
   
   
   //返回键：回到桌面并关闭当前界面
   public boolean onKeyDown(int keyCode, KeyEvent event) 
   { 
       // Back behaves like the background button: home screen, finish, and return true to consume
       // the key, so the default back handling is not run for it.
       if (keyCode == KeyEvent.KEYCODE_BACK) 
       { 
           Intent intent =new Intent();
           intent .setAction(Intent.ACTION_MAIN);
           intent .addCategory(Intent.CATEGORY_HOME);
           startActivity(intent);
           finish();
          	
           
           return true; 
       } 
       else 
       { 
           return super.onKeyDown(keyCode, event); 
       } 
   } 
   
 //退出确认对话框
   public void showExitDialog(){
	 	 // Cancel only closes the dialog. OK stops the location service and then ends the whole
	 	 // process.
	 	 new AlertDialog.Builder(this)  
	 	 .setTitle(getString(R.string.exittitle))  
	 	 .setMessage(getString(R.string.exitcontent))  
	 	 .setNegativeButton(getString(R.string.cancel),  
	 	 new DialogInterface.OnClickListener() {  
	 	 public void onClick(DialogInterface dialog, int which) {  
	 	  //取消退出    
	 	 }  
	 	 })  
	 	 .setPositiveButton(getString(R.string.ok),  
	 	 new DialogInterface.OnClickListener() {  
	 	  public void onClick(DialogInterface dialog, int whichButton) {  
	 		//停止定位服务
	 		Intent i = new Intent();
         	i.setClass(TerminatorActivity.this,LocationSerivce.class );
         	stopService(i);
	 	    finish();
	 	    
	 	    // System.exit ends the process after finish, so the broadcast receiver and anything
	 	    // else still pending in this process stop with it.
	 	    System.exit(0);
	 	  }  
	 	 }).show();  
    }
   
   
 //参数缺失提示对话框，确定后进入设置界面
   public void showMissingSettingDialog(String title,String info){
	 	 // Used only when a required setting is missing. Cancel leaves this screen without a
	 	 // running service, and OK opens SettingActivity.
	 	 new AlertDialog.Builder(this)  
	 	 .setTitle(title)  
	 	 .setMessage(info)  
	 	 .setNegativeButton(getString(R.string.cancel),  
	 	 new DialogInterface.OnClickListener() {  
	 	 public void onClick(DialogInterface dialog, int which) {  
	 	  //取消    
	 	 }  
	 	 })  
	 	 .setPositiveButton(getString(R.string.ok),  
	 	 new DialogInterface.OnClickListener() {  
	 	  public void onClick(DialogInterface dialog, int whichButton) {  
	 	   // This screen is finished because a successful save in SettingActivity starts a new
	 	   // TerminatorActivity carrying the marker.
	 	   Intent intent = new Intent(TerminatorActivity.this, SettingActivity.class);
          TerminatorActivity.this.startActivity(intent);
          TerminatorActivity.this.finish();
	 	  }  
	 	 }).show();  
    }
   
   
   @Override
   public void onBackPressed() {
       super.onBackPressed();
       finish();
   }
   
   
   /**
    *  检查更新服务器信息及定位数据广播接收器
    *
    */
   public class CheckBroadcastReceiver extends BroadcastReceiver  
   { 
       

		@Override  
       public void onReceive(Context context, Intent intent)  
       {  
      	// Only broadcasts with one of the three registered actions arrive here, so action matches
      	// one of the branches below.
      	String action= intent.getAction();
           if(action.equals("cn.ter.broadcast.CheckBroadcastReceiver")){
           	

           	
	      }else if(action.equals("cn.ter.broadcast.LocBroadcastReceiver")){
	    	  SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
	    	  // An extra missing from the intent comes back null, and setText then clears the
	    	  // matching field.
	    	  lngConView.setText(intent.getStringExtra("lng"));//经 度
	    	  latConView.setText(intent.getStringExtra("lat"));//纬 度
	    	  timeConView.setText(intent.getStringExtra("time"));//gps时间
	    	  providerText.setText(intent.getStringExtra("provider"));//位置提供商
	    	  addressText.setText(intent.getStringExtra("address"));//地址
	    	    // The same values just shown are cached, so a restart later the same day can
	    	    // restore them.
	    	    try{
	                 if(shared!=null){
	               	//实例化SharedPreferences.Editor对象
	                    SharedPreferences.Editor edit = shared.edit(); 
	                    //用putString的方法保存数据 
	                    edit.putString("lng", intent.getStringExtra("lng")); 
	                    edit.putString("lat", intent.getStringExtra("lat")); 
	                    edit.putString("gpstime", intent.getStringExtra("time")); 
	                    edit.putString("provider", intent.getStringExtra("provider")); 
	                    edit.putString("address", intent.getStringExtra("address"));
	                    // Today's stamp is saved beside the fix so that onCreate restores it only
	                    // on the same day.
	                    edit.putString("nowtime", sd.format(new Date()));
	                   
	                    //提交当前数据 
	                    edit.commit(); 
	                 }
	                }catch (Exception e) {
	            	}
	    	    
	    	    // A received fix hides the searching indicator until the next GPSing broadcast
	    	    // shows it again.
	    	    gpsing.setVisibility(View.INVISIBLE);//隐藏
	      }else if(action.equals("cn.ter.broadcast.GPSingBroadcastReceiver")){
	    	   gpsing.setVisibility(View.VISIBLE);//显示
	      }
       }  
   }  
   
   
   
   
}
