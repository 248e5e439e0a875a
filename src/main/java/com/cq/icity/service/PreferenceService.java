/*
 * Wraps the app's private SharedPreferences file "icity" behind a lazily created singleton.
 * Single-key setters write one string or boolean each, getCache and getVolley read them back with
 * defaults, and save and getPerferences map each declared field of UserInfo to a string entry of
 * the same name. Every method reopens the file from the static context, and each write is
 * committed before the method returns. clear is static but still needs getInstance to have run
 * first so that the context is set.
 */
package com.cq.icity.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.cq.icity.entity.UserInfo;
import com.cq.icity.util.ReflectUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PreferenceService {

    private UserInfo userInfo;
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static PreferenceService obj = null;
    /**
     * Static so that the static clear method can reach it; assigned only by the constructor.
     */
    private static Context context = null;

    /**
     * The context passed on later calls is ignored, because the instance keeps the one it was
     * created with.
     */
    public static PreferenceService getInstance(Context context) {
        if (obj == null) {
            obj = new PreferenceService(context);
        }
        return obj;
    }

    private PreferenceService(Context context) {
        PreferenceService.context = context;
    }

    public void saveVolley(boolean volley){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("volley",volley);
        editor.commit();
    }

    public void saveCache(String key, String value){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns an empty string when the key has never been stored.
     */
    public String getCache(String key){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public void savePhoneNum(String phoneNum){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("phoneNum",phoneNum);
        editor.commit();
    }

    public void saveNickName(String nickname){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("nickname",nickname);
        editor.commit();
    }

    public void saveUserHead(String user_head){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_head",user_head);
        editor.commit();
    }

    /**
     * Reads true when saveVolley has never run, so the flag defaults to on.
     */
    public boolean getVolley(){
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        return sp.getBoolean("volley", true);
    }

    /**
     * Builds one entry per declared field of UserInfo, keyed by field name; a field that was never
     * saved comes back as an empty string. Values are read as strings, which matches how save
     * stores every field.
     */
    public Map<String, String> getPerferences() {
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences sp = context.getSharedPreferences("icity", context.MODE_PRIVATE);
        Field[] fields = UserInfo.class.getDeclaredFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            params.put(fieldName, sp.getString(fieldName, ""));
        }
        return params;
    }

    /**
     * Stores each field under its own name as the string form of what its getter returns, all in a
     * single commit at the end. A null value is stored as an empty string. If a getter call fails,
     * its stack trace is printed and that field is skipped, while the other fields are still
     * written.
     */
    public void save(UserInfo user) {
        SharedPreferences sp = context.getSharedPreferences("icity",
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Field[] fields = user.getClass().getDeclaredFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            Method method = ReflectUtil.getFieldGetMethod(field,UserInfo.class);
            Object value = null;
            try {
                value = method.invoke(user);
                if (value == null) {
                    value = "";
                }
                editor.putString(fieldName, value.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        editor.commit();
    }

    /**
     * Removes every key in the file, including cache entries and the volley flag, not just the
     * user fields.
     */
    public static void clear() {
        SharedPreferences sp = context.getSharedPreferences("icity",
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }
}
