/*
 * Keeps an ordered map of saved accounts keyed by uid. The map is loaded once when the singleton
 * is first built and written back in full after every update or removal. Without
 * WRITE_EXTERNAL_STORAGE, or on versions above Android 10 (Q), the map is stored as a JSON string
 * under the preference key "QL_user". Otherwise it goes to a "user" file under SDK_SAVE_PATH, and
 * the preference is read as a fallback when that file is empty. Insertion order stands for
 * recency, and the current user lives only in memory.
 */
package com.obmemex.sdklibrary.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.util.FileUtil;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserDataManager {
    /**
     * The context from the first instance call is kept for the singleton's lifetime; it is used
     * for permission checks and preferences.
     */
    private Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static volatile UserDataManager udm;

    /**
     * Insertion order matters: getLastUserData treats the last entry as the latest account.
     */
    private LinkedHashMap<String, UserData> mMainUser;
    /**
     * Both paths are fixed when the singleton is built, from SDK_SAVE_PATH at that moment.
     */
    private String mainSavePath = SDKParams.SDK_SAVE_PATH + "/userInfo/";
    private String mainFilePath = mainSavePath + "user";

    private UserData mCurrentUser;

    private UserDataManager(Context context) {
        mContext = context;
        // getUserMap returns null when nothing is stored, so an empty map replaces it and later
        // methods can use mMainUser without null checks.
        mMainUser = getUserMap(mainSavePath, mainFilePath);
        if (mMainUser == null) {
            mMainUser = new LinkedHashMap<>();
        }
    }

    /**
     * Double-checked locking on a volatile field builds only one instance; contexts passed on
     * later calls are ignored.
     */
    public static UserDataManager instance(Context context) {
        if (udm == null) {
            synchronized (UserDataManager.class) {
                if (udm == null) {
                    udm = new UserDataManager(context);
                }
            }
        }
        return udm;
    }

    /**
     * 更新用户数据（uid相同时用新的值覆盖）
     */
    public void updateUserData(UserData userData) {
        // Removing before putting moves the uid to the end, because a LinkedHashMap put on an
        // existing key keeps its old position. For example, with order A, B, updating A gives B,
        // A, and getLastUserData then returns A.
        if (mMainUser.containsKey(userData.getUid())) {
            mMainUser.remove(userData.getUid());
        }
        mMainUser.put(userData.getUid(), userData);
        saveUserMap(mMainUser, mainSavePath, mainFilePath);
    }

    /**
     * 用户信息删除
     */

    public void removeUserData(String uid) {
        // The map is saved even when the uid was not present.
        mMainUser.remove(uid);
        saveUserMap(mMainUser, mainSavePath, mainFilePath);
    }


    // 移除没有用户名的账号
    private LinkedHashMap<String, UserData> removeNoneUserName(LinkedHashMap<String, UserData> userDataMap) {
        // Keeps only entries with a non-empty user name, in their existing order.
        LinkedHashMap<String, UserData> removeNoneUserName = new LinkedHashMap<>();
        for (Map.Entry<String, UserData> dataEntry : mMainUser.entrySet()) {
            UserData userData = dataEntry.getValue();
            if (!TextUtils.isEmpty(userData.getUserName())) {
                // 存在用户名
                removeNoneUserName.put(dataEntry.getKey(), dataEntry.getValue());
            }
        }
        return removeNoneUserName;
    }


    /**
     * 根据uid获取用户信息
     */
    public UserData getUserData(String uid) {
        // Returns null both for an empty map and for an unknown uid.
        if (mMainUser != null && mMainUser.size() != 0) {
            return mMainUser.get(uid);
        } else {
            return null;
        }
    }


    /**
     * 获取当前玩家
     */
    public UserData getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * 设置当前玩家
     */
    public void setCurrentUser(UserData user) {
        mCurrentUser = user;
    }

    /**
     * 获取所有用户
     */
    public List<UserData> getUserList() {
        // Always returns a new list, which is empty when there are no accounts, in map insertion
        // order.
        List<UserData> userDataList = new ArrayList<>();

        if (mMainUser != null && mMainUser.size() != 0) {
            for (Map.Entry<String, UserData> dataEntry : mMainUser.entrySet()) {
                userDataList.add(dataEntry.getValue());
            }
        }
        return userDataList;

    }


    /**
     * 获取最新的用户信息
     */
    public UserData getLastUserData() {
        List<UserData> userDataList = getUserList();
        if (userDataList == null) return null;
        // The last element is the most recently added or updated account; with three entries,
        // index 2 is returned.
        if (userDataList.size() > 0) {
            return userDataList.get(userDataList.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * 保存uidMap
     */
    private void saveUserMap(LinkedHashMap<String, UserData> uidMap, String dirPath, String filePath) {
        // Serialized once before the target is chosen, so both stores hold the same JSON shape.
        String jsonString = JSON.toJSONString(uidMap);
        // Branches are checked in order: a missing permission first, then version above Q. Only
        // Android 10 or lower with the permission granted reaches the file branch.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 無存儲權限，只保存賬號信息
            HTLog.i("save user Map");
            SharedPreferenceUtil.savePreference(mContext, "QL_user", jsonString);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {//高于安卓10，无读写权限
            HTLog.i("save user Map");
            SharedPreferenceUtil.savePreference(mContext, "QL_user", jsonString);
        } else {
            // 有存儲權限，進入以下邏輯
            HTLog.e("保存 userData ==》》");
            File savePath = new File(dirPath);
            File saveFile = new File(filePath);
            // Failure to create the directory or file is only logged, and the write is still
            // attempted afterwards.
            try {
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }
                if (!saveFile.exists()) {
                    saveFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                HTLog.e("保存 userData == erro == " + e.getMessage());
            }
            // Writes the JSON of the whole map with UTF-8 encoding.
            FileUtil.writeString(filePath, jsonString, "utf-8");
        }
    }


    /**
     * 获取uidMap
     */
    private LinkedHashMap<String, UserData> getUserMap(String dirPath, String filePath) {
        LinkedHashMap<String, UserData> userMap = new LinkedHashMap<>();
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //无读写权限
            String userStr = (String) SharedPreferenceUtil.getPreference(mContext, "QL_user", "");
            if (TextUtils.isEmpty(userStr)) {
                return null;
            } else {
                // OrderedField keeps keys in their stored order, so recency survives a reload.
                // Each value is re-parsed from its JSON text into a UserData.
                Map<String, Object> res = JSON.toJavaObject(JSON.parseObject(userStr, Feature.OrderedField), Map.class);
                for (Object key : res.keySet()) {
                    Object data = res.get(key);
                    UserData user = JSON.toJavaObject(JSON.parseObject(data.toString()), UserData.class);
                    userMap.put((String) key, user);
                }
                return userMap;
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {//高于安卓10，无读写权限
            // Same preference-based read as the branch above, used on versions above Q even when
            // the permission is granted.
            String userStr = (String) SharedPreferenceUtil.getPreference(mContext, "QL_user", "");
            if (TextUtils.isEmpty(userStr)) {
                return null;
            } else {
                Map<String, Object> res = JSON.toJavaObject(JSON.parseObject(userStr, Feature.OrderedField), Map.class);
                for (Object key : res.keySet()) {
                    Object data = res.get(key);
                    UserData user = JSON.toJavaObject(JSON.parseObject(data.toString()), UserData.class);
                    userMap.put((String) key, user);
                }
                return userMap;
            }

        } else {
            HTLog.e("查询记录");
            File savePath = new File(dirPath);
            File saveFile = new File(filePath);
            try {
                // An empty file is created on the first read, so the file read below has a target.
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }
                if (!saveFile.exists()) {
                    saveFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String jsonString = FileUtil.readString(filePath, "utf-8");
            // Falls back to accounts saved while the permission was missing, so they are still
            // found after it is granted, until the next save writes them to the file.
            if (TextUtils.isEmpty(jsonString)) {
                // 文件为空时读取无存储权限时保存的账号
                jsonString = (String) SharedPreferenceUtil.getPreference(mContext, "QL_user", "");
            }
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            } else {
                Map<String, Object> res = JSON.toJavaObject(JSON.parseObject(jsonString, Feature.OrderedField), Map.class);
                for (Object key : res.keySet()) {
                    Object data = res.get(key);
                    UserData user = JSON.toJavaObject(JSON.parseObject(data.toString()), UserData.class);
                    userMap.put((String) key, user);
                }
                return userMap;
            }
        }
    }
}
