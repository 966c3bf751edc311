/*
 * Holds one theme entry: type number and name, resource type and name, use status, price, URL,
 * three icon URLs, size, class name, version, logo URL and a Drawable. Each constructor fills a
 * different subset of fields, and any field it leaves out keeps its Java default (0, null or 0f).
 * createThemeByJson reads lowercase JSON keys and loads the icon through ThemeManager.loadIcon. It
 * returns a Theme only when every value passes its checks, and null otherwise. toJSONObject
 * ignores all state and returns an empty object.
 */
package com.brarelix.MobileAcceleration.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brarelix.MobileAcceleration.MainActivity;
import com.brarelix.MobileAcceleration.tool.Tools;

import org.json.JSONObject;

public class Theme {
	/**
	 * These mixed-case names are not final and are not read anywhere in this class.
	 * createThemeByJson uses the private lowercase keys instead, for example "typenum" rather than
	 * "typeNum".
	 */
	public static String EN_NAME = "enName";
	public static String TYPENAME = "typeName";
	public static String RESTYPE = "resType";
	public static String RESNAME = "resName";
	public static String USESTATUS = "useStatus";
	public static String PRICE = "price";
	public static String URL = "url";
	public static String ICONURLM = "iconurlm";
	public static String ICONURLB = "iconurlb";
	public static String ICONURLS = "iconurls";
	public static String CLASSNAME = "classname";
	public static String VERSION = "version";
	public static String TYPENUM = "typeNum";
	
    /**
     * createThemeByJson passes these keys to optInt and optString. org.json lookups are
     * case-sensitive, so the JSON must use exactly these spellings.
     */
    private static final String resTypeKey = "restype";
    private static final String resNameKey = "resname";
    private static final String typeNumKey = "typenum";
    private static final String typeNameKey = "typename";
    private static final String useStatusKey = "usestatus";
    private static final String priceKey = "price";
    private static final String urlKey = "url";

    private int typeNum;
    private String typeName;
    private int resType;
    private String resName;
    private int useStatus;
    private int price;
    private String url;
    private String eName;
    /**
     * Despite its name, this field holds any Drawable. The constructors, setDrawable and setBitmap
     * all write to it.
     */
    private Drawable bitmap;
    
    private String iconurlm;
    private String iconurlb;
    private String iconurls;
    private float size;
    private String classname;
    private String version;
    
    private String logoUrl;
    
    public void setTypeNum(int typeNum){
    	this.typeNum = typeNum;
    }
    
    public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	/**
	 * Writes the same field as setBitmap.
	 */
	public void setDrawable(Drawable d){
    	bitmap = d;
    }


	public String geteName() {
		return eName;
	}

	public void seteName(String eName) {
		this.eName = eName;
	}

	/**
	 * Used for entries described by icon URLs. typeNum and the Drawable stay at 0 and null.
	 */
	public Theme(String typeName,int resType,String resName,int useStatus,int price,String url,
    		String iconurlm,String iconurlb,String iconurls ,float size,String classname,String version){
        this.typeName = typeName;
        this.resType = resType;
        this.resName = resName;
        this.useStatus = useStatus;
        this.price = price;
        this.url = url;
        this.iconurlm = iconurlm;
        this.iconurlb = iconurlb;
        this.iconurls = iconurls;
        this.size = size;
        this.classname = classname;
        this.version = version;
    }
    
    /**
     * Leaves resType, resName, useStatus and url at their defaults (0, null, 0, null).
     */
    public Theme(String eName,String typeName,int price,Drawable d , String classname,float size,String version){
        this.eName = eName;
        this.typeName = typeName;
        this.price = price;
        this.bitmap = d;
        this.classname = classname;
        this.size = size;
        this.version = version;
    }
    
    public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * createThemeByJson builds its result with this constructor and passes null for classname.
	 */
	public Theme(int typeNum,String typeName,int resType,String resName,int useStatus,int price,String url,Drawable d
    		,String classname){
        this.typeNum = typeNum;
        this.typeName = typeName;
        this.resType = resType;
        this.resName = resName;
        this.useStatus = useStatus;
        this.price = price;
        this.url = url;
        this.bitmap = d;
        this.classname = classname;
    }
    
    public Theme(int typeNum,String typeName,int resType,String resName,int useStatus,int price,String url,Drawable d){
        this.typeNum = typeNum;
        this.typeName = typeName;
        this.resType = resType;
        this.resName = resName;
        this.useStatus = useStatus;
        this.price = price;
        this.url = url;
        this.bitmap = d;
    }
    
    /**
     * The context parameter is not used. Resources come from the static MainActivity.activity, so
     * that field must be non-null before this runs, or getResources throws a NullPointerException.
     */
    public Theme(int typeNum,String typeName,int resType,String resName,int useStatus,int price,String url,int res,Context context){
        this.typeNum = typeNum;
        this.typeName = typeName;
        this.resType = resType;
        this.resName = resName;
        this.useStatus = useStatus;
        this.price = price;
        this.url = url;
        this.bitmap = new BitmapDrawable(MainActivity.activity.getResources(),BitmapFactory.decodeResource(MainActivity.activity.getResources(), res));
    }
    
    /**
     * optInt returns 0 and optString returns "" for a missing key, so a missing key fails the
     * checks below. The icon is loaded before validation, so it is loaded even for input that is
     * then rejected.
     */
    public static final Theme createThemeByJson(Context context , JSONObject json){
        Theme t = null;
        int tn = json.optInt(typeNumKey);
        String tname = json.optString(typeNameKey);
        int rt = json.optInt(resTypeKey);
        String rn = json.optString(resNameKey);
        int us = json.optInt(useStatusKey);
        int p = json.optInt(priceKey);
        String u = json.optString(urlKey);
        Drawable b = ThemeManager.loadIcon(context, rt, rn);
        
        // Accepts only these values: typeNum > 0, a non-empty name, resType 1 to 3 and useStatus 1
        // to 4. resName is required unless resType is 1, and a URL is required when resType is 3.
        // Because && binds tighter than ||, a null icon rejects every resType. Example: typenum 2,
        // typename "x", restype 3, resname "r", usestatus 1 and no url key is rejected.
        if (((tn <= 0) || (!Tools.isStringNotEmpty(tname)) || (rt <= 0)
        		|| (rt >= 4) || (us <= 0) || (us >= 5) 
        		|| (rt != 1 && Tools.isStringEmpty(rn))
        		|| (rt == 3 && Tools.isStringEmpty(u) 
        		|| (b == null)))) {
        }else{
            // Price is not checked, so 0 or a negative price passes.
            t = new Theme(tn,tname,rt,rn,us,p,u,b,null);
        }
        return t;
    }

    /**
     * This method is static, so it cannot read any Theme's fields, and it always returns a new
     * empty object.
     */
    public static final JSONObject toJSONObject(){
        return new JSONObject();
    }

    public int getTypeNum() {
        return typeNum;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getResType() {
        return resType;
    }

    public String getResName() {
        return resName;
    }

    public int getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(int useStatus) {
        this.useStatus = useStatus;
    }

    public int getPrice() {
        return price;
    }
    
    public String getUrl(){
    	return url;
    }

    public Drawable getBitmap() {
		return bitmap;
	}

	public void setBitmap(Drawable bitmap) {
		this.bitmap = bitmap;
	}

	public String getIconurlm() {
		return iconurlm;
	}

	public void setIconurlm(String iconurlm) {
		this.iconurlm = iconurlm;
	}

	public String getIconurlb() {
		return iconurlb;
	}

	public void setIconurlb(String iconurlb) {
		this.iconurlb = iconurlb;
	}

	public String getIconurls() {
		return iconurls;
	}

	public void setIconurls(String iconurls) {
		this.iconurls = iconurls;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
