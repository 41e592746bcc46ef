/*
 * Holds app-wide constants: the codes LOGIN0 and LOGIN1, key strings for a brand name and id,
 * three distinct request codes for image, camera and crop results, two relative picture folders
 * and a page URL.
 */
package com.garvelix.youqubao.utils;

public class Constants {
	public final static int LOGIN0 = 0;
	public final static int LOGIN1 = 1;

	public final static String BRAND_NAME = "brand_name";
	public final static String BRAND_ID = "brand_id"; 
	
	public final static int IMAGE_REQUEST_CODE = 3001;
    public final static int CAMERA_REQUEST_CODE = 3002;
    public final static int CROP_REQUEST_CODE = 3003;
    public final static String TEMP_PICTURE_PATH = "/temp_picture/";
    public final static String PICTURE_PATH = "/picture/";
    public final static String PROTOCOL_URL = "http://app.example/userInform/inform.html";
}
