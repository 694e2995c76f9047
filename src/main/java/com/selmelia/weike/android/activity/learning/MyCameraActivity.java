/*
 * Captures one photo in one of two modes, chosen by the boolean "isMyCamera" intent extra. In the
 * custom mode a full-screen SurfaceView drives the camera through its callbacks: surfaceCreated
 * opens it, surfaceChanged applies JPEG settings and starts the preview, and surfaceDestroyed
 * releases it. The shutter autofocuses and then shoots, and pictureCallback rotates, saves and
 * resizes the image. In the other mode a black placeholder view is shown while ImageContextUtils
 * takes the picture with request code 2, and onActivityResult handles what comes back. Either way
 * the photo path is stored through getNoticeDB().setPhotoUrl and the activity finishes with
 * RESULT_OK.
 */
package com.selmelia.weike.android.activity.learning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyCameraActivity extends BaseActivity implements SurfaceHolder.Callback{
    private final String TAG = getClass().getSimpleName();
    //当前相机类型  	1 后置  0 前置	  默认后置
    private int cameraIndex = 1;
    
    private RelativeLayout cameraBack;
    private RelativeLayout cameraPosition;
    private SurfaceView cameraSurface;
    private RelativeLayout cameraShutter;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Read and configured in surfaceChanged, then reapplied to each camera opened by the
     * front/back switch.
     */
    private Camera.Parameters parameters;
    private boolean isMyCamera;
    /**
     * Target path of a picture taken in the placeholder mode, saved under the key "fileUri" so a
     * recreated activity does not start another capture.
     */
    private String fileUrl;
    
    /**
     * Static, so once computed it is kept for later instances in the same process; -1 means not
     * yet computed. The same value rotates the preview and the saved bitmap; a front camera's
     * bitmap is turned by 360 minus it.
     */
    private static int degree = -1;		//图片旋转角度
    View.OnClickListener listener = new View.OnClickListener(){  
    	
        @Override  
        public void onClick(View v) {  
            if (v.getId() == R.id.cameraBack) {  
            	//返回
            	back();
            } else if (v.getId() == R.id.cameraShutter) {  	
            	// A picture is taken only when autofocus reports success; a failed focus leaves
            	// the preview running until the next tap.
            	camera.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if(success){
							camera.takePicture(null, null, pictureCallback);
						}
					}
				});
            } else if (v.getId() == R.id.cameraPosition){
            	//切换前后摄像头并旋转预览
            	 Camera.CameraInfo info = new Camera.CameraInfo();
            	 int numberOfCameras = Camera.getNumberOfCameras();
                 // Walks the camera ids and stops at the first one facing the other way; the open
                 // camera is stopped and released before Camera.open(i), and if no such camera
                 // exists nothing changes.
                 for(int i = 0; i < numberOfCameras; i++){
                     Camera.getCameraInfo(i, info);
                     if(cameraIndex == 1){
                    	 //后置  到  前置
                    	 if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							camera.stopPreview();//停掉原来摄像头的预览
                         	camera.release();//释放资源
                         	camera = null;//取消原来摄像头
                         	camera = Camera.open(i);//打开当前选中的摄像头
							try {
								camera.setDisplayOrientation(degree);
								camera.setPreviewDisplay(surfaceHolder);//通过surfaceview显示取景画面
	                            // Reuses the parameters last read in surfaceChanged from the
	                            // previous camera; a camera that refuses them previews with its own.
	                            camera.setParameters(parameters);
							} catch (Exception e) {
								e.printStackTrace();
							}                            
                            camera.startPreview();//开始预览
                            cameraIndex = 0;
                            break;
                        }
                     
                     }else{
                    	//前置  到 后置
                    	if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							camera.stopPreview();//停掉原来摄像头的预览
                         	camera.release();//释放资源
                         	camera = null;//取消原来摄像头
                         	camera = Camera.open(i);//打开当前选中的摄像头
							try {
								camera.setDisplayOrientation(degree);
								camera.setPreviewDisplay(surfaceHolder);//通过surfaceview显示取景画面
	                            camera.setParameters(parameters);
							} catch (Exception e) {
								e.printStackTrace();
							}                            
                            camera.startPreview();//开始预览
                            cameraIndex = 1;
                            break;
                        }
                    	     
                     }
                 }	
            }  
        }  
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so callers that omit the extra get the placeholder mode.
		isMyCamera = getIntent().getBooleanExtra("isMyCamera", false);
		if(isMyCamera){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//屏幕常亮
			setContentView(R.layout.my_camera);
			// Must run before the surface exists, because surfaceCreated passes degree to
			// setDisplayOrientation.
			getPreviewDegree(this);//初始化图片旋转角度
			
			cameraBack = (RelativeLayout)findViewById(R.id.cameraBack);
			cameraPosition = (RelativeLayout)findViewById(R.id.cameraPosition);
			cameraSurface = (SurfaceView)findViewById(R.id.cameraSurface);
			cameraShutter = (RelativeLayout)findViewById(R.id.cameraShutter);
			surfaceHolder = cameraSurface.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			cameraBack.setOnClickListener(listener);
			cameraPosition.setOnClickListener(listener);
			cameraShutter.setOnClickListener(listener);
		}else{
			// Restores fileUrl first so the null check below skips a second capture after
			// recreation.
			loadIfdestroy(savedInstanceState);
			// 假界面
		    View view = new View(this);
		    view.setBackgroundResource(R.color.color_black);
		    view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		    
		    setContentView(view);
			
			if(fileUrl == null){
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
					ToastUtils.displayTextLong(this, "发送失败：SDCard不存在,相机功能暂时无法使用");
					back();
					return ;
			    }
				
				// The 2 matches the request code checked in onActivityResult; the path is also
				// stored in getNoticeDB, where onActivityResult reads it back.
				fileUrl = ImageContextUtils.getImageFromCamera(MyCameraActivity.this, 2).getValue().toString();
				getNoticeDB().setPhotoUrl(fileUrl);
			}
		}
	}
	private void loadIfdestroy(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			fileUrl = savedInstanceState.getString("fileUri");
		}
	}
	private void saveIfdestroy(Bundle outState) {
		outState.putString("fileUri", fileUrl);
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		saveIfdestroy(outState);
	}

	
	//开启相机可能的角度
    private int getPreviewDegree(Activity activity) {
        //图片旋转角度
        if (degree == -1) {
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				degree = 90;						//图片顺时针旋转90度	默认竖屏
				break;
			case Surface.ROTATION_90:
				degree = 0;						//横屏
				break;
			case Surface.ROTATION_180:
				//顺时针旋转270度
				degree = 270;
				break;
			case Surface.ROTATION_270:
				//顺时针旋转180度
				degree = 180;
				break;

			default:
				break;
			}        	
        }
       
        LogUtils.debug(TAG, "degree."+degree);	
        return degree;
    }
	
    //预览
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogUtils.debug(TAG, "surfaceChanged");
		// Runs after surfaceCreated has opened the camera. The 5 fps rate is set only if it is in
		// the supported list, so setParameters never gets a rate the camera lacks.
		parameters=camera.getParameters();
		parameters.setPictureFormat (ImageFormat.JPEG); //照片的输出格式 	JPEG
		if (parameters.getSupportedPreviewFrameRates().contains(5)) {
			parameters.setPreviewFrameRate(5);//每秒5帧
		}
        parameters.setJpegQuality(80); //设置照片质量
        
        camera.setParameters(parameters);
        camera.startPreview();
	
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.debug(TAG, "surfaceCreated");
		// Camera.open() with no id opens the first back-facing camera; the null check keeps a
		// camera that is already open.
		if(camera == null){
			camera = Camera.open();
			try {
				camera.setDisplayOrientation(degree);
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtils.debug(TAG, "surfaceDestroyed");
		// Releases the device whenever the surface goes, such as when the activity is left;
		// surfaceCreated reopens it.
		if(camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
	}
	
	@Override
	public void onBackPress() {
		
		if(isMyCamera){
			// In the custom mode, Back takes the same path as the on-screen back button.
			cameraBack.performClick();
		}else{
			back();
		}
	}
	private void back(){
		finish();
	}

	//自定义不显示Bitmap
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try{
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(degree != 0){
					// Example: with degree 90, a back-camera picture turns 90 and a front-camera
					// one 270.
					bitmap = ImageUtils.rotateBitMap(bitmap, cameraIndex == 0 ? 360 - degree : degree);		//旋转图片 竖屏处理
				}
				
				//保存
				String photoId = UUIDUtils.createId();
				// The same id names both the full-quality temp JPEG and the resized .tmp copy.
				String photoName = Constants.IMAGE_PATH_TEMP + photoId + ".jpg";
				
				
				File myCaptureFile = new File(photoName);
			    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			    try {
			    	//100表示这个图片的压缩质量比是100,表示不压缩
			    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			    	bos.flush();
			    } finally {
			    	bos.close();
			    }
				camera.stopPreview();
					
				// The bitmap is recycled only after the file is written and closed.
				bitmap.recycle();		//防止OOM
				//压缩存放在SD卡上
				String imagePath = Constants.IMAGE_PATH + photoId + ".tmp";
				Uri uri = Uri.fromFile(myCaptureFile);
				try {
					// A failed resize is only logged; the stored path below is the temp JPEG, not
					// imagePath.
					ImageUtils.changeOppositeSize(MyCameraActivity.this, uri, imagePath, 1000);
				} catch (Exception e) {
					LogUtils.error(TAG, "", e);
				}

				getNoticeDB().setPhotoUrl(photoName);
				setResult(RESULT_OK);
				back();			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		//调用系统相机拍摄
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				//压缩存放在SD卡上
				String imagePath = Constants.IMAGE_PATH + UUIDUtils.createId() + ".tmp";
				//处理图片
				Uri originalUri = Uri.parse(getNoticeDB().getPhotoUrl());
				try {
					ImageUtils.changeOppositeSize(this,originalUri, imagePath, 1000);
				} catch (Exception e) {
					LogUtils.error(TAG, "", e);
				}
				// Only when popupWindowType is 2 does the stored path change to the resized copy,
				// and the type becomes 20; otherwise the original path stays.
				if (popupWindowType == 2) {
					popupWindowType = 20;
					getNoticeDB().setPhotoUrl(imagePath);
				} 
				setResult(RESULT_OK);
				back();
			} else{
				// 返回
				back();
			}
		}
		
		
	}

}
