/*
 * Checks a remote service for a newer app package for this device and reports through a
 * CheckUpdateCallback. checkUpdate stores the callback and reads the model name, then
 * requestUpdate sends an asynchronous Retrofit GET built in init. The body is parsed into
 * JsonBeanList, and getEffectJsonData keeps entries whose MAC range covers this board, whose file
 * type is system or data app, and whose version is above oldVersion. The first kept entry, or
 * null, goes to checkUpdateSuccess; request, status and parse problems go to checkUpdateFail. The
 * result lists are per-instance state rebuilt on each response.
 */
package com.talrarex.client.ota.parse;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarex.client.ota.CheckUpdateCallback;
import com.talrarex.client.ota.bean.JsonBeanList;
import com.talrarex.client.ota.http.Constant;
import com.talrarex.client.ota.http.HttpApi;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpExecutor {

    private static final String TAG = "HttpExecutor";
    private OkHttpClient okHttpClient;
    private Retrofit mRetrofit = null;
    /**
     * Read once when the class loads; Retrofit resolves "ota" against it and its builder rejects a
     * base URL whose path does not end in "/", as the default does.
     */
    private static final String baseUrl= System.getProperty("ota.baseUrl", "https://api.ota-service.example/apistore-web/a/softwareRelated/");

    private Gson mGson = null;
    private HttpApi mHttpApi = null;

    /**
     * Static, so every instance compares against the same value, and foundNewVersion rewrites it
     * in place when it contains "v".
     */
    private static String oldVersion = "2.10.1.200";//当前版本号，与服务器返回的版本比较
    private String modelName;


    private SystemExecutor mSystemExecutor;
    private JsonBeanList mJsonBeanList = null;  //解析http 返回的json
    /**
     * Filled in server order, so index 0, which requestUpdate reports, is the first matching newer
     * entry.
     */
    private List<JsonBeanList.ListBean> apkEffectDataList = new ArrayList<>();  //存放实际版本名称和更新包版本号比较后的有效数据列表
    /**
     * Grows by one name for each entry added to apkEffectDataList, so the two lists line up by
     * index.
     */
    private List<String> downFileNameList = new ArrayList<>(); // 存放下载地址对应的名称列表

    private HttpLoggingInterceptor loggingInterceptor;

    private CheckUpdateCallback mCallback;

    /**
     * Sent as the fileType query, while the filter also accepts system app entries (2) in the
     * reply.
     */
    private final int fileType = Constant.FILE_TYPE_DATA_APP;


    public HttpExecutor() {
        mSystemExecutor = new SystemExecutor();
        init();
    }

    private static final int RESULT_OK = 200;

    /**
     * Built once from the constructor; mHttpApi needs mRetrofit, which needs okHttpClient, so the
     * order of steps matters.
     */
    private void init() {
        mGson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();


        loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines with size and time, not headers or
        // bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(loggingInterceptor);
        okHttpClient = new OkHttpClient(builder);

        mRetrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();

        mHttpApi = mRetrofit.create(HttpApi.class);
    }


    /**
     * @param responseBody     http body.
     * @param type 目标类型
     */
    public Object JSONTOBean(ResponseBody responseBody, Type type) {
        // Reads the whole body into memory, decodes it with the platform default charset and maps
        // it with a fresh Gson; returns null if reading fails, which getEffectJsonData treats as
        // no data.
        try {
            String json = new String(responseBody.bytes());

            Gson gson = new Gson();
            return gson.fromJson(json, type);
         }catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * The model name is read again on every call, before the request that depends on it.
     */
    public void checkUpdate(CheckUpdateCallback callback) {
        this.mCallback = callback;
        if (mSystemExecutor != null) {
            modelName = mSystemExecutor.getModelName();
         }
        requestUpdate();
    }

    /**
     * Maps each non-overlapping match number (from 1) to its index; for "abab" and "ab" the result
     * is {1=0, 2=2}, since the search resumes after each match.
     */
    public  Map<Integer,Integer> getStringCount(String str, String target) {
        int count = 0, start = 0;
        int index = -1;
        Map<Integer,Integer> map = new HashMap<>();

        while ((index = str.indexOf(target, start)) != -1) {
            start = index + target.length();
            count++;
            map.put(count,index);
            System.out.println("第"+count+"次查找“java”出现的下标是"+(index));
        }
        return map;
    }


    /**
     * 更新之前需要先做两件事
     * 1.检查当前版本是否为最新版本。
     * 2.服务器上最新版本在该机器的有效版本
     * 是：则更新；否，则不更新；
     */


    public void requestUpdate() {
        // An empty model name ends the check with a failure before any network call.
        if (TextUtils.isEmpty(modelName)) {
            if (mCallback != null) {
                mCallback.checkUpdateFail();
            }
            return ;
        }
        // "0" is sent only when getBoardMacAddress throws; a null return is passed on as it is.
        String macAddress =  "0";
        try {
            macAddress = mSystemExecutor.getBoardMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Call<ResponseBody> mCall = mHttpApi.getListThird(modelName, fileType,macAddress);
        // Returns at once; the outcome reaches mCallback later from one of the two methods below.
        mCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only status 200 counts; any other code, including other 2xx codes, is a failure.
                if (response == null || response.code() != RESULT_OK ) {
                    if (mCallback != null) {
                        mCallback.checkUpdateFail();
                    }
                    return;
                }
                try {
                    mJsonBeanList = (JsonBeanList) JSONTOBean(response.body(), JsonBeanList.class);
                    boolean hasEffectDate = getEffectJsonData();
                    // Success with null means the reply parsed but held no newer entry for this
                    // device.
                    if (hasEffectDate) {// 有有效数据的话 默认取第一条
                        if (mCallback != null) {
                            mCallback.checkUpdateSuccess(apkEffectDataList.get(0));
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.checkUpdateSuccess(null);
                        }
                    }


                } catch (Exception e) {
                    e.getMessage();
                    if (mCallback != null) {
                        mCallback.checkUpdateFail();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (mCallback != null) {
                    mCallback.checkUpdateFail();
                }
            }


        });
    }


    /**
     * second step
     */
    private boolean getEffectJsonData() {
        // Both lists are cleared first so entries from an earlier response never mix with this
        // one.
        boolean hasEffectData = false;
        apkEffectDataList.clear();
        downFileNameList.clear();
        if (mJsonBeanList != null) {
            for (int i = 0; i < mJsonBeanList.getList().size(); i++) {
                JsonBeanList.ListBean jsonData = mJsonBeanList.getList().get(i);
                // The unbraced if makes the file type check, and so the version check, run only
                // for entries in this board's MAC range.
                if(checkMacAddress(jsonData))
                if (Integer.parseInt(jsonData.getFileType()) == Constant.FILE_TYPE_SYSTEM_APP
                        || Integer.parseInt(jsonData.getFileType()) == Constant.FILE_TYPE_DATA_APP) {
                    checkAppVersion(jsonData);
                }
            }
            if (apkEffectDataList != null && apkEffectDataList.size() > 0) {
                hasEffectData = true;
            }
        }
        Log.d(TAG,"------------hasEffectDate------------: "+hasEffectData);
        return hasEffectData;
    }

    /**
     * Example: range 12:34:56:11:22:33 to 12:34:56:11:22:FF becomes 0x123456112233 to
     * 0x1234561122FF, so board 12:34:56:11:22:40 is inside and the entry is kept.
     */
    private boolean checkMacAddress(JsonBeanList.ListBean effectData) {
        // 未限定MAC范围或范围格式不符时视为本机适用
        boolean isMyMachine = true;
        Log.d(TAG,"------------checkMacAddress------------: start");
        // Either bound being "0" skips the range test, so the entry applies to every board.
        if (!effectData.getMacBegin().equals("0") && !effectData.getMacEnd().equals("0") ) {
            String macBegin = effectData.getMacBegin(); // such as 12:34:56:11:22:33
            String macEnd = effectData.getMacEnd();
            String macBoard = mSystemExecutor.getBoardMacAddress();
            macBegin = macBegin.replace(":","");
            macEnd = macEnd.replace(":","");

            Log.d(TAG,"------------checkMacAddress------------: macBegin: "+macBegin+"  macEnd: "+macEnd+"  macBoard: "+macBoard);
            // Bounds that are not 12 characters after removing colons leave the result true.
            if (macBegin.length() == 12 && macEnd.length() == 12) {
                try {
                    // A null board address throws here inside the try, so it counts as outside the
                    // range.
                    macBoard = macBoard.replace(":","");
                    long macBeginNumber = Long.parseLong(macBegin, 16);
                    long macEndNumber = Long.parseLong(macEnd, 16);
                    long macBoardNumber = Long.parseLong(macBoard,16);
                    // Both bounds are inclusive: a board equal to macBegin or macEnd passes.
                    if (macBoardNumber < macBeginNumber || macBoardNumber > macEndNumber) {
                        isMyMachine = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isMyMachine = false;
                }
            }
        }
        Log.d(TAG,"------------checkMacAddress------------: end  result: "+isMyMachine);
        return isMyMachine;
    }


    /**
     * first step
     *
     * @param effectData
     */
    private void checkAppVersion(JsonBeanList.ListBean effectData) {
        // Appends a newer entry and its file name to the two result lists; any exception is logged
        // and only this entry is skipped.
        String newVersion;
        try {
            newVersion = effectData.getVersionName();
            Log.d(TAG, "------------checkAppVersion------------: " + "oldVersion: "+oldVersion+"  newVersion: "+newVersion);
            boolean isNew = foundNewVersion(newVersion);

            Log.d(TAG, "------------checkAppVersion------------: " + "isNew: "+isNew);
            if (isNew) {
                Set<JsonBeanList.ListBean> set = new HashSet<>();
                // The set is created for this call and starts empty, so this add returns true for
                // each newer entry.
                if (set.add(effectData)) {
                    apkEffectDataList.add(effectData);  //增加有效数据到集合
                }
                String downUrl = effectData.getDownUrl();
                int index = downUrl.lastIndexOf("/");
                downFileNameList.add(downUrl.substring(index + 1));  //增加下载地址对应的名称
                Log.d(TAG, "------------checkAppVersion  downFileNameList.add------------: ");
            } else {
                Log.d(TAG, "------------checkAppVersion  提示已经是最新版------------: ");
            }
        } catch (Exception e) {
            Log.d(TAG, "------------checkAppVersion------------: " + "Exception: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 目前只比较一级到四级：2.10.1.100 类似
     *
     * @return true  表示 新的版本 大于当前版本
     */
    public static boolean foundNewVersion(String newVersion) {
        if (TextUtils.isEmpty(newVersion)) {
            return false;
        }
        boolean foundNew = false;
        if (newVersion.contains("v")) {
            newVersion = newVersion.replace("v", "");
        }
        if (oldVersion.contains("v")) {
            oldVersion = oldVersion.replace("v", "");
        }
        String[] newVersionArray = newVersion.split("\\.");
        String[] oldVersionArray = oldVersion.split("\\.");
        // Only the shared leading parts are compared, so 2.10.1.200.5 equals the current version
        // here and is not newer.
        int minLength = Math.min(newVersionArray.length, oldVersionArray.length);
        for (int i = 0; i < minLength; i++) {
            // A non-numeric part throws NumberFormatException out of this method; checkAppVersion
            // catches it and drops that entry.
            if (Integer.parseInt(newVersionArray[i]) > Integer.parseInt(oldVersionArray[i])) {
                foundNew = true;
                break;
            } else if (Integer.parseInt(newVersionArray[i]) < Integer.parseInt(oldVersionArray[i])) {
                break;
            }
        }


        return foundNew;
    }
}
